/*
 * Turns Picasa Atom XML into rows of an Android MatrixCursor: parseItemsAndWriteToCursor picks one
 * SAX handler per input kind and lets Xml.parse drive it. Every handler extends CallbackHandler,
 * which keeps a stack of the qualified names of open elements and calls onEndEntry each time an
 * entry element closes. Subclasses read text or attributes only when that stack has an exact size
 * and holds given names at fixed indices, as set by the depth constants. Values collect in the
 * shared mValues map, keyed by cursor column name, and a row is written only when the map covers
 * every column the caller's cursor declares. Bad input types, read errors, malformed XML and
 * missing columns all surface as the unchecked ParseException with a reason code.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.database.MatrixCursor;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parser for atom feeds returned from Picasa web albums. Parsing is done using Android's Sax
 * parser. Parsing is implemented a couple of handlers dealing with different Picasa entries.
 * The main method for the parsing task is {@link #parseItemsAndWriteToCursor(BufferedReader,
 * MatrixCursor, int)}.
 */
public final class PicasaParser {

    /**
     * Type of input when parsing data returned from Picasa.
     */
    public static final int INPUT_ALBUMS = 0;
    /**
     * These values are the case labels of the switch in parseItemsAndWriteToCursor; any other int
     * is rejected with BAD_INPUT_TYPE before any input is read.
     */
    public static final int INPUT_PHOTOS = 1;
    public static final int INPUT_COMMENTS = 2;
    public static final int INPUT_COMMENT_ID = 3;
    public static final int INPUT_MULTIPLE_VIDEOS = 4;
    public static final int INPUT_SINGLE_VIDEOS = 5;

    /**
     * Used as the default rotation when parsing.
     */
    public static final String DEFAULT_ROTATION = "0";

    /**
     * Thrown when parsing fails.
     */
    public static final class ParseException extends RuntimeException {
        /*
         * IDs for the possible reasons for this exception.
         */
        public static final int UNEXPECTED_CONTENT = 0;
        /**
         * IO_EXCEPTION and XML_NOT_WELLFORMED are raised when Xml.parse throws IOException or
         * SAXException, BAD_INPUT_TYPE for an unknown input kind, and UNEXPECTED_CONTENT when an
         * entry lacks a value for a cursor column.
         */
        public static final int IO_EXCEPTION = 1;
        public static final int XML_NOT_WELLFORMED = 2;
        public static final int BAD_INPUT_TYPE = 3;

        /**
         * For serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The reason of why the parsing was terminated.
         */
        public final int mReason;

        /**
         * Creates an exception with the given reason of the parse failure.
         *
         * @param reason the reason of the parse failure
         */
        public ParseException(int reason) {
            // Only the reason code is kept; no message or cause is attached, so callers must
            // branch on mReason.
            mReason = reason;
        }

        @Override
        public String toString() {
            // Prints the numeric reason, for example "ParseException, reason = 3" for an unknown
            // input type.
            return "ParseException, reason = " + mReason;
        }
    }

     /* attribute names */
    private static final String URL         = "url";
    /**
     * Attribute names are looked up with Attributes.getValue, which returns null when the
     * attribute is absent; the handlers check for that null before using the value.
     */
    private static final String NAME        = "name";
    private static final String WIDTH       = "width";
    private static final String HEIGHT      = "height";
    private static final String TYPE        = "type";
    private static final String MEDIUM      = "medium";

    /**
     * Name of the content element of an entry.
     */
    private static final String CONTENT             = "content";

    /* entry names */
    private static final String FEED                = "feed";
    /**
     * Element names are compared with the qualified name SAX reports, prefix included, so a feed
     * must write "gphoto:" and "media:" exactly as these strings do.
     */
    private static final String ENTRY               = "entry";
    private static final String TITLE               = "title";
    private static final String PUBLISHED           = "published";
    private static final String UPDATED             = "updated";
    private static final String SUMMARY             = "summary";
    private static final String GPHOTO_NBR_PHOTOS   = "gphoto:numphotos";
    private static final String AUTHOR              = "author";
    private static final String GPHOTO_ID           = "gphoto:id";
    private static final String GPHOTO_THUMBNAIL    = "gphoto:thumbnail";
    private static final String GPHOTO_NICKNAME     = "gphoto:nickname";
    private static final String MEDIA_GROUP         = "media:group";
    private static final String MEDIA_CONTENT       = "media:content";
    private static final String MEDIA_THUMBNAIL     = "media:thumbnail";
    private static final String IMAGE               = "image";
    private static final String VIDEO               = "video";
    /**
     * Compared with plain equals against the type attribute, so the match is case sensitive and
     * "video/MPEG4" would count as a non-mp4 source.
     */
    private static final String VIDEO_MPEG4         = "video/mpeg4";

    /**
     * Constants for the handlers. Defines on what hierarchical depth the different elements appear
     * in the XML stream.
     */
    private static final int FEED_ROOT = 0;
    /**
     * Constants ending in DEPTH are expected sizes of mElementPath; the others are indices into
     * it. In /feed/gphoto:nickname the stack is [feed, gphoto:nickname], of size 2, with the name
     * at index 1.
     */
    private static final int FEED_ROOT_SUB_DATA_DEPTH = 2;
    private static final int FEED_GPHOTO_NICKNAME = 1;
    private static final int FEED_GPHOTO_THUMBNAIL = 1;

    /**
     * Inside /feed/entry/title the stack is [feed, entry, title]: its size 3 matches
     * FEED_ENTRY_SUB_DATA_DEPTH, "entry" sits at index 1 and the field name at index 2.
     */
    private static final int FEED_ENTRY = 1;
    private static final int FEED_ENTRY_SUB_DATA_DEPTH = 3;
    private static final int FEED_ENTRY_TITLE = 2;
    private static final int FEED_ENTRY_PUBLISHED = 2;
    private static final int FEED_ENTRY_UPDATED = 2;
    private static final int FEED_ENTRY_SUMMARY = 2;
    private static final int FEED_ENTRY_GPHOTO_NBR_PHOTOS = 2;
    private static final int FEED_ENTRY_GPHOTO_ID = 2;
    private static final int FEED_ENTRY_MEDIA_GROUP = 2;
    /**
     * For /feed/entry/media:group/media:content the stack has size 4 and the content or thumbnail
     * name sits at index 3, which is why both index constants are 3.
     */
    private static final int FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT = 3;
    private static final int FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_THUMBNAIL = 3;
    private static final int FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_DATA_DEPTH = 4;

    private static final int FEED_ENTRY_CONTENT = 2;
    private static final int FEED_ENTRY_AUTHOR = 2;

