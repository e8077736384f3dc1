/*
 * Builds Picasa Web Albums GData query URLs from the column names a cursor asks for, fetches or
 * posts Atom XML over Apache HttpClient, and hands each response to PicasaParser, which writes
 * rows into the caller's cursor. Each public getter builds a path from the user name and the
 * album, photo or comment ids. It adds a query string whose fields filter comes from a get*Params
 * helper, and buildQueryParams adds the shared parameters to it. readUrlAndParseResponse sends the
 * GET with auth, gzip and If-None-Match headers, retries some failures, stores the returned ETag
 * in the cursor extras and turns every failure into an ApiException reason code. insertComment
 * posts an escaped Atom comment entry and then reads a comment entry back through getLastComment.
 * The only state shared between calls is the parser, the authentication handler and the image-size
 * parameter, all fixed at construction.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * A wrapper class for the Picasa Web XML API.
 */
public final class PicasaWrapper {

    /**
     * The entry endpoint returns a single Atom entry as the root element. It is used for one video
     * and for reading a comment back; getLastComment builds that URL by replacing BASE_FEED_URL
     * with this prefix.
     */
    private static final String BASE_ENTRY_URL = "https://picasaweb.google.com/data/entry/api";

    /**
     * The feed endpoint returns a feed of entries. It is the prefix of every list query, of the
     * single album, photo and comment queries, and of the comment POST.
     */
    private static final String BASE_FEED_URL = "https://picasaweb.google.com/data/feed/api";

    private static final String AUTHOR_FIELDS_GROUP = "author";

    private static final String ENTRY_FIELDS_GROUP = "entry";

    private static final String ALBUM_ID = "albumid";

    private static final String PHOTO_ID = "photoid";

    private static final String USER = "user";

    private static final String GDATA_VERSION_IDENTIFIER = "GData-Version";

    private static final String GDATA_VERSION = "2";

    private static final String ACCEPT_ENCODING_IDENTIFIER = "Accept-Encoding";

    private static final String ENCODING_GZIP = "gzip";

    private static final String AUTHORIZATION_IDENTIFIER = "Authorization";

    /**
     * Prefix of the Authorization header value; the token from mAuthentication is appended
     * directly after the equals sign.
     */
    private static final String GOOGLE_LOGIN_AUTH = "GoogleLogin auth=";

    private static final int HTTP_STATUS_OK = 200;

    private static final int HTTP_STATUS_CREATED = 201;

    private static final String CONTENT_TYPE_APPLICATION_ATOM_XML = "application/atom+xml";

    /**
     * The retry loop pre-decrements this counter and runs while it stays above zero, so a value of
     * 3 allows at most two request attempts.
     */
    private static final int NBR_OF_RETRIES = 3;

    /**
     * The htmlEncoded comment text goes between this prefix and COMMENT_POST_BODY_SUFFIX, forming
     * one Atom entry whose category marks it as a comment.
     */
    private static final String COMMENT_POST_BODY_PREFIX = "<entry xmlns='http://www.w3.org/2005/Atom'>"
            + "<content>";

    private static final String COMMENT_POST_BODY_SUFFIX = "</content>"
            + "<category scheme=\"http://schemas.google.com/g/2005#kind\" "
            + "term=\"http://schemas.google.com/photos/2007#comment\"/>"
            + "</entry>";

    private static final String KIND_PARAM_NAME = "kind";

    private static final String KIND_PARAM_VALUE_ALBUM = "album";

    private static final String KIND_PARAM_VALUE_PHOTO = "photo";

    private static final String KIND_PARAM_VALUE_COMMENT = "comment";

    private static final String VISIBILITY_PARAM = "visibility=visible";

    private static final String FIELDS_PARAM_NAME = "fields";

    /**
     * Sent with every feed query but left out of the single-video entry query.
     */
    private static final String MAX_RESULTS_PARAM = "max-results=1000";

    private static final String THUMBSIZE_PARAM = "thumbsize=200u";

    /**
     * Filled in by the constructor; for imgMaxSize 1024 it yields imgmax=1024u.
     */
    private static final String IMGMAX_FORMAT = "imgmax=%du";
    /**
     * Per instance because it depends on the constructor argument. Like MAX_RESULTS_PARAM, it is
     * left out of single-video queries.
     */
    private final String IMGMAX_PARAM;

    private static final String TITLE_FIELD = "title";

