/*
 * Serves Picasa albums, photos, videos and their comments as cursors over content URIs, plus a
 * meta_data URI that reports and toggles whether the plugin is enabled. A static UriMatcher turns
 * each URI into a code. query then checks authentication, builds a PicasaWrapper around a new
 * PicasaParser and the image cap worked out in onCreate, and lets the wrapper fill an OnlineCursor
 * with the requested columns. insert posts a photo or video comment. update stores the enabled
 * flag in default shared preferences and broadcasts a change, and the meta_data query reads those
 * preferences back. Authentication is created fresh from AccountManager on every call, and
 * mImageMaxSize is the only state kept between calls.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ContentProvider} for the Picasa plugin.
 */
public class PicasaPluginProvider extends ContentProvider {
    /**
     * Maps paths under Utils.AUTHORITY to the integer codes below. A "*" matches exactly one
     * segment, and anything unregistered gives NO_MATCH, which every switch here sends to its
     * default branch.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Use this URI to get all albums
     */
    private static final int ALL_ALBUMS = 1;
    private static final int SINGLE_ALBUM = 2;
    /**
     * Segment positions count from zero: in albums/A/photos/P/comments/C the album id A is at 1,
     * the photo or video id P is at 3 and the comment id C is at 5.
     */
    private static final int INDEX_OF_ALBUM_ID_SEGMENT = 1;

    private static final int ALL_PHOTOS_OF_AN_ALBUM = 3;
    private static final int SINGLE_PHOTO_OF_AN_ALBUM = 4;
    /**
     * One index serves both photo and video ids because both routes have their literal word
     * ("photos" or "videos") at segment 2.
     */
    private static final int INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT = 3;

    /** Use this URI to get account info, or to enable/disable the plugin. */
    private static final int META_DATA = 7;

    /**
     * Codes only need to be distinct from each other. The numbering does not follow path depth, so
     * a new route can take any unused value.
     */
    private static final int ALL_VIDEOS_OF_AN_ALBUM = 8;
    private static final int SINGLE_VIDEO_OF_AN_ALBUM = 9;

    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM = 5;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM = 10;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM = 6;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM = 11;
    /**
     * Used only on the six-segment comment routes. On a shorter path, get(5) would throw
     * IndexOutOfBoundsException.
     */
    private static final int INDEX_OF_COMMENT_ID_SEGMENT = 5;

    /**
     * Since we don't want to load very big images we use this to know what size
     * the image should have.
     */
    private int mImageMaxSize;

    static {
        // Each pattern differs from the others in segment count or in a literal word, so every
        // path matches at most one code.
        MATCHER.addURI(Utils.AUTHORITY, "albums", ALL_ALBUMS);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*", SINGLE_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/photos", ALL_PHOTOS_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/photos/*", SINGLE_PHOTO_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/photos/*/comments", ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/photos/*/comments/*", SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM);
        // meta_data is the only route outside albums. query answers it before any authentication
        // check, so the enabled state can be read without a signed-in account.
        MATCHER.addURI(Utils.AUTHORITY, "meta_data", META_DATA);