    /**
     * Author fields live at [feed, entry, author, name]: a size of 4, with author at index 2 and
     * its child at index 3.
     */
    private static final int FEED_ENTRY_AUTHOR_SUB_DATA_DEPTH = 4;
    private static final int FEED_ENTRY_AUTHOR_GPHOTO_THUMBNAIL = 3;
    private static final int FEED_ENTRY_AUTHOR_NAME = 3;

    /**
     * The ENTRY_ constants serve documents whose root element is entry rather than feed, so every
     * index is one less; [entry, gphoto:id] has size 2.
     */
    private static final int ENTRY_ROOT = 0;
    private static final int ENTRY_SUB_DATA_DEPTH = 2;
    private static final int ENTRY_GPHOTO_ID = 1;
    private static final int ENTRY_PUBLISHED = 1;
    private static final int ENTRY_UPDATED = 1;
    private static final int ENTRY_MEDIA_GROUP = 1;
    /**
     * [entry, media:group, media:content] has size 3, with the media element at index 2.
     */
    private static final int ENTRY_MEDIA_GROUP_MEDIA_CONTENT_DEPTH = 3;
    private static final int ENTRY_MEDIA_GROUP_MEDIA_CONTENT = 2;

    /**
     * Methods trying to convert a timestamp value to the correct type before adding it to the
     * map.
     *
     * @param key The key for the value.
     * @param values The table of values that will be added the cursor.
     */
    private static void transformToCorrectType(String key, Map<String, String> values) {

        // Declared outside the try so the catch block can log the text that failed to parse.
        String timeStamp = null;
        try {
            // A missing key is left alone, so calling this for a column an entry never filled
            // neither adds nor changes anything.
            if (values.containsKey(key)) {
                timeStamp = values.get(key);
                Time dateTime = new Time();
                // When parse3339 returns false the raw text stays in the map unchanged; only a
                // true result replaces it.
                if (dateTime.parse3339(timeStamp)){
                    /* No suitable timestamp format for SE */
                    long javaTimeStamp = dateTime.toMillis(true);
                    // The value becomes a decimal string of epoch milliseconds;
                    // "1970-01-01T00:00:01.000Z" is stored as "1000".
                    values.put(key, Long.toString(javaTimeStamp));
                }
            }
        } catch (TimeFormatException e) {
            /* The timestamp did not have the expected format - set value to "0". */
            Log.e("PicasaPlugin", "Failed to parse timestamp: " + timeStamp);
            // Text that parse3339 rejects becomes "0", so the column still has a value and the row
            // is not refused for a missing column.
            values.put(key, "0");
        }
    }

    /**
     * The parser keeps no state; each parse builds a new handler, so one instance can serve
     * successive calls.
     */
    public PicasaParser() {
    }

    /**
     * Parses the input returned from Picasa web albums. The output is a set of content cursor rows.
     *
     * @param reader The input data to be parsed. Should be valid Atom entries.
     * @param matrixCursor The cursor that will be filled.
     * @param inputType The type of the input. Should be one of these: {@link #INPUT_ALBUMS},
     *        {@link #INPUT_PHOTOS}, {@link #INPUT_COMMENTS}, {@link #INPUT_COMMENT_ID},
     *        {@link #INPUT_MULTIPLE_VIDEOS} or {@link #INPUT_SINGLE_VIDEOS}.
     * @throws ParseException if an error occurs during parsing.
     */
    public void parseItemsAndWriteToCursor (BufferedReader reader, MatrixCursor matrixCursor,
            int inputType) throws ParseException {
        // Chosen once per call; each handler fills its own set of column names, and the caller's
        // cursor must declare only columns that handler writes.
        final ContentHandler contentHandler;
        switch (inputType) {
            case INPUT_ALBUMS:
                contentHandler = new AlbumHandler(matrixCursor);
                break;
            case INPUT_PHOTOS:
                contentHandler = new PhotoHandler(matrixCursor);
                break;
            case INPUT_COMMENTS:
                contentHandler = new CommentHandler(matrixCursor);
                break;
            case INPUT_COMMENT_ID:
                contentHandler = new CommentIdHandler(matrixCursor);
                break;
            case INPUT_MULTIPLE_VIDEOS:
                contentHandler = new VideoHandler(matrixCursor);
                break;
            case INPUT_SINGLE_VIDEOS:
                contentHandler = new SingleVideoHandler(matrixCursor);
                break;
            default:
                // Thrown before any reading, so the reader and the cursor are left untouched.
                throw new ParseException(ParseException.BAD_INPUT_TYPE);
        }
        try {
            // Rows are added one by one as each entry element closes, so if parsing fails later,
            // the rows already added stay in the cursor.
            Xml.parse(reader, contentHandler);
        } catch (IOException e) {
            // The original exception is dropped; only the reason code reaches the caller.
            throw new ParseException(ParseException.IO_EXCEPTION);
        } catch (SAXException e) {
            // A SAXException of any kind, not just a well-formedness error, is reported as
            // XML_NOT_WELLFORMED.
            throw new ParseException(ParseException.XML_NOT_WELLFORMED);
        }
    }

    /**
     * Handler for parsing single videos from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a single
     * row if the input type is set to {@link #INPUT_SINGLE_VIDEOS}.
     */
    private static class SingleVideoHandler extends VideoHandler {