    private static final String PUBLISHED_FIELD = "published";

    private static final String UPDATED_FIELD = "updated";

    private static final String CONTENT_FIELD = "content";

    private static final String NAME_FIELD = "name";

    private static final String CAPTION_FIELD = "summary";

    private static final String GPHOTO_ID_FIELD = "gphoto:id";

    private static final String GPHOTO_ALL_FIELD = "gphoto:*";

    private static final String GPHOTO_NUMPHOTOS_FIELD = "gphoto:numphotos";

    private static final String GPHOTO_NICKNAME_FIELD = "gphoto:nickname";

    private static final String GPHOTO_THUMBNAIL_FIELD = "gphoto:thumbnail";

    private static final String ROTATION_FIELD = "gphoto:rotation";

    private static final String MEDIA_GROUP_FIELD_GROUP = "media:group";

    private static final String MEDIA_THUMBNAIL_FIELD = "media:thumbnail";

    private static final String MEDIA_CONTENT_FIELD = "media:content";

    private static final String ENTRY_ELEMENT = "entry";

    private static final String FEED_ELEMENT = "feed";

    /**
     * Appended to the comment feed URL by getLastComment to address a comment entry.
     */
    private static String LAST_COMMENT_ID = "/commentid/0";

    /**
     * Turns response XML into cursor rows; the int type passed to it selects which response shape
     * it expects.
     */
    private final PicasaParser mPicasaParser;

    /**
     * Supplies the user name for URL paths and the token for each request, and is told to
     * invalidate the token after a 401 or 403 reply.
     */
    private final IPicasaAuthentication mAuthentication;