        // Video routes mirror the photo routes, with "videos" as the literal at segment 2.
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/videos", ALL_VIDEOS_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/videos/*", SINGLE_VIDEO_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/videos/*/comments", ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM);
        MATCHER.addURI(Utils.AUTHORITY, "albums/*/videos/*/comments/*", SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM);
    }

    @Override
    public boolean onCreate() {
        // The cap is the larger screen side, limited to PICASA_IMAGE_UPPER_LIMIT. A 1080x1920
        // display gives max 1920, then min 1600, while a 480x800 display gives 800.
        DisplayMetrics metrics = DisplayMetricsFactory.create(getContext());
        mImageMaxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        mImageMaxSize = Math.min(mImageMaxSize, Utils.PICASA_IMAGE_UPPER_LIMIT);

        return true;
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null until a matched branch builds it, so a missing token or an unmatched code
        // returns null to the caller.
        OnlineCursor cursor = null;

        try {
            int code = MATCHER.match(uri);

            if (code == META_DATA) {
                return handleMetadataQuery(projection);
            }

            // Created per query from AccountManager. isAuthenticated and the later calls may throw
            // AuthException, which is caught at the end and turned into a null result.
            IPicasaAuthentication authentication = IPicasaAuthentication.Factory.create(AccountManager.get(getContext()));
           
            if (!authentication.isAuthenticated()) {
                // There is no use to get data from the server without a token.
                return cursor;
            }

            PicasaParser parser = new PicasaParser();

            // The wrapper gets a new parser, the authentication and the onCreate image cap.
            // etagIn, read next, is null when the URI has no etag_in parameter, and it is passed
            // unchanged to every wrapper fetch.
            PicasaWrapper wrapper = new PicasaWrapper(parser, authentication, mImageMaxSize);

            // ETag passed on to the wrapper for the fetch
            String etagIn = uri.getQueryParameter("etag_in");

            // Decoded path segments without the authority, read through the INDEX_OF_* constants.
            List<String> pathSegments = uri.getPathSegments();

            switch (code) {
                // URI: albums
                case ALL_ALBUMS: {
                    // Every branch follows the same pattern: a caller projection replaces the
                    // default column list, an OnlineCursor is built with those columns, and the
                    // wrapper fills rows into it.
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "nbr_photos",
                            "date_created",
                            "date_updated",
                            "owner_name",
                            "owner_thumb",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getAllAlbums(cursor, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>
                case SINGLE_ALBUM: {
                    // For albums/A this is A.
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "nbr_photos",
                            "date_created",
                            "date_updated",
                            "owner_name",
                            "owner_thumb",
                    };

                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getSingleAlbum(cursor, albumId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/photos
                case ALL_PHOTOS_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    // Photo rows carry URLs, size, mime type, dates and rotation.
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "thumb_url",
                            "image_url",
                            "width",
                            "height",
                            "mime_type",
                            "date_created",
                            "date_updated",
                            "rotation",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    // Any return value from the wrapper is ignored; a failure shows up only as
                    // ApiException, caught below.
                    wrapper.getAllPhotos(cursor, albumId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/photos/<photoId>
                case SINGLE_PHOTO_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    // For albums/A/photos/P this is P.
                    String photoId = pathSegments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "thumb_url",
                            "image_url",
                            "width",
                            "height",
                            "mime_type",
                            "date_created",
                            "date_updated",
                            "rotation",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getSinglePhoto(cursor, albumId, photoId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/photos/<photoId>/comments
                case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String photoId = pathSegments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "message",
                            "owner_name",
                            "owner_thumb",
                            "date_created",
                    };

                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getAllComments(cursor, albumId, photoId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/videos/<videoId>/comments/<commentId>
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
                // URI: albums/<albumId>/photos/<photoId>/comments/<commentId>
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String photoId = pathSegments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                    // For albums/A/photos/P/comments/C this is C.
                    String commentId = pathSegments.get(INDEX_OF_COMMENT_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "message",
                            "owner_name",
                            "owner_thumb",
                            "date_created",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getSingleComment(cursor, albumId, photoId, commentId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/videos
                case ALL_VIDEOS_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    // Video rows replace the dates and rotation of photo rows with content_url.
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "thumb_url",
                            "image_url",
                            "width",
                            "height",
                            "mime_type",
                            "content_url",
                    };

                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getAllVideos(cursor, albumId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/videos/<videoId>
                case SINGLE_VIDEO_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String videoId = pathSegments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "title",
                            "thumb_url",
                            "image_url",
                            "width",
                            "height",
                            "mime_type",
                            "content_url",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    wrapper.getSingleVideo(cursor, albumId, videoId, etagIn, getContext());
                    break;
                }

                // URI: albums/<albumId>/videos/<videoId>/comments
                case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM: {
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String videoId = pathSegments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                    String[] defaultProjection = new String[] {
                            "_id",
                            "message",
                            "owner_name",
                            "owner_thumb",
                            "date_created",
                    };
                    String[] columnsRequested = projection != null ? projection : defaultProjection;
                    cursor = new OnlineCursor(columnsRequested);
                    // Video comments reuse getAllComments, with the video id in the photo-id slot.
                    wrapper.getAllComments(cursor, albumId, videoId, etagIn, getContext());
                    break;
                }

                // Any code without a case here leaves cursor null, so null is returned.
                default: {
                    // Not possible to support this URI
                    break;
                }
            }
        } catch (PicasaWrapper.ApiException e) {
            // A cursor built before the failure is closed and dropped, so the caller gets null
            // rather than whatever rows were already added.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (IPicasaAuthentication.AuthException e) {
            // TODO: Should we send some feedback with 401 or so?
            return null;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Stays null unless a comment is created, so a missing token, a missing message, an API
        // failure or an empty result all return null.
        Uri resultingUri = null;

        try {
            IPicasaAuthentication authentication = IPicasaAuthentication.Factory.create(AccountManager.get(getContext()));

            if (authentication.isAuthenticated()) {
                int code = MATCHER.match(uri);
                switch (code) {
                    // URI: this will add a new comment with the text in the content values
                    // to a special picture specified by the uri.
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
                    // Photo and video comment URIs share this branch, and the id at segment 3 is
                    // passed as photoId either way.
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM: {
                        // Without a "message" value nothing is sent.
                        if (values.containsKey("message")) {
                            List<String> segments = uri.getPathSegments();
                            String albumId = segments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                            String photoId = segments.get(INDEX_OF_PHOTO_AND_VIDEO_ID_SEGMENT);
                            String message = values.getAsString("message");
                            if (albumId != null && photoId != null && message != null) {
                                PicasaParser parser = new PicasaParser();
                                PicasaWrapper wrapper = new PicasaWrapper(parser, authentication, mImageMaxSize);
                                MatrixCursor cursor = null;
                                try {
                                    String[] projection = {
                                            "_id",
                                    };
                                    // A single _id column, which insertComment is expected to fill
                                    // with the new comment's id.
                                    cursor = new MatrixCursor(projection);

                                    StringBuilder commentText = new StringBuilder();
                                    // The text is converted to numeric character references before
                                    // it is posted.
                                    stringToHtmlRepresentation(commentText, message);

                                    wrapper.insertComment(cursor, albumId, photoId, commentText.toString());
                                    int idIndex = cursor.getColumnIndex("_id");
                                    if (idIndex != -1) {
                                        if (cursor.moveToFirst()) {
                                            String newcommentId = cursor.getString(idIndex);
                                            // Appends the returned id to the comments URI.
                                            // Inserting into albums/A/photos/P/comments with a
                                            // returned id 42 yields albums/A/photos/P/comments/42,
                                            // which matches the single-comment route.
                                            resultingUri = uri.buildUpon()
                                                    .appendPath(newcommentId)
                                                    .build();
                                        }
                                    }
                                } catch (PicasaWrapper.ApiException e) {
                                    // Just indicate that the insert didn't work.
                                } finally {
                                    // Runs after success and after ApiException alike. The cursor
                                    // is local, so only this method owns it.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        } catch (IPicasaAuthentication.AuthException e) {
            // TODO: Should we send some feedback with 401 or so?
        }

        return resultingUri;
    }

    /**
     * Helper method to convert a String to a html representation of the string.
     * <p>
     * Every character is written as: &#[integer value of the char];
     *
     * @param stringBuilder The string builder to use for generating the string, if null it will be created.
     * @param string The string that should be converted to a html representation.
     *
     * @return The StringBuilder (same as param) that was used to append the string on. If no StringBuilder
     *         was specified a new one will be created and returned,
     */
    private static StringBuilder stringToHtmlRepresentation(StringBuilder stringBuilder, String string) {
        // Appends to the given builder, or to a new one when it is null. string must not be null,
        // because its length is read.
        final StringBuilder resultString = (stringBuilder == null) ? new StringBuilder() : stringBuilder;

        int stringLength = string.length();
        // Steps by code point, not by char. A character outside the Basic Multilingual Plane spans
        // two chars, but codePointAt reads it whole and charCount advances by 2, so it gives one
        // reference.
        for (int charCursor = 0; charCursor < stringLength; charCursor += Character.charCount(string.codePointAt(charCursor))) {
            int codePoint = string.codePointAt(charCursor);
            if (codePoint < ':' && codePoint > '@') {
                if (codePoint <= 'Z' && codePoint >= '0') {
                    resultString.append(codePoint);
                } else {
                    resultString.append("&#" + codePoint + ";");
                }
            } else {
                // Example: 'é' (233) is written as &#233;.
                resultString.append("&#" + codePoint + ";");
            }
        }

        return resultString;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted. Every code reaches the empty default, so 0 is returned whether or
        // not the user is authenticated.
        int nbrOfRowsDeleted = 0;

        try {
            IPicasaAuthentication authentication = IPicasaAuthentication.Factory.create(AccountManager.get(getContext()));
            if (authentication.isAuthenticated()) {
                int code = MATCHER.match(uri);
                switch (code) {
                    // We don't have to do anything
                    default: {
                        break;
                    }
                }
            }
        } catch (IPicasaAuthentication.AuthException e) {
            // TODO: Should we send some feedback with 401 or so?
        }

        return nbrOfRowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 on every path, including a successful META_DATA change.
        int nbrOfUpdatedRows = 0;
        try {
            int code = MATCHER.match(uri);

            switch (code) {
                case META_DATA: {
                    Context context = getContext();
                    // values must carry an "enabled" entry, because the Boolean is unboxed here.
                    boolean enabled = values.getAsBoolean("enabled");

                    // if the user wants to enable the plugin
                    IPicasaAuthentication authentication = IPicasaAuthentication.Factory.create(AccountManager.get(context));
                    // Enabling when no account exists only prompts the user to add one. The
                    // preference is left unchanged and nothing is broadcast, so the caller has to
                    // send the update again once an account exists.
                    if (enabled && !authentication.accountExists(context)) {
                        authentication.suggestAddAccount(context);
                    } else {
                        //Set the new plugin status
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean(Utils.PREFS_ENABLED, enabled);
                        // apply updates the in-memory preferences at once and writes to disk
                        // asynchronously, so the broadcast that follows may arrive before the disk
                        // write.
                        ed.apply();
                        // Notify about changes on the plugin uri.
                        Uri uriToProvider = new Uri.Builder()
                            .scheme("content")
                            .authority(Utils.AUTHORITY)
                            .build();
                        Intent intent = new Intent(Utils.PLUGIN_CHANGED, uriToProvider);
                        getContext().sendBroadcast(intent);
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        } catch (IPicasaAuthentication.AuthException e) {
            // Noop
        }

        return nbrOfUpdatedRows;
    }

    /**
     * A null projection means only "enabled" is asked for.
     */
    private OnlineCursor handleMetadataQuery(String[] projection) {
        if (projection == null) {
            projection = new String[] {
                    "enabled",
            };
        }

        OnlineCursor cursor = new OnlineCursor(projection);
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each projection column adds its own row. Only "enabled" puts a value in that row, "1" or
        // "0"; any other name adds an empty list.
        for (String columnName : projection) {
            boolean enabled;

            ArrayList<String> columns = new ArrayList<String>();
            if ("enabled".equals(columnName)) {
                // With no stored PREFS_ENABLED, the answer is whether an account exists. That
                // result is saved only under PREFS_ACCOUNT_ENABLED, so PREFS_ENABLED stays absent
                // and this branch runs again on later queries.
                if (!prefs.contains(Utils.PREFS_ENABLED)) {
                    IPicasaAuthentication authentication;
                    try {
                        authentication = IPicasaAuthentication.Factory.create(AccountManager.get(context));
                        enabled = authentication.accountExists(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(Utils.PREFS_ACCOUNT_ENABLED, enabled);
                        editor.apply();
                    } catch (IPicasaAuthentication.AuthException e) {
                        // If the account check fails, the plugin is reported as disabled and
                        // nothing is stored.
                        enabled = false;
                    }

                } else {
                    // Both flags must be true. A missing account flag defaults to true, so a
                    // stored PREFS_ENABLED of true with no account record reads as enabled.
                    enabled = prefs.getBoolean(Utils.PREFS_ENABLED, true) && prefs.getBoolean(Utils.PREFS_ACCOUNT_ENABLED, true);
                }
                columns.add(Integer.toString(enabled ? 1 : 0));
            }

            cursor.addRow(columns);

        }

        return cursor;
    }

}