        /**
         * Constructor.
         *
         * @param matrixCursor the cursor to write to.
         */
        public SingleVideoHandler(MatrixCursor matrixCursor) {
            // All state comes from VideoHandler; only the element paths differ, because this input
            // has entry, not feed, as its root.
            super(matrixCursor);
        }

        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The super call pushes qName first, so the checks below see the current element on
            // the stack; VideoHandler's own checks require "feed" at index 0 and so never match
            // here.
            super.startElement(uri, localName, qName, attributes);
            // Matches entry/media:group/<child>, a stack of size 3, so only direct children of the
            // group are examined.
            if (mElementPath.size() == ENTRY_MEDIA_GROUP_MEDIA_CONTENT_DEPTH
                    && ENTRY.equals(mElementPath.get(ENTRY_ROOT))
                    && MEDIA_GROUP.equals(mElementPath.get(ENTRY_MEDIA_GROUP))) {
                // The url attribute is read once and used for either a media:content or a
                // media:thumbnail child.
                String url = attributes.getValue(URL);
                if (MEDIA_CONTENT.equals(mElementPath.get(ENTRY_MEDIA_GROUP_MEDIA_CONTENT))) {
                    String medium = attributes.getValue(MEDIUM);
                    String widthAsStr = attributes.getValue(WIDTH);
                    String heightAsStr = attributes.getValue(HEIGHT);
                    String type = attributes.getValue(TYPE);

                    /* Image, view as cover for single video entry */
                    if (IMAGE.equals(medium)
                            && widthAsStr != null
                            && heightAsStr != null
                            && type != null
                            && url != null) {

                        // A later image media:content in the same entry overwrites these four
                        // fields, so the last qualifying image wins.
                        mImageWidthAsStr = widthAsStr;
                        mImageHeightAsStr = heightAsStr;
                        mImageType = type;
                        mImageUrl = url;

                    } else if (VIDEO.equals(medium)
                            && widthAsStr != null
                            && heightAsStr != null
                            && url != null) {
                        // Stays -1 when a dimension is not numeric; since mLargestVideoArea starts
                        // at 0, such a source can never be chosen.
                        int area = -1;
                        try {
                            // For example 640 by 480 gives an area of 307200.
                            area = Integer.parseInt(widthAsStr)
                                    * Integer.parseInt(heightAsStr);
                        } catch (NumberFormatException e) {
                            /* Non-numeric dimension. Just ignore this and
                             * use an invalid area.
                             */
                        }
                        // mp4 status decides preference: once an mp4 source is chosen, later
                        // non-mp4 sources are skipped whatever their size.
                        final boolean isVideoMp4 = VIDEO_MPEG4.equals(type);
                        // With a 3gp of 320x240 (area 76800) seen first, an mp4 of 640x480
                        // (307200) replaces it; an mp4 of 176x144 (25344) does not, because the
                        // area test still applies. Equal areas pass, so the later of two
                        // same-sized sources wins.
                        if ((isVideoMp4 || !mMpeg4VideoEntryFound)
                                && area >= mLargestVideoArea) {

                            /* Picasa returns more than one entry with diffent resolutions
                             * of the video. Also, they return both mp4 and other formats (
                             * like 3gp). This is not filtered out. We only set the video
                             * entry if it's largest so far. This means that we do not have
                             * to use any assumptions about the order at which Picasa list
                             * the different resolutions in. Also, we prefer mp4 video over
                             * other formats. This means that we will ignore any 3gp video
                             * if it is found before mp4 format in this XML stream.
                             */
                            mVideoEntryFound = true;
                            // The flag only goes from false to true within an entry; onEndEntry
                            // clears it.
                            if (isVideoMp4) {
                                /* Only set this boolean is we really found a mp4 video. */
                                mMpeg4VideoEntryFound = true;
                            }
                            // Url, size, type and area are stored together so the row describes a
                            // single source.
                            mVideoContentUrl = url;
                            mVideoWidthAsStr = widthAsStr;
                            mVideoHeightAsStr = heightAsStr;
                            mVideoType = type;
                            // The next candidate must be at least this large to replace the
                            // current one.
                            mLargestVideoArea = area;
                        }
                    }
                } else if (MEDIA_THUMBNAIL.equals(mElementPath.get(ENTRY_MEDIA_GROUP_MEDIA_CONTENT))) {

                    // Appended rather than assigned, so several thumbnails in one group are joined
                    // end to end into one string.
                    mThumbUrl.append(url);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // VideoHandler.characters looks only at feed-rooted paths, so here it collects
            // nothing.
            super.characters(ch, start, length);

            // SAX may split one element's text over several calls, which is why every field below
            // is appended to a builder.
            final String value = new String(ch, start, length);

            /* the data for the video is found here */
            if (mElementPath.size() == ENTRY_SUB_DATA_DEPTH
                    && ENTRY.equals(mElementPath.get(ENTRY_ROOT))) {
                // Only direct children of the root entry match, at a stack size of 2; a gphoto:id
                // nested deeper is ignored.
                if (GPHOTO_ID.equals(mElementPath.get(ENTRY_GPHOTO_ID))) {
                    mId.append(value);
                } else if (TITLE.equals(mElementPath.get(1))) {
                    // No summary is read on this path, so mCaption stays empty and onEndEntry
                    // always takes the title.
                    mTitle.append(value);
                } else if (PUBLISHED.equals(mElementPath.get(ENTRY_PUBLISHED))) {
                    mCreated.append(value);
                } else if (UPDATED.equals(mElementPath.get(ENTRY_UPDATED))) {
                    mUpdated.append(value);
                }
            }
        }

    }

    /**
     * Handler for parsing videos from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a row per
     * video in the album if the input type is set to {@link #INPUT_MULTIPLE_VIDEOS}.
     */
    private static class VideoHandler extends CallbackHandler {

        /* @formatter:off

            The handler is built to find videos in a Picas web album::

            <feed>

                <entry>
                    <media:group>
                        <media:content/>
                        <media:content/>
                        ...
                    </media:group>
                </entry>
                ...

            </feed>

                We detect this using the location in the XML stream. The feed gives us a couple
                of locations that matches this:

                    /feed/entry01/media:group/media:content01
                    /feed/entry01/media:group/media:content02
                    /feed/entry01/media:group/media:content03
                    ...

                    /feed/entry02/media:group/media:content01
                    /feed/entry02/media:group/media:content02
                    /feed/entry02/media:group/media:content03
                    ...

                    /feed/entry03/media:group/media:content01
                    /feed/entry03/media:group/media:content02
                    /feed/entry03/media:group/media:content03
                    ...

                We will get a media:content entry for every variant of the video, NOT just the
                video entries. We will use the following to detect a video entry:

                    medium == VIDEO

            ---
                        General Description of the Picasa atom feed (partial)
            ---
                    PATH:                                           TYPE:

                    /feed                                           FEED

                    /feed/entry(*)                                  entry item (one per video in the album)
                    /feed/entry(*)/gphoto:id                        string
                    /feed/entry(*)/title                            string
                    /feed/entry(*)/summary                          string, this is the "caption" of the image
                    /feed/entry(*)/published                        time/date
                    /feed/entry(*)/updated                          time date

                    /feed/entry(*)/gphoto:albumid                   string, id of parent album
                    /feed/entry(*)/gphoto:albumtitle                string, name of parent album

                    /feed/entry(*)/media:group/
                    /feed/entry(*)/media:group/media:content*       string, link to single frame/video or whole video

                    /feed/entry(*)/media:group/media:thumbnail*     string, thumbnail

                    /feed/entry(*)/gphoto:feature/                  gphoto extensions
            ---
         */

        /*
         * Items from the media:content element for a video.
         */
        protected String mVideoContentUrl;
        /**
         * Null until a qualifying video source is chosen; onEndEntry sets them back to null after
         * each entry.
         */
        protected String mVideoWidthAsStr;
        protected String mVideoHeightAsStr;
        protected String mVideoType;