    /**
     * A cursor for a single album.
     *
     * @param albumCursor The cursor that the album will be written to.
     * @param albumId     The album id.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getSingleAlbum(OnlineCursor albumCursor, String albumId, String eTag,
                               Context context) throws ApiException {
        // Joined with "/", these give BASE_FEED_URL/user/<encoded user name>. The user name is
        // URL-encoded because it becomes a path segment.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()) };

        // The cursor's column names decide which fields the server returns. The album id becomes
        // an entry filter inside fields, not a path segment.
        String[] params = getAlbumParams(albumCursor.getColumnNames(), albumId);

        // Example result:
        // BASE_FEED_URL/user/<name>?max-results=1000&imgmax=1024u&thumbsize=200u&visibility=visible&kind=album&fields=...
        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(albumCursor, queryUrl, PicasaParser.INPUT_ALBUMS, eTag, context);
    }

    /**
     * A cursor for all albums.
     *
     * @param albumCursor The cursor that the albums will be written to.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getAllAlbums(OnlineCursor albumCursor, String eTag, Context context)
            throws ApiException {
        // Same path as getSingleAlbum. The null album id leaves out the entry filter, so every
        // visible album is requested.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()) };

        String[] params = getAlbumParams(albumCursor.getColumnNames(), null);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(albumCursor, queryUrl, PicasaParser.INPUT_ALBUMS, eTag, context);
    }

    /**
     * A cursor for a single photo.
     *
     * @param photoCursor The cursor that the photo will be written to.
     * @param albumId     The id of the album that the photo belongs to.
     * @param photoId     The photo id.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getSinglePhoto(OnlineCursor photoCursor, String albumId, String photoId,
                               String eTag, Context context) throws ApiException {
        // Photos are listed under their album: BASE_FEED_URL/user/<name>/albumid/<albumId>.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId };

        // The photo id is applied through the fields filter, so this feed query only returns the
        // entry whose gphoto:id matches.
        String[] params = getPhotoParams(photoCursor.getColumnNames(), photoId);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(photoCursor, queryUrl, PicasaParser.INPUT_PHOTOS, eTag, context);
    }

    /**
     * A cursor for a single video.
     *
     * @param videoCursor The cursor that the video will be written to.
     * @param albumId     The id of the album that the video belongs to.
     * @param videoId     The video id.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getSingleVideo(OnlineCursor videoCursor, String albumId, String videoId,
                               String eTag, Context context) throws ApiException {
        // Unlike the other reads, this goes to the entry endpoint with the photo id in the path,
        // so the response is one entry rather than a feed.
        String[] baseQuery = {
                BASE_ENTRY_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId,
                PHOTO_ID,
                videoId };

        // With singleVideo true, the fields value has no entry(...) wrapper and no id filter,
        // because the root element is already the entry. max-results and imgmax are also left out.
        String[] params = getVideoParams(videoCursor.getColumnNames(), videoId, true);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(videoCursor, queryUrl, PicasaParser.INPUT_SINGLE_VIDEOS, eTag,
                context);
    }

    /**
     * A cursor for all photos that belongs to an album.
     *
     * @param photoCursor The cursor that the photos will be written to.
     * @param albumId     The id of the album that the photos belongs to.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getAllPhotos(OnlineCursor photoCursor, String albumId, String eTag, Context context)
            throws ApiException {
        // Same album path as getSinglePhoto, but a null photo id leaves the fields filter
        // unrestricted, so every photo entry is returned.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId };

        String[] params = getPhotoParams(photoCursor.getColumnNames(), null);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(photoCursor, queryUrl, PicasaParser.INPUT_PHOTOS, eTag, context);
    }

    /**
     * A cursor for all video that belongs to an album.
     *
     * @param videoCursor The cursor that the videos will be written to.
     * @param albumId     The id of the album that the videos belongs to.
     * @param eTag        The latest known ETag for the
     *                    resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getAllVideos(OnlineCursor videoCursor, String albumId, String eTag, Context context)
            throws ApiException {
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId };

        // Videos are queried with kind=photo, like photos. getVideoParams differs only in mapping
        // content_url instead of mime_type to media:content.
        String[] params = getVideoParams(videoCursor.getColumnNames(), null, false);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(videoCursor, queryUrl, PicasaParser.INPUT_MULTIPLE_VIDEOS, eTag, context);
    }

    /**
     * A cursor for a single comment.
     *
     * @param commentCursor The cursor that the comment will be written to.
     * @param albumId       The id of the album that the photo belongs to.
     * @param photoId       The id of the photo that the comments belongs to.
     * @param commentId     The comment id.
     * @param eTag          The latest known ETag for the
     *                      resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getSingleComment(OnlineCursor commentCursor, String albumId, String photoId,
                                 String commentId, String eTag, Context context)
            throws ApiException {
        // Comments sit under the photo at .../albumid/<albumId>/photoid/<photoId> and are queried
        // with kind=comment.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId,
                PHOTO_ID,
                photoId };

        String[] params = getCommentParams(commentCursor.getColumnNames(), commentId);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(commentCursor, queryUrl, PicasaParser.INPUT_COMMENTS, eTag, context);
    }

    /**
     * A cursor for all comments that belongs to a photo.
     *
     * @param commentCursor The cursor that the comment will be written to.
     * @param albumId       The id of the album that the photo belongs to.
     * @param photoId       The id of the photo that the comments belongs to.
     * @param eTag          The latest known ETag for the
     *                      resource.
     * @throws ApiException If an error occurred during the fetch.
     */
    public final void getAllComments(OnlineCursor commentCursor, String albumId, String photoId,
                               String eTag, Context context)
            throws ApiException {
        // Same path as getSingleComment. The null comment id passed below leaves out the entry
        // filter, so all comments of the photo are requested.
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId,
                PHOTO_ID,
                photoId };

        String[] params = getCommentParams(commentCursor.getColumnNames(), null);

        String queryUrl = TextUtils.join("/", baseQuery) + "?" + TextUtils.join("&", params);

