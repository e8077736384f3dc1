package com.sonyericsson.socialengine.plugins.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PicasaWebServer;
import stubs.SocialEngineHost;

/**
 * Albums, photos, videos and comments read from the web-album server, comments posted to it,
 * and conditional fetches; then the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAlbumJobsTest {

    private static final String ALBUM = "content://" + Utils.AUTHORITY + "/albums/5001";

    /** The video's row after its title: the larger mp4 source with the cover image. */
    private static final String VIDEO = "https://lh3.googleusercontent.com/alice/s200/MOV_0003.jpg|"
            + "https://lh3.googleusercontent.com/alice/MOV_0003.jpg|640|480|video/mpeg4|"
            + "https://video.googleusercontent.com/alice/MOV_0003-480.mp4";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() throws Exception {
        PicasaWebServer.start();
        SocialEngineHost.addGoogleAccount(mApp, "alice@gmail.com", "alice-token");
    }

    @After
    public void tearDown() {
        HttpClientFactory.setHttpClient(null);
    }

    @Test
    public void listsAlbums() {
        assertEquals(Arrays.asList(
                "5001|Backyard|3|1246444588000|1260559074000|Alice Åberg|"
                        + "https://lh3.googleusercontent.com/alice/s48/alice.jpg",
                "5002|Summer 2010|2|1277056800000|1277111700000|Alice Åberg|"
                        + "https://lh3.googleusercontent.com/alice/s48/alice.jpg"),
                rows(query("content://" + Utils.AUTHORITY + "/albums")));
    }

    @Test
    public void readsOneAlbum() {
        assertStartsWith("5002|Summer 2010|2|", query("content://" + Utils.AUTHORITY + "/albums/5002"));
    }

    /** Video entries are left out, a caption wins over the title, and images fit the display. */
    @Test
    public void listsPhotosOfAnAlbum() {
        assertEquals(Arrays.asList(
                "6001|The old oak|https://lh3.googleusercontent.com/alice/s200/IMG_0001.jpg|"
                        + "https://lh3.googleusercontent.com/alice/IMG_0001.jpg|470|353|image/jpeg|"
                        + "1246444800000|1246521600000|0",
                "6002|IMG_0002.jpg|https://lh3.googleusercontent.com/alice/s200/IMG_0002.jpg|"
                        + "https://lh3.googleusercontent.com/alice/IMG_0002.jpg|353|470|image/jpeg|"
                        + "1246444860000|1246444860000|0"),
                rows(query(ALBUM + "/photos")));
    }

    @Test
    public void readsOnePhoto() {
        assertStartsWith("6002|IMG_0002.jpg|", query(ALBUM + "/photos/6002"));
    }

    /**
     * Of 3gp 176x144, mp4 320x240, mp4 640x480 and 3gp 1280x720, the larger mp4 is chosen; a video
     * with no cover image has no image_url.
     */
    @Test
    public void listsVideosOfAnAlbum() {
        assertEquals(Arrays.asList("6003|Birds at the feeder|" + VIDEO),
                rows(query(ALBUM + "/videos")));
        assertEquals(Arrays.asList("6005|MOV_0105.mp4|"
                + "https://lh3.googleusercontent.com/alice/s200/MOV_0105.jpg|null|640|480|video/mpeg4|"
                + "https://video.googleusercontent.com/alice/MOV_0105-480.mp4"),
                rows(query("content://" + Utils.AUTHORITY + "/albums/5002/videos")));
    }

    @Test
    public void readsOneVideo() {
        assertEquals(Arrays.asList("6003|MOV_0003.mp4|" + VIDEO), rows(query(ALBUM + "/videos/6003")));
    }

    /** The html comment is made plain text. */
    @Test
    public void listsCommentsOfAPhoto() {
        assertEquals(Arrays.asList(
                "7001|Lovely tree & light|Bob Berg|https://lh3.googleusercontent.com/bob/s48/bob.jpg|"
                        + "1246622400000",
                "7002|Thanks!|Alice Åberg|https://lh3.googleusercontent.com/alice/s48/alice.jpg|"
                        + "1246627800000"),
                rows(query(ALBUM + "/photos/6001/comments")));
    }

    @Test
    public void readsOneCommentOfAPhoto() {
        assertStartsWith("7002|Thanks!|Alice Åberg|", query(ALBUM + "/photos/6001/comments/7002"));
    }

    @Test
    public void listsCommentsOfAVideo() {
        assertStartsWith("7003|Great shot|Bob Berg|", query(ALBUM + "/videos/6003/comments"));
        assertStartsWith("7003|Great shot|Bob Berg|", query(ALBUM + "/videos/6003/comments/7003"));
    }

    /** Text past ASCII is posted and read back the same, on a photo and on a video. */
    @Test
    public void postsComments() {
        String message = "Fin bild, Åsa! 日本 😀 <3";
        Uri photoComment = insert(ALBUM + "/photos/6002/comments", message);
        assertNotNull(photoComment);
        assertStartsWith(photoComment.getLastPathSegment() + "|" + message + "|Alice Åberg|",
                query(photoComment.toString()));

        Uri videoComment = insert(ALBUM + "/videos/6003/comments", "Seen it");
        assertEquals(ALBUM + "/videos/6003/comments/" + videoComment.getLastPathSegment(),
                videoComment.toString());
        List<String> videoRows = rows(query(ALBUM + "/videos/6003/comments"));
        assertEquals(2, videoRows.size());
        assertTrue(videoRows.get(1).startsWith(videoComment.getLastPathSegment() + "|Seen it|Alice Åberg|"));
    }

    /** An unchanged resource (304 with the same ETag) gives an empty cursor with etag_out. */
    @Test
    public void fetchesConditionally() {
        Cursor first = query(ALBUM + "/photos");
        String eTag = first.getExtras().getString("etag_out");
        assertNotNull(eTag);
        Cursor unchanged = query(ALBUM + "/photos?etag_in=" + Uri.encode(eTag));
        assertEquals(0, unchanged.getCount());
        assertEquals(eTag, unchanged.getExtras().getString("etag_out"));
        assertEquals(2, query(ALBUM + "/photos?etag_in=" + Uri.encode("W/\"old\"")).getCount());
    }

    /** A refused token is invalidated and the request tried once more, then given up. */
    @Test
    public void refusedTokenIsInvalidatedAndRetried() {
        AccountManager accountManager = AccountManager.get(mApp);
        Account account = new Account("alice@gmail.com", "com.google");
        accountManager.setAuthToken(account, "lh2", "stale-token");
        List<String> tokens = new ArrayList<>();
        // Pooled, since the plug-in leaves a refused response unread.
        DefaultHttpClient plain = new DefaultHttpClient();
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(
                plain.getParams(), plain.getConnectionManager().getSchemeRegistry()), plain.getParams());
        client.addRequestInterceptor((request, context) ->
                tokens.add(request.getFirstHeader("Authorization").getValue()));
        HttpClientFactory.setHttpClient(client);

        assertNull(query(ALBUM + "/photos"));
        assertEquals(Arrays.asList("GoogleLogin auth=stale-token", "GoogleLogin auth=stale-token"),
                tokens);
        assertNull(accountManager.peekAuthToken(account, "lh2"));
    }

    @Test
    public void failuresGiveNull() {
        // 404: no such album
        assertNull(query("content://" + Utils.AUTHORITY + "/albums/9999/photos"));
        // a column that the feed lacks
        assertNull(mResolver.query(Uri.parse(ALBUM + "/photos"), new String[] {"_id", "content_url"},
                null, null, null));
        // insert without a message
        assertNull(mResolver.insert(Uri.parse(ALBUM + "/photos/6001/comments"), new ContentValues()));
        // an empty message, which the server refuses
        assertNull(insert(ALBUM + "/photos/6001/comments", ""));
        // a uri that the provider does not serve
        assertNull(query("content://" + Utils.AUTHORITY + "/photos"));
        assertEquals(0, mResolver.delete(Uri.parse(ALBUM + "/photos/6001/comments/7001"), null, null));
    }

    @Test
    public void noAccountGivesNull() {
        org.robolectric.Shadows.shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        assertNull(query(ALBUM + "/photos"));
        assertNull(insert(ALBUM + "/photos/6001/comments", "Hello"));
    }

    private Cursor query(String uri) {
        return mResolver.query(Uri.parse(uri), null, null, null, null);
    }

    private Uri insert(String uri, String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        return mResolver.insert(Uri.parse(uri), values);
    }

    /** The cursor holds one row, which starts with the given values. */
    private static void assertStartsWith(String values, Cursor cursor) {
        List<String> rows = rows(cursor);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(values));
    }

    /** Each row as its values joined with '|'. */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