        /*
         * Items from the media:content element for the image of the video entry.
         */
        protected String mImageUrl;
        /**
         * Taken from a media:content with medium "image"; onEndEntry writes them to image_url and
         * briefly to height, width and mime_type.
         */
        protected String mImageWidthAsStr;
        protected String mImageHeightAsStr;
        protected String mImageType;

        /*
         * Flag indicating if we have found a video media:content entry among the items
         * for this video entry. This indicate that we have found a supported video
         * entry.
         */
        protected boolean mVideoEntryFound = false;

        /*
         * Flag indicating if we have found a video media:content entry with the preferred
         * mime-type (mime type is set to video/mpeg4).
         */
        protected boolean mMpeg4VideoEntryFound = false;

        /*
         * Items for the thumbnail for this video entry. Difference between this and
         * mImageUrl above is that the image items originates from the media:content
         * element, while the thumb items originates from the media:thumbnail element.
         */
        protected final StringBuilder mThumbUrl = new StringBuilder();

        /*
         * Items from the entry main element. The items are not part of the media stuff for
         * this entry, see also the thumb stuff above.
         */
        protected final StringBuilder mId = new StringBuilder();
        protected final StringBuilder mTitle = new StringBuilder(); //summary not present, read title
        protected final StringBuilder mCaption = new StringBuilder(); //summary not present, set to ""
        /**
         * These hold the raw RFC 3339 text from published and updated; onEndEntry turns it into
         * milliseconds.
         */
        protected final StringBuilder mCreated = new StringBuilder();
        protected final StringBuilder mUpdated = new StringBuilder();

        /**
         * The size of the largest video frame found so far for the current
         * video entry.
         */
        protected int mLargestVideoArea = 0;

        /**
         * Constructor.
         *
         * @param matrixCursor the cursor to write to.
         */
        public VideoHandler(MatrixCursor matrixCursor) {
            // The handler builds only onEndEntry, startElement and characters; the stack and row
            // writing come from CallbackHandler.
            super(matrixCursor);
        }