        readUrlAndParseResponse(commentCursor, queryUrl, PicasaParser.INPUT_COMMENTS, eTag, context);
    }

    /**
     * Posts a new comment to the photo's comment feed, then writes a comment entry read back from
     * the server into commentCursor. Throws ApiException if either step fails. No ETag is sent or
     * stored on this path.
     */
    public final void insertComment(MatrixCursor commentCursor, String albumId, String photoId,
                              String comment)
            throws ApiException {
        String[] baseQuery = {
                BASE_FEED_URL,
                USER,
                URLEncoder.encode(mAuthentication.getUserName()),
                ALBUM_ID,
                albumId,
                PHOTO_ID,
                photoId };

        // No query string here. The POST goes to the bare comment feed URL, and getLastComment
        // later builds its GET URL from this same string.
        String queryUrl = TextUtils.join("/", baseQuery);

        writeUrlAndParseResponse(commentCursor, queryUrl, comment);
    }

    /**
     * Constructor.
     *
     * @param picasaParser   The class that performs parsing.
     * @param authentication The authentication handler.
     * @param imgMaxSize     The maximum image size.
     */
    public PicasaWrapper(PicasaParser picasaParser, IPicasaAuthentication authentication,
            int imgMaxSize) {
        this.mPicasaParser = picasaParser;
        this.mAuthentication = authentication;
        // Locale.US keeps the number in ASCII digits whatever the device locale is.
        this.IMGMAX_PARAM = String.format(Locale.US, IMGMAX_FORMAT, imgMaxSize);
    }

    /**
     * Returns the shared query parameters in a fixed order, ending with kind and fields; callers
     * join them with "&". For kind photo and fields entry(title), the list form is
     * max-results=1000, imgmax=<n>u, thumbsize=200u, visibility=visible, kind=photo,
     * fields=entry(title). The single-video form leaves out the first two.
     */
    private String[] buildQueryParams(String kind, String fields, boolean singleVideo) {
        String[] params;
        if (!singleVideo) {
            params = new String[] {
                    MAX_RESULTS_PARAM,
                    IMGMAX_PARAM,
                    THUMBSIZE_PARAM,
                    VISIBILITY_PARAM,
                    KIND_PARAM_NAME + "=" + kind,
                    FIELDS_PARAM_NAME + "=" + fields
            };
        } else {
            params = new String[] {
                    THUMBSIZE_PARAM,
                    VISIBILITY_PARAM,
                    KIND_PARAM_NAME + "=" + kind,
                    FIELDS_PARAM_NAME + "=" + fields
            };
        }

        return params;
    }

    /**
     * Maps album column names to GData fields. Entry-level fields go inside entry(...), while
     * owner_name and owner_thumb map to feed-level gphoto fields listed beside that group. Column
     * names not listed here are ignored.
     */
    private String[] getAlbumParams(String[] projection, String albumId) {
        List<String> fieldsList = new ArrayList<String>();
        // A set, so repeated column names add a field only once. Its iteration order, and so the
        // order of the joined fields, is unspecified.
        Set<String> entryFields = new HashSet<String>();

        for (String columnProjection : projection) {
            if ("_id".equals(columnProjection)) {
                entryFields.add(GPHOTO_ID_FIELD);
            } else if ("title".equals(columnProjection)) {
                entryFields.add(TITLE_FIELD);
            } else if ("nbr_photos".equals(columnProjection)) {
                entryFields.add(GPHOTO_NUMPHOTOS_FIELD);
            } else if ("date_created".equals(columnProjection)) {
                entryFields.add(PUBLISHED_FIELD);
            } else if ("date_updated".equals(columnProjection)) {
                entryFields.add(UPDATED_FIELD);
            } else if ("owner_name".equals(columnProjection)) {
                fieldsList.add(GPHOTO_NICKNAME_FIELD);
            } else if ("owner_thumb".equals(columnProjection)) {
                fieldsList.add(GPHOTO_THUMBNAIL_FIELD);
            }
        }

        String entryFieldsString = TextUtils.join(",", entryFields);
        String albumIdString = "";
        if (albumId != null) {
            // Filter syntax that keeps only the entry whose gphoto:id equals albumId. It is placed
            // between entry and the field list in parentheses.
            albumIdString = "[" + GPHOTO_ID_FIELD + "='" + albumId + "']";
        }

        // The entry group is always appended; when no column maps to an entry field it becomes
        // entry().
        String entry = ENTRY_ELEMENT + albumIdString + "(" + entryFieldsString + ")";

        // Example: columns _id, title and owner_name with albumId 5 give
        // fields=gphoto:nickname,entry[gphoto:id='5'](gphoto:id,title). The order inside the
        // parentheses depends on the set.
        fieldsList.add(entry);

        String[] params = buildQueryParams(KIND_PARAM_VALUE_ALBUM, TextUtils.join(",", fieldsList),
                false);

        return params;
    }

    /**
     * Maps photo column names to GData fields. Media fields are grouped inside media:group(...),
     * and everything is wrapped in a single entry(...) with an optional id filter.
     */
    private String[] getPhotoParams(String[] projection, String photoId) {
        Set<String> entryFields = new HashSet<String>();
        Set<String> mediaGroupFields = new HashSet<String>();

        for (String columnProjection : projection) {
            if ("_id".equals(columnProjection)) {
                entryFields.add(GPHOTO_ID_FIELD);
            } else if ("title".equals(columnProjection)) {
                entryFields.add(TITLE_FIELD);
                // The title column also requests summary, so the parser receives both the title
                // and the caption.
                entryFields.add(CAPTION_FIELD);
            } else if ("image_url".equals(columnProjection)
                    || "width".equals(columnProjection)
                    || "height".equals(columnProjection)
                    || "mime_type".equals(columnProjection)) {
                // Four columns share one media:content field; the set keeps it from being listed
                // twice.
                mediaGroupFields.add(MEDIA_CONTENT_FIELD);
            } else if ("thumb_url".equals(columnProjection)) {
                mediaGroupFields.add(MEDIA_THUMBNAIL_FIELD);
            } else if ("date_created".equals(columnProjection)) {
                entryFields.add(PUBLISHED_FIELD);
            } else if ("date_updated".equals(columnProjection)) {
                entryFields.add(UPDATED_FIELD);
            } else if ("rotation".equals(columnProjection)) {
                entryFields.add(ROTATION_FIELD);
            }
        }

        // Null marks an empty group, so the list below gets no empty element and no stray comma.
        String entryFieldsString = null;
        if (!entryFields.isEmpty()) {
            entryFieldsString = TextUtils.join(",", entryFields);
        }

        String mediaGroupFieldsString = null;
        if (!mediaGroupFields.isEmpty()) {
            mediaGroupFieldsString = TextUtils.join(",", mediaGroupFields);
        }

        List<String> fields = new ArrayList<String>();
        if (entryFieldsString != null) {
            fields.add(entryFieldsString);
        }

        if (mediaGroupFieldsString != null) {
            fields.add(MEDIA_GROUP_FIELD_GROUP + "(" + mediaGroupFieldsString + ")");
        }

        // Example: _id and thumb_url give gphoto:id,media:group(media:thumbnail). With no
        // recognised column this is empty and the filter becomes entry().
        String fieldsString = TextUtils.join(",", fields);

        String photoIdString = "";
        if (photoId != null) {
            photoIdString = "[" + GPHOTO_ID_FIELD + "='" + photoId + "']";
        }

        // The optional id filter and the field list are combined into one entry element. With
        // photoId 7 this gives entry[gphoto:id='7'](...).
        String[] params = buildQueryParams(KIND_PARAM_VALUE_PHOTO, ENTRY_ELEMENT + photoIdString
                + "(" + fieldsString + ")", false);

        return params;
    }

    /**
     * Same mapping as getPhotoParams, except that content_url takes the place of mime_type.
     * singleVideo chooses between a feed filter wrapped in entry(...) and a bare field list for
     * the entry endpoint.
     */
    private String[] getVideoParams(String[] projection, String videoId, boolean singleVideo) {
        Set<String> entryFields = new HashSet<String>();
        Set<String> mediaGroupFields = new HashSet<String>();

        for (String columnProjection : projection) {
            if ("_id".equals(columnProjection)) {
                entryFields.add(GPHOTO_ID_FIELD);
            } else if ("title".equals(columnProjection)) {
                entryFields.add(TITLE_FIELD);
                entryFields.add(CAPTION_FIELD);
            } else if ("image_url".equals(columnProjection)
                    || "width".equals(columnProjection)
                    || "height".equals(columnProjection)
                    || "content_url".equals(columnProjection)) {
                mediaGroupFields.add(MEDIA_CONTENT_FIELD);
            } else if ("thumb_url".equals(columnProjection)) {
                mediaGroupFields.add(MEDIA_THUMBNAIL_FIELD);
            } else if ("date_created".equals(columnProjection)) {
                entryFields.add(PUBLISHED_FIELD);
            } else if ("date_updated".equals(columnProjection)) {
                entryFields.add(UPDATED_FIELD);
            } else if ("rotation".equals(columnProjection)) {
                entryFields.add(ROTATION_FIELD);
            }
        }

        String entryFieldsString = null;
        if (!entryFields.isEmpty()) {
            entryFieldsString = TextUtils.join(",", entryFields);
        }

        String mediaGroupFieldsString = null;
        if (!mediaGroupFields.isEmpty()) {
            mediaGroupFieldsString = TextUtils.join(",", mediaGroupFields);
        }

        List<String> fields = new ArrayList<String>();
        if (entryFieldsString != null) {
            fields.add(entryFieldsString);
        }

        if (mediaGroupFieldsString != null) {
            fields.add(MEDIA_GROUP_FIELD_GROUP + "(" + mediaGroupFieldsString + ")");
        }

        String fieldsString = TextUtils.join(",", fields);

        // videoIdString only takes effect in the feed branch; in the single-video branch the id is
        // already part of the URL path.
        String videoIdString = "";
        if (videoId != null) {
            videoIdString = "[" + GPHOTO_ID_FIELD + "='" + videoId + "']";
        }

        String[] params;
        if (!singleVideo) {
            params = buildQueryParams(KIND_PARAM_VALUE_PHOTO, ENTRY_ELEMENT + videoIdString
                    + "(" + fieldsString + ")", singleVideo);
        } else {
            // For the entry endpoint the root is the entry itself, so fields holds only the field
            // list, for example gphoto:id,media:group(media:content).
            params = buildQueryParams(KIND_PARAM_VALUE_PHOTO, fieldsString, singleVideo);
        }

        return params;
    }

    /**
     * Maps comment column names: _id, message and date_created go to entry fields, while
     * owner_name and owner_thumb go to fields of the author element.
     */
    private String[] getCommentParams(String[] projection, String commentId) {
        Set<String> entryFields = new HashSet<String>();
        Set<String> authorFields = new HashSet<String>();

        for (String columnProjection : projection) {
            if ("_id".equals(columnProjection)) {
                entryFields.add(GPHOTO_ID_FIELD);
            } else if ("message".equals(columnProjection)) {
                entryFields.add(CONTENT_FIELD);
            } else if ("owner_name".equals(columnProjection)) {
                authorFields.add(NAME_FIELD);
            } else if ("owner_thumb".equals(columnProjection)) {
                // The owner thumbnail is requested as all gphoto fields of the author, not as one
                // named field.
                authorFields.add(GPHOTO_ALL_FIELD);
            } else if ("date_created".equals(columnProjection)) {
                entryFields.add(PUBLISHED_FIELD);
            }
        }

        String entryFieldsString = null;
        if (!entryFields.isEmpty()) {
            entryFieldsString = TextUtils.join(",", entryFields);
        }

        String authorFieldsString = null;
        if (!authorFields.isEmpty()) {
            authorFieldsString = TextUtils.join(",", authorFields);
        }

        List<String> fields = new ArrayList<String>();
        if (entryFieldsString != null) {
            fields.add(entryFieldsString);
        }

        if (authorFieldsString != null) {
            // Example: message and owner_name give content,author(name), which is then wrapped as
            // entry(content,author(name)).
            fields.add(AUTHOR_FIELDS_GROUP + "(" + authorFieldsString + ")");
        }

        String fieldsString = TextUtils.join(",", fields);

        String commentIdString = "";
        if (commentId != null) {
            commentIdString = "[" + GPHOTO_ID_FIELD + "='" + commentId + "']";
        }

        String[] params = buildQueryParams(KIND_PARAM_VALUE_COMMENT, ENTRY_ELEMENT
                + commentIdString + "(" + fieldsString + ")", false);

        return params;
    }

    /**
     * Sends an authenticated GET for reqUrl and parses the body into cursor using the given type.
     * It makes at most two attempts. Only missing status lines, 401, 403 and unlisted non-200
     * statuses lead to another attempt. Transport, stream and parse errors end the call at once as
     * ApiException.
     */
    private void readUrlAndParseResponse(OnlineCursor cursor,
                                         String reqUrl,
                                         int type,
                                         String eTagIn,
                                         Context context) throws ApiException {
        // Declared outside the loop so the finally block can close it; only one reader is ever
        // assigned, on the successful attempt.
        BufferedReader reader = null;

        int nbrOfRetries = NBR_OF_RETRIES;

        try {
            // Pre-decrement: the values 2 and 1 pass the test, so the body runs at most twice.
            // Setting the counter to 0 makes the next test -1 > 0, which ends the loop.
            while (--nbrOfRetries > 0) {
                try {
                    HttpGet getRequest = new HttpGet(reqUrl);

                    getRequest.addHeader(GDATA_VERSION_IDENTIFIER, GDATA_VERSION);
                    getRequest.addHeader(ACCEPT_ENCODING_IDENTIFIER, ENCODING_GZIP);

                    // Fetched on every attempt, so a token replaced after invalidateToken is used
                    // on the retry.
                    String accessToken = mAuthentication.getAuthToken();
                    if (accessToken != null) {
                        getRequest.addHeader(AUTHORIZATION_IDENTIFIER, GOOGLE_LOGIN_AUTH
                                + accessToken);
                    }

                    // Conditional GET: when the resource still has this ETag, the server may reply
                    // 304 with no body.
                    if (eTagIn != null) {
                        getRequest.addHeader("If-None-Match", eTagIn);
                    }

                    // Each attempt gets a new client from HttpClientFactory.
                    HttpClient httpclient = HttpClientFactory.create();
                    HttpResponse response = httpclient.execute(getRequest);

                    String eTagOut;
                    // The ETag is stored in the cursor extras before the status is checked, so
                    // callers receive it with 304 and error replies as well as with 200.
                    Header eTagHeader = response.getFirstHeader("ETag");
                    if (eTagHeader != null) {
                        eTagOut = eTagHeader.getValue();

                        // Replaces any extras the cursor already had with a bundle holding only
                        // etag_out.
                        Bundle b = new Bundle(1);
                        b.putString("etag_out", eTagOut);
                        cursor.setExtras(b);
                    } else {
                        eTagOut = null;
                    }

                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine == null) {
                        // Give up after the last attempt
                        if (nbrOfRetries <= 1) {
                            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                        }
                        continue;
                    }

                    if (statusLine.getStatusCode() != HTTP_STATUS_OK) {
                        if (statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                            // Not modified is only accepted when the ETag matches
                            if (eTagIn != null && eTagOut != null && eTagIn.equals(eTagOut)) {
                                nbrOfRetries = 0;
                                continue;
                            }

                            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                        } else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN
                                || statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                            // Drops the cached token so that getAuthToken can return a new one on
                            // the next attempt.
                            mAuthentication.invalidateToken(context);
                            // Give up after the last attempt
                            if (nbrOfRetries <= 1) {
                                throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                            }
                            continue;
                        } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                            // Not found throws at once, without another attempt.
                            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                        }

                        // Give up after the last attempt
                        if (nbrOfRetries <= 1) {
                            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                        }
                        continue;
                    }

                    // Only a 200 response reaches this point.
                    HttpEntity httpEntity = response.getEntity();

                    if (httpEntity == null) {
                        throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                    }

                    // No charset is given, so InputStreamReader decodes with the platform default
                    // charset.
                    reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                    mPicasaParser.parseItemsAndWriteToCursor(reader, cursor, type);

                    // A successful parse ends the loop.
                    nbrOfRetries = 0;
                } catch (ClientProtocolException e) {
                    // Transport and stream failures map to COMMUNICATION_PROBLEM and are thrown
                    // without another attempt. Only parser failures become PARSING_FAILURE.
                    throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                } catch (IllegalStateException e) {
                    throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                } catch (IOException e) {
                    throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
                } catch (PicasaParser.ParseException e) {
                    throw new ApiException(ApiException.PARSING_FAILURE);
                }
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and the entity's content
            // stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // OK
                }
            }
        }
    }

    /**
     * Posts the comment entry and requires 201 Created. The response body is never parsed;
     * getLastComment fetches a comment entry to fill commentCursor instead. There is no retry loop
     * here, so any failure throws at once.
     */
    private void writeUrlAndParseResponse(MatrixCursor commentCursor,
                                          String reqUrl,
                                          String comment) throws ApiException {
        HttpPost postRequest = new HttpPost(reqUrl);

        postRequest.addHeader(GDATA_VERSION_IDENTIFIER, GDATA_VERSION);
        postRequest.addHeader(ACCEPT_ENCODING_IDENTIFIER, ENCODING_GZIP);

        String accessToken = mAuthentication.getAuthToken();
        if (accessToken != null) {
            postRequest.addHeader(AUTHORIZATION_IDENTIFIER, GOOGLE_LOGIN_AUTH
                    + accessToken);
        }

        // The comment text is escaped so that it cannot break the XML body
        String commentPostBody = COMMENT_POST_BODY_PREFIX
                + (comment != null ? TextUtils.htmlEncode(comment) : comment)
                + COMMENT_POST_BODY_SUFFIX;

        StringEntity stringEntity;

        try {
            // The StringEntity constructor declares UnsupportedEncodingException. It is mapped to
            // DECODING_FAILURE, the only place in this class that uses that reason.
            stringEntity = new StringEntity(commentPostBody);
        } catch (UnsupportedEncodingException e) {
            throw new ApiException(ApiException.DECODING_FAILURE);
        }
        // Marks the POST body as an Atom entry.
        stringEntity.setContentType(CONTENT_TYPE_APPLICATION_ATOM_XML);
        postRequest.setEntity(stringEntity);

        HttpClient httpClient = HttpClientFactory.create();
        HttpResponse response;
        try {
            response = httpClient.execute(postRequest);
        } catch (ClientProtocolException e) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        } catch (IOException e) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        }

        StatusLine statusLine = response.getStatusLine();

        // Any status other than 201, including 200, counts as a failure.
        if (statusLine == null || statusLine.getStatusCode() != HTTP_STATUS_CREATED) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        }

        HttpEntity httpEntity = response.getEntity();

        // The entity is only checked for presence; its content is not read.
        if (httpEntity == null) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        }

        // Runs only after a confirmed 201, reusing the same feed URL.
        getLastComment(commentCursor, reqUrl);
    }

    /**
     * A single GET without retries. A missing status line, any non-200 status or a parse error
     * throws. The body is parsed with type 3 into the MatrixCursor.
     */
    private void getLastComment(MatrixCursor commentCursor,
                                String reqUrl) throws ApiException {
        BufferedReader reader = null;

        try {
            // The newest comment is fetched from the entry API instead of the feed API
            HttpGet getRequest = new HttpGet((reqUrl + LAST_COMMENT_ID)
                    .replace(BASE_FEED_URL, BASE_ENTRY_URL));

            // No If-None-Match header is sent, so the reply cannot be a 304 and should carry a
            // body to parse.
            getRequest.addHeader(GDATA_VERSION_IDENTIFIER, GDATA_VERSION);
            getRequest.addHeader(ACCEPT_ENCODING_IDENTIFIER, ENCODING_GZIP);

            String accessToken = mAuthentication.getAuthToken();
            if (accessToken != null) {
                getRequest.addHeader(AUTHORIZATION_IDENTIFIER, GOOGLE_LOGIN_AUTH
                        + accessToken);
            }

            HttpClient httpclient = HttpClientFactory.create();
            HttpResponse response = httpclient.execute(getRequest);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine == null) {
                throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
            }

            // Unlike readUrlAndParseResponse, nothing here handles 401 or 403; every non-200
            // status throws COMMUNICATION_PROBLEM.
            if (statusLine.getStatusCode() != HTTP_STATUS_OK) {
                throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
            }

            HttpEntity httpEntity = response.getEntity();

            if (httpEntity == null) {
                throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
            }

            reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
            mPicasaParser.parseItemsAndWriteToCursor(reader, commentCursor, PicasaParser.INPUT_COMMENT_ID);
        } catch (ClientProtocolException e) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        } catch (IllegalStateException e) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        } catch (IOException e) {
            throw new ApiException(ApiException.COMMUNICATION_PROBLEM);
        } catch (PicasaParser.ParseException e) {
            throw new ApiException(ApiException.PARSING_FAILURE);
        } finally {
            // The reader exists only if an entity was read; a close failure is ignored so it
            // cannot hide the result or an earlier exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // OK.
                }
            }
        }
    }

    /**
     * Exception class for the Picasa API.
     */
    public static final class ApiException extends Exception {
        /**
         * Indication that some communication problem occurred.
         */
        public static final int COMMUNICATION_PROBLEM = 0;

        /**
         * Indication that some parsing problem occurred.
         */
        public static final int PARSING_FAILURE = 1;

        /**
         * Indication that some decoding problem occurred.
         */
        public static final int DECODING_FAILURE = 2;

        private static final long serialVersionUID = 1;

        /**
         * In this class it is always one of COMMUNICATION_PROBLEM, PARSING_FAILURE or
         * DECODING_FAILURE. The constructor does not check the value.
         */
        private final int mReason;

        /**
         * Exception class for the Picasa API.
         *
         * @param type The reason for the problem.
         */
        public ApiException(final int type) {
            // No message or cause is kept, so callers can tell failures apart only by this code.
            mReason = type;
        }

        /**
         * Get the reason for the problem.
         *
         * @return The reason.
         */
        public int getReason() {
            return mReason;
        }
    }
}