        /**
         * Runs when an entry closes, after CallbackHandler.endElement has popped it; an entry with
         * no chosen video leaves mValues empty, so no row is written.
         */
        @Override
        protected void onEndEntry() {
            /*
             * Extract the data from the string builders and add it to the
             * cursor.
             */
            if (mVideoEntryFound) {
                /*
                 * Set the title to the caption if found in parsed data,
                 * otherwise to the title.
                 */
                if (mCaption.length() > 0) {
                    // A non-empty summary is preferred over the title as the row's title.
                    mValues.put("title", mCaption.toString());
                } else {
                    mValues.put("title", mTitle.toString());
                }
                // Stored first as text and then replaced in place by transformToCorrectType, which
                // needs the value already in the map.
                mValues.put("date_created", mCreated.toString());
                mValues.put("date_updated", mUpdated.toString());
                transformToCorrectType("date_created", mValues);
                transformToCorrectType("date_updated", mValues);
                /*
                 * Use the default rotation for all entries.
                 */
                mValues.put("rotation", DEFAULT_ROTATION);
                /*
                 * Use the image URL from the media:content element for the
                 * image_url cursor value. Also set the dimensions to be same
                 * as image.
                 */
                mValues.put("image_url", mImageUrl);
                // The height, width and mime_type set here are replaced a few lines below by the
                // video's values, so the row keeps the video's dimensions and type.
                mValues.put("height", mImageHeightAsStr);
                mValues.put("width", mImageWidthAsStr);
                mValues.put("mime_type", mImageType);
                /*
                 * ... but use the video URL from the media:content element for the
                 * content_url cursor value. Also set the dimensions to be same
                 * as video.
                 */
                mValues.put("content_url", mVideoContentUrl.toString());
                // Same keys as just above, so these video values are the ones that reach the
                // cursor.
                mValues.put("height", mVideoHeightAsStr.toString());
                mValues.put("width", mVideoWidthAsStr.toString());
                mValues.put("mime_type", mVideoType.toString());
                /*
                 * Again, the thumb is different from the media:content url parsed above.
                 * Use appropriate value for cursor.
                 */
                mValues.put("thumb_url", mThumbUrl.toString());
                // The gphoto:id text becomes the row's _id column.
                mValues.put("_id", mId.toString());
            }

            /*
             * Prepare for the next entry.
             */
            mVideoEntryFound = false;
            // Everything is reset whether or not a row was produced, so no source, flag or text
            // carries over to the next entry.
            mMpeg4VideoEntryFound = false;
            mImageUrl = null;
            mImageWidthAsStr = null;
            mImageHeightAsStr = null;
            mImageType = null;
            mVideoContentUrl = null;
            mVideoWidthAsStr = null;
            mVideoHeightAsStr = null;
            mVideoType = null;
            mThumbUrl.setLength(0);
            mId.setLength(0);
            mTitle.setLength(0);
            mCaption.setLength(0);
            mCreated.setLength(0);
            mUpdated.setLength(0);
            // Back at 0 so the next entry's first numeric video source can pass the area test.
            mLargestVideoArea = 0;

            // Must run last: it copies mValues into the cursor and clears the map for the next
            // entry.
            super.onEndEntry();
        }


        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The push in CallbackHandler happens here, before the depth test below.
            super.startElement(uri, localName, qName, attributes);
            // Matches /feed/entry/media:group/<child> at stack size 4; the same children at any
            // other depth are ignored.
            if (mElementPath.size() == FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))
                    && MEDIA_GROUP.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP))) {
                // Read once for both branches; a thumbnail without a url attribute appends the
                // text "null", since StringBuilder.append turns a null String into that text.
                String url = attributes.getValue(URL);
                // The media:content and media:thumbnail tests both look at index 3; the two
                // constants share the value 3.
                if (MEDIA_CONTENT.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT))) {
                    String medium = attributes.getValue(MEDIUM);
                    String widthAsStr = attributes.getValue(WIDTH);
                    String heightAsStr = attributes.getValue(HEIGHT);
                    String type = attributes.getValue(TYPE);

                    // All five attributes must be present for an image source to be kept;
                    // otherwise the element is skipped without error.
                    if (IMAGE.equals(medium)
                            && widthAsStr != null
                            && heightAsStr != null
                            && type != null
                            && url != null) {

                        // The image is kept as the entry's cover picture; it does not by itself
                        // mark the entry as a video.
                        mImageWidthAsStr = widthAsStr;
                        mImageHeightAsStr = heightAsStr;
                        mImageType = type;
                        mImageUrl = url;

                    } else if (VIDEO.equals(medium)
                            && widthAsStr != null
                            && heightAsStr != null
                            && url != null) {
                        // We are concerned with a video: check if it's the largest
                        // video so far, if it is, then we select it and replace
                        // any previously found potential video entries for
                        // this entry.
                        int area = -1;
                        // Integer.parseInt rejects text such as "640px" or "", leaving the area at
                        // -1.
                        try {
                            // For example 1280 by 720 gives 921600, which beats an earlier 640 by
                            // 480 source of 307200.
                            area = Integer.parseInt(widthAsStr)
                                    * Integer.parseInt(heightAsStr);
                        } catch (NumberFormatException e) {
                            /* Non-numeric dimension. Just ignore this and
                             * use an invalid area.
                             */
                        }
                        // type may be null here, because the video branch does not require it;
                        // null simply counts as non-mp4.
                        final boolean isVideoMp4 = VIDEO_MPEG4.equals(type);
                        // A non-mp4 source passes only while no mp4 has been chosen; an mp4 passes
                        // whenever its area is at least the current largest.
                        if ((isVideoMp4 || !mMpeg4VideoEntryFound)
                                && area >= mLargestVideoArea) {

                            /* Picasa returns more than one entry with diffent resolutions
                             * of the video. Also, they return both mp4 and other formats (
                             * like 3gp). This is not filtered out. We only set the video
                             * entry if it's largest so far. This means that we do not have
                             * to use any assumptions about the order at which Picasa list
                             * the different resolutions in. Also, we prefer mp4 video over
                             * other formats. This means that we will ignore any 3gp video
                             * if it is found before mp4 format in this XML stream.
                             */
                            mVideoEntryFound = true;
                            if (isVideoMp4) {
                                /* Only set this boolean is we really found a mp4 video. */
                                mMpeg4VideoEntryFound = true;
                            }
                            // These four values and the area are replaced together, so they always
                            // describe the same chosen source.
                            mVideoContentUrl = url;
                            mVideoWidthAsStr = widthAsStr;
                            mVideoHeightAsStr = heightAsStr;
                            mVideoType = type;
                            // Later candidates are compared against this area.
                            mLargestVideoArea = area;
                        }
                    }
                } else if (MEDIA_THUMBNAIL.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_THUMBNAIL))) {

                    // Appended, so two thumbnails in one group end up joined into one url string.
                    mThumbUrl.append(url);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // The superclass keeps no text, so this call adds nothing beyond the SAX default.
            super.characters(ch, start, length);

            // A chunk may be only part of an element's text; appending below rebuilds the whole
            // value.
            final String value = new String(ch, start, length);
            // Only direct children of an entry, at stack size 3, are read; text at any other
            // depth, such as inside media:group, is ignored.
            if (mElementPath.size() == FEED_ENTRY_SUB_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))) {
                // The branches are exclusive because each compares the same index 2 against a
                // different element name.
                if (GPHOTO_ID.equals(mElementPath.get(FEED_ENTRY_GPHOTO_ID))) {
                    mId.append(value);
                } else if (TITLE.equals(mElementPath.get(FEED_ENTRY_TITLE))) {
                    // Kept as a fallback; onEndEntry uses it only when no summary text was seen.
                    mTitle.append(value);
                } else if (PUBLISHED.equals(mElementPath.get(FEED_ENTRY_PUBLISHED))) {
                    // Becomes date_created after conversion in onEndEntry.
                    mCreated.append(value);
                } else if (UPDATED.equals(mElementPath.get(FEED_ENTRY_UPDATED))) {
                    // Becomes date_updated after conversion in onEndEntry.
                    mUpdated.append(value);
                } else if (SUMMARY.equals(mElementPath.get(FEED_ENTRY_SUMMARY))) {
                    /*
                     * Aggregate the caption string if we get more than one string for
                     * the caption. This should not happen in practice.
                     */
                    mCaption.append(value);
                }
            }
        }

}

    /**
     * Handler for parsing photos from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a row per
     * photo in the album if the input type is set to {@link #INPUT_PHOTOS}.
     */
    private static class PhotoHandler extends CallbackHandler {
        /**
         * Runs as each entry closes; only entries whose last qualifying media:content was an image
         * produce a row, while other entries leave mValues empty and no row is written.
         */
        @Override
        protected void onEndEntry() {
            /* Extract the data from the string builders and add it to the
             * cursor.
             */
            if (mPhotoEntryFound) {
                /* Set the title to the caption if found in parsed data,
                 * otherwise to the title.
                 */
                if (mCaption.length() > 0)
                    mValues.put("title", mCaption.toString());
                else
                    mValues.put("title", mTitle.toString());
                // Raw text is stored first because transformToCorrectType reads and rewrites the
                // value in the map.
                mValues.put("date_created", mCreated.toString());
                mValues.put("date_updated", mUpdated.toString());
                transformToCorrectType("date_created", mValues);
                transformToCorrectType("date_updated", mValues);
                /* Use the default rotation for all entries. */
                mValues.put("rotation", DEFAULT_ROTATION);
                // The image size and type come from the same media:content element as the url.
                mValues.put("image_url", mImageUrl.toString());
                mValues.put("height", mImageHeightAsStr.toString());
                mValues.put("width", mImageWidthAsStr.toString());
                mValues.put("mime_type", mImageType.toString());
                mValues.put("thumb_url", mThumbUrl.toString());
                // The entry's gphoto:id becomes the cursor _id.
                mValues.put("_id", mId.toString());
            }

            /* Prepare for the next entry. */
            mPhotoEntryFound = false;
            // Reset on every entry, photo or not, so the next entry starts empty.
            mImageUrl = null;
            mImageWidthAsStr = null;
            mImageHeightAsStr = null;
            mImageType = null;
            mThumbUrl.setLength(0);
            mId.setLength(0);
            mTitle.setLength(0);
            mCaption.setLength(0);
            mCreated.setLength(0);
            mUpdated.setLength(0);

            // Writes the row and clears mValues; must follow the puts above.
            super.onEndEntry();
        }

        /*
         * @formatter:off
         *
                       General Description of the Picasa atom feed (partial)
            ---------------------------------------------------------------------
                    PATH:                               TYPE:

                    /feed                               FEED

                    /feed/entry(*)                      entry item (one per photo in the album)
                    /feed/entry(*)/gphoto:id            string
                    /feed/entry(*)/title                string
                    /feed/entry(*)/summary              string, this is the "caption" of the image
                    /feed/entry(*)/published            time/date
                    /feed/entry(*)/updated              time date

                    /feed/entry(*)/gphoto:albumid       string, id of parent album
                    /feed/entry(*)/gphoto:albumtitle    string, name of parent album

                    /feed/entry(*)/media:group/
                    /feed/entry(*)/media:group/media:content*
                                                        string, link to single frame/video or whole video
                    /feed/entry(*)/media:group/media:thumbnail*
                                                        string, thumbnail

                    /feed/entry(*)/gphoto:feature/      gphoto extensions
         *
         * @formatter:on
         */

        /* Items from the media:content element */
        private String mImageUrl;
        /**
         * Set only together, from one media:content whose medium is "image" and which has all four
         * attributes.
         */
        private String mImageWidthAsStr;
        private String mImageHeightAsStr;
        private String mImageType;

        /* Flag indicating if we have found a photo media:content entry among the items
         * in this photo entry.
         */
        private boolean mPhotoEntryFound = false;

        /* Items for the thumbnail */
        private final StringBuilder mThumbUrl = new StringBuilder();

        /* Items from the entry main element. */
        private final StringBuilder mId = new StringBuilder();
        private final StringBuilder mTitle = new StringBuilder(); //summary not present, read title
        private final StringBuilder mCaption = new StringBuilder(); //summary not present, set to ""
        /**
         * The RFC 3339 text of published and updated, kept until onEndEntry converts it.
         */
        private final StringBuilder mCreated = new StringBuilder();
        private final StringBuilder mUpdated = new StringBuilder();


        /**
         * Looks only at media:content and media:thumbnail directly inside /feed/entry/media:group.
         */
        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The push in CallbackHandler must come first so the size test below includes the
            // current element.
            super.startElement(uri, localName, qName, attributes);
            // A stack of size 4 means the current element is a direct child of media:group.
            if (mElementPath.size() == FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))
                    && MEDIA_GROUP.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP))) {
                // Shared by both branches below; absent attributes yield null.
                String url = attributes.getValue(URL);
                if (MEDIA_CONTENT.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT))) {
                    String medium = attributes.getValue(MEDIUM);
                    String widthAsStr = attributes.getValue(WIDTH);
                    String heightAsStr = attributes.getValue(HEIGHT);
                    String type = attributes.getValue(TYPE);

                    // The flag is set by each image and cleared by each video, so the order inside
                    // the group decides: an image after a video still marks the entry as a photo,
                    // while a video after an image does not.
                    if (IMAGE.equals(medium)
                            && widthAsStr != null
                            && heightAsStr != null
                            && type != null
                            && url != null) {
                        /* We are concerned with a photo, mark entry as found for this item. */
                        mPhotoEntryFound = true;
                        // A later image in the same group replaces these values, so the last
                        // complete image is written.
                        mImageWidthAsStr = widthAsStr;
                        mImageHeightAsStr = heightAsStr;
                        mImageType = type;
                        mImageUrl = url;
                    } else if (VIDEO.equals(medium)) {
                        /* We are concerned with a video: just make sure that we
                         * finish when this entry is completed.
                         */
                        mPhotoEntryFound = false;
                    }

                } else if (MEDIA_THUMBNAIL.equals(mElementPath.get(FEED_ENTRY_MEDIA_GROUP_MEDIA_CONTENT_THUMBNAIL))) {
                    // Appended, so several thumbnails in one group are concatenated into one
                    // value.
                    mThumbUrl.append(url);
                }
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // Keeps the DefaultHandler2 behaviour before this handler reads the text.
            super.characters(ch, start, length);
            final String value = new String(ch, start, length);
            // Only text of direct children of /feed/entry, at stack size 3, is collected.
            if (mElementPath.size() == FEED_ENTRY_SUB_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))) {
                // Each test reads index 2, so at most one builder takes a given chunk.
                if (GPHOTO_ID.equals(mElementPath.get(FEED_ENTRY_GPHOTO_ID))) {
                    mId.append(value);
                } else if (TITLE.equals(mElementPath.get(FEED_ENTRY_TITLE))) {
                    mTitle.append(value);
                } else if (PUBLISHED.equals(mElementPath.get(FEED_ENTRY_PUBLISHED))) {
                    mCreated.append(value);
                } else if (UPDATED.equals(mElementPath.get(FEED_ENTRY_UPDATED))) {
                    mUpdated.append(value);
                } else if (SUMMARY.equals(mElementPath.get(FEED_ENTRY_SUMMARY))) {
                    /* Aggregate the caption string if we get more than one string for
                     * the caption. This should not happen in practice.
                     */
                    mCaption.append(value);
                }
            }
        }

        /**
         * The cursor is handed to CallbackHandler, which writes one row per photo entry.
         */
        public PhotoHandler(MatrixCursor matrixCursor) {
            super(matrixCursor);
        }
    }

    /**
     * Handler for parsing an album list from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a row per
     * album in the list if the input type is set to {@link #INPUT_ALBUMS}.
     */
    private static class AlbumHandler extends CallbackHandler {

        /*
         * the content for these items are spread on multiple locations in the XML file and we
         * want to add it to the same cursor value, we will keep a StringBuilder for each
         * of them
         */
        private final StringBuilder ownerThumbBuilder = new StringBuilder();
        /**
         * These are never reset, so every album row gets the same owner values, taken from the
         * feed-level elements that precede the entries.
         */
        private final StringBuilder ownerNameBuilder = new StringBuilder();


        /**
         * The cursor must declare only columns this handler fills: _id, title, nbr_photos,
         * date_created, date_updated, owner_thumb and owner_name.
         */
        public AlbumHandler(MatrixCursor matrixCursor) {
            super(matrixCursor);
        }

        /**
         * Reads two levels: feed-level owner details at stack size 2 and album fields at size 3.
         */
        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            super.characters(ch, start, length);
            final String value = new String(ch, start, length);

            // Read once because the branches below test it against two sizes.
            final int numberOfElementsInCurrentPath = mElementPath.size();
            // A size of 2 with feed at index 0 means a direct child of the root, where the owner
            // thumbnail and nickname appear.
            if (numberOfElementsInCurrentPath == FEED_ROOT_SUB_DATA_DEPTH) {
                if (FEED.equals(mElementPath.get(FEED_ROOT))) {
                    // Both names sit at index 1, so the two tests are exclusive.
                    if (GPHOTO_THUMBNAIL.equals(mElementPath.get(FEED_GPHOTO_THUMBNAIL))) {
                        ownerThumbBuilder.append(value);
                    } else if (GPHOTO_NICKNAME.equals(mElementPath.get(FEED_GPHOTO_NICKNAME))) {
                        ownerNameBuilder.append(value);
                    }
                }
            } else if (numberOfElementsInCurrentPath == FEED_ENTRY_SUB_DATA_DEPTH) {
                // Album fields go straight into mValues; putOrAppendValue joins split text chunks.
                if (FEED.equals(mElementPath.get(FEED_ROOT))
                        && ENTRY.equals(mElementPath.get(FEED_ENTRY))) {
                    if (GPHOTO_ID.equals(mElementPath.get(FEED_ENTRY_GPHOTO_ID))) {
                        // gphoto:id becomes the album _id.
                        putOrAppendValue("_id", value);
                    } else if (TITLE.equals(mElementPath.get(FEED_ENTRY_TITLE))) {
                        // Only the entry's title child is read; media:title inside media:group
                        // lies deeper and is ignored.
                        putOrAppendValue("title", value);
                    } else if (GPHOTO_NBR_PHOTOS.equals(mElementPath.get(FEED_ENTRY_GPHOTO_NBR_PHOTOS))) {
                        // Kept as text; no number conversion is done.
                        putOrAppendValue("nbr_photos", value);
                    } else if (PUBLISHED.equals(mElementPath.get(FEED_ENTRY_PUBLISHED))) {
                        // Converted to milliseconds in onEndEntry.
                        putOrAppendValue("date_created", value);
                    } else if (UPDATED.equals(mElementPath.get(FEED_ENTRY_UPDATED))) {
                        putOrAppendValue("date_updated", value);
                    }
                }
            }
        }

        /**
         * The owner columns are always added here, so every closed entry leaves mValues non-empty
         * and the base class always tries to write a row.
         */
        @Override
        protected void onEndEntry() {
            // Both conversions happen before the row is built; an album missing either date keeps
            // no such key and then fails the column check.
            transformToCorrectType("date_created", mValues);
            transformToCorrectType("date_updated", mValues);
            /*
             * Add the data aggregated in different locations.
             */
            mValues.put("owner_thumb", ownerThumbBuilder.toString());
            // An empty builder gives an empty string, which still satisfies the column check.
            mValues.put("owner_name", ownerNameBuilder.toString());
            // Writes the row, then clears mValues; the owner builders stay filled for the next
            // album.
            super.onEndEntry();
        }


        /* @formatter:on
         * The structure of an atom feed XML looks as follow (data that are
         * important to use are partly commented):
         *
         <?xml version='1.0' encoding='UTF-8'?>
         <feed>

            <gphoto:thumbnail>url to owner profile image</gphoto:thumbnail> <- this is the
                                                                                url for the
                                                                                album owner
                                                                                profile
                                                                                image
            <gphoto:nickname><nick name></gphoto:nickname> <- this is the album owner nick name


                <entry>
                    <gphoto:id>5613284396921562801</gphoto:id>
                    <title>backyard</title>
                    <summary>photos from the backyard</summary>
                    <gphoto:numphotos>6</gphoto:numphotos> <- this states the number of photos in the album
                    <published>2009-07-01T10:36:28.000Z</published> <- this is the creation date for the entry
                    <updated>2009-12-11T19:17:54.000Z</updated> <- this is when the entry was last updated,
                                                                    is changed when file entry appears or
                                                                    is removed, for example
                    <content src='url to album photos feed' type='application/atom+xml' />
                    <media:group>
                        <media:title type='plain'>backyard</media:title>
                        <media:description type='plain'>photos from the backyard</media:description>
                            <media:content url='middle frame of video' height='..' width='..' medium='video' type='video/mpeg4' gphoto:videostatus="final"/> <- the middle frame of video (if not set, first frame is used)
                            <media:content url='1st frame of video' height='..' width='..' medium='video' type='video/mpeg4' gphoto:videostatus="final"/> <- the first frame of video (needed if middle frame not present)
                            <media:content url='url to image' height='..' width='..' medium='image' type='image/jpeg' gphoto:videostatus="final"/> <- the image url

                            <media:thumbnail url="url to thumb for album" height='..' width='..' time='..' /> <- the thumbnail
                            <media:credit role='author'>Picasa camera</media:credit>
                            <media:keywords>video</media:keywords>
                    </media:group>

                    <gphoto:name>backyard</gphoto:name> <- this is the name for the album
                </entry>

                ...

         </feed>

          @formatter:off
         */

    }

    /**
     * Handler for parsing a comment ID from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a single row
     * for the comment if the input type is set to {@link #INPUT_COMMENT_ID}.
     */
    private static class CommentIdHandler extends CallbackHandler {

        /**
         * Meant for a single entry document; it fills only the _id column.
         */
        public CommentIdHandler(MatrixCursor matrixCursor) {
            super(matrixCursor);
        }

        /**
         * Reads text only; attributes play no part.
         */
        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            super.characters(ch, start, length);
            final String value = new String(ch, start, length);
            // Matches [entry, gphoto:id] at stack size 2 only, so a gphoto:id nested anywhere
            // deeper is ignored.
            if (mElementPath.size() == ENTRY_SUB_DATA_DEPTH
                    && ENTRY.equals(mElementPath.get(ENTRY_ROOT))
                    && GPHOTO_ID.equals(mElementPath.get(ENTRY_GPHOTO_ID))) {
                // Each gphoto:id chunk is appended, so split text and repeated gphoto:id elements
                // are joined into one value.
                putOrAppendValue("_id", value);
            }
        }

    }

    /**
     * Handler for parsing comments from a Picasa web album.
     * {@link #parseItemsAndWriteToCursor(BufferedReader, MatrixCursor, int)} returns a row per
     * comment if the input type is set to {@link #INPUT_COMMENTS}.
     */
    private static class CommentHandler extends CallbackHandler {
        // is set on the content element of an entry and then used in end entry
        // to assess whether the text in the comment body shall converted to
        // another representation
        private String mType;

        /**
         * The row carries _id, message, date_created, owner_thumb and owner_name, so the cursor's
         * columns must come from that set.
         */
        public CommentHandler(MatrixCursor matrixCursor) {
            super(matrixCursor);
        }

        /**
         * Records the type attribute of /feed/entry/content so onEndEntry can choose how to treat
         * the message text.
         */
        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // A size of 3 means the content element is a direct child of the entry.
            if (mElementPath.size() == FEED_ENTRY_SUB_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))
                    && CONTENT.equals(mElementPath.get(FEED_ENTRY_CONTENT))) {
                // Null when the attribute is absent, which leaves the message as plain text.
                mType = attributes.getValue(TYPE);
            }
        }

        /**
         * Fields are read at two depths: author details at size 4 and entry fields at size 3 or
         * more.
         */
        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            super.characters(ch, start, length);
            final String value = new String(ch, start, length);
            // Read once because the size is tested both as a lower bound and as an exact value
            // below.
            int numberOfElementsInCurrentPath = mElementPath.size();
            // The lower bound of 3 keeps index 2 in range for the checks that follow.
            if (numberOfElementsInCurrentPath >= FEED_ENTRY_SUB_DATA_DEPTH
                    && FEED.equals(mElementPath.get(FEED_ROOT))
                    && ENTRY.equals(mElementPath.get(FEED_ENTRY))) {
                // [feed, entry, author, name] has size 4 with author at index 2.
                if (numberOfElementsInCurrentPath == FEED_ENTRY_AUTHOR_SUB_DATA_DEPTH
                        && AUTHOR.equals(mElementPath.get(FEED_ENTRY_AUTHOR))) {
                    // Index 3 is the author child, so gphoto:thumbnail and name are exclusive.
                    if (GPHOTO_THUMBNAIL.equals(mElementPath.get(FEED_ENTRY_AUTHOR_GPHOTO_THUMBNAIL))) {
                        putOrAppendValue("owner_thumb", value);
                    } else if (NAME.equals(mElementPath.get(FEED_ENTRY_AUTHOR_NAME))) {
                        putOrAppendValue("owner_name", value);
                    }
                } else if (GPHOTO_ID.equals(mElementPath.get(FEED_ENTRY_GPHOTO_ID))) {
                    // Reached for any stack of size 3 or more whose index 2 is gphoto:id; nothing
                    // here checks that the size is exactly 3.
                    putOrAppendValue("_id", value);
                } else if (CONTENT.equals(mElementPath.get(FEED_ENTRY_CONTENT))) {
                    // Text in content is appended chunk by chunk, so a message split by the parser
                    // comes out whole.
                    putOrAppendValue("message", value);
                } else if (PUBLISHED.equals(mElementPath.get(FEED_ENTRY_PUBLISHED))) {
                    // Only published is read; comments get no date_updated column.
                    putOrAppendValue("date_created", value);
                }
            }
        }

        /**
         * Runs once per entry, before CallbackHandler writes the row, so the message can be
         * rewritten first.
         */
        @Override
        protected void onEndEntry() {
            // Comments carry only a created date, so only that key is converted.
            transformToCorrectType("date_created", mValues);
            // equalsIgnoreCase accepts "html" and "HTML"; for any other type, or none, the message
            // stays as received.
            if (mValues.containsKey("message") && (mType != null) && mType.equalsIgnoreCase("html")) {
                String htmlComment = mValues.get("message");
                // An empty message is left as is.
                if(!htmlComment.isEmpty()){
                    // Html.fromHtml parses markup and entities, and toString drops the styling, so
                    // "<b>hi</b> &amp; you" becomes "hi & you".
                    String humanReadableComment = Html.fromHtml(htmlComment).toString();
                    mValues.put("message", humanReadableComment);
                }
            }
            // Cleared so an entry without a content type does not inherit the previous entry's
            // type.
            mType = null;
            // Writes the row and clears mValues.
            super.onEndEntry();
        }
    }

    /**
     * Base handler keeping track of the current element path and writing one cursor row
     * per parsed entry.
     */
    private abstract static class CallbackHandler extends DefaultHandler2 {
        /* The qualified names of the currently open elements, root first. */
        protected Stack<String> mElementPath = new Stack<>();
        /* Column values collected for the current entry. */
        protected final Map<String, String> mValues = new HashMap<>();
        /**
         * The cursor whose column names define which keys every row needs; rows are appended to it
         * directly.
         */
        private final MatrixCursor mMatrixCursor;

        /**
         * The cursor is stored, not copied, so the caller sees rows as they are added.
         */
        public CallbackHandler(MatrixCursor matrixCursor) {
            mMatrixCursor = matrixCursor;
        }

        /**
         * Every subclass calls this first, so mElementPath already includes the current element
         * when their checks run.
         */
        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // The DefaultHandler2 implementation does nothing with the event.
            super.startElement(uri, localName, qName, attributes);
            // qName keeps the prefix, so paths hold names such as "media:group" that the constants
            // match exactly.
            mElementPath.push(qName);
            // Any element named entry, at any depth, starts a new entry.
            if (ENTRY.equals(qName)) {
                onStartEntry();
            }
        }

        /**
         * Subclasses do not override this, so every pop and entry end goes through here.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Popped before onEndEntry runs, so the stack no longer holds the entry while the row
            // is built.
            mElementPath.pop();
            // Any closing entry element, at any depth, triggers row writing.
            if (ENTRY.equals(qName)) {
                onEndEntry();
            }
        }

        /**
         * Called at each entry start; no handler shown overrides it, so per-entry resets happen at
         * the end of each entry instead.
         */
        protected void onStartEntry() {
        }

        /**
         * Adds the collected values as a row to the cursor. Every cursor column must have
         * a value.
         *
         * @throws ParseException if a column value is missing.
         */
        protected void onEndEntry() {
            // An empty map means nothing was collected, so no row is written and no exception is
            // thrown.
            if (!mValues.isEmpty()) {
                List<Object> columnValues = new ArrayList<>();
                // Values are placed in the cursor's column order; keys in mValues with no matching
                // column are ignored.
                for (String columnName : mMatrixCursor.getColumnNames()) {
                    // Any missing column stops the whole parse, and rows already written stay in
                    // the cursor.
                    if (!mValues.containsKey(columnName)) {
                        Log.e("PicasaPlugin", "Failed to find column: " + columnName);
                        // ParseException is unchecked, so it leaves the SAX callback without being
                        // declared; the IOException and SAXException clauses in
                        // parseItemsAndWriteToCursor do not catch it.
                        throw new ParseException(ParseException.UNEXPECTED_CONTENT);
                    }
                    columnValues.add(mValues.get(columnName));
                }
                // The list order matches getColumnNames, which MatrixCursor.addRow requires.
                mMatrixCursor.addRow(columnValues);
                // Cleared only after a row is written, so the next entry starts empty.
                mValues.clear();
            }
        }

        /*
         * Element text may arrive in several chunks, so append to any value already
         * stored for the column.
         */
        protected void putOrAppendValue(String column, String value) {
            // Called once per characters chunk, so the same column may be hit several times for
            // one element.
            final String valueToPut;
            if (mValues.containsKey(column)) {
                // Joins the new chunk to the stored text; "backy" then "ard" yields "backyard".
                valueToPut = mValues.get(column).concat(value);
            } else {
                valueToPut = value;
            }
            // A later element feeding the same column, such as a second title, is joined onto the
            // earlier text rather than replacing it.
            mValues.put(column, valueToPut);
        }
    }
}
