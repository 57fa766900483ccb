/*
 * Keeps a static SQLite store of three tables: full video details, search-result videos and named
 * text values. init must run before any other method, since every query goes through the static
 * database handle it fills from the shared DatabaseHelper. Writers build ContentValues and pass
 * most string fields through escapeSql first. Readers take cursor columns by position, which
 * matches the column order in DatabaseHelper.onCreate. saveSearchResults fills world_videos_info
 * page by page and clears it, along with two stored values, on page 0.
 */
package com.renmenia.followchannel.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.SpannableStringBuilder;

import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.VideoDetails;
import com.renmenia.followchannel.preferences.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideoDatabase {

    private static final String videos_info = "videos_info";
    private static final String world_videos_info = "world_videos_info";
    private static final String commons_vars = "commons_vars";
    /**
     * onUpgrade drops every table listed here, so any new table must be added to this array.
     */
    private static final String[] TABLES = {videos_info, world_videos_info, commons_vars};
    private static DatabaseHelper helper = null;
    private static SQLiteDatabase database;

    /**
     * The helper is created once, but every call fetches the database handle again.
     */
    public static void init(final Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        database = getDatabase();
    }

    /**
     * videoid has no unique constraint, so inserting the same video twice stores two rows.
     */
    public static synchronized void insertVideo(VideoDetails video) {
        database.insert(videos_info, null, toVideoValues(video));
    }

    private static void insertWorldVideo(ContentValues values) {
        database.insert(world_videos_info, null, values);
    }

    /**
     * The id is escaped exactly as toVideoValues stores it, so "a'b" is searched as "a''b" and
     * still matches its row.
     */
    public static void updateVideo(VideoDetails video) {
        String searchCondition = "videoid = ?";
        String videoId  = escapeSql( video.getVideoId());

        database.update(videos_info, toVideoValues(video), searchCondition, new String[]{videoId});
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles each inner quote; the substring
     * drops the outer pair. "it's" becomes "it''s", and null becomes "".
     */
    private static String escapeSql(String str) {
        String returnVal = "";
        if (str != null) {
            returnVal = DatabaseUtils.sqlEscapeString(str);
            returnVal = returnVal.substring(1, returnVal.length()-1);
        }
        return returnVal;
    }


    public static void deleteVideos() {
        database.execSQL("DELETE FROM " + videos_info);
    }

    public static void deleteWorldVideos() {
        database.execSQL("DELETE FROM " + VideoDatabase.world_videos_info);

    }

    /**
     * name_var is a primary key with ON CONFLICT REPLACE, so saving an existing name replaces its
     * value.
     */
    public static void saveCommonVar(String name, String content) {
        database.insert(commons_vars, null, toCommonValues(name, content));
    }

    public static void deleteCommonVar(String name) {
        database.delete(commons_vars, "name_var=?", new String[]{name});
    }

    public static long countVideos() {
        return DatabaseUtils.queryNumEntries( database, videos_info );
    }

    /**
     * Page 0 starts a new result set: old rows, both stored values and cached files are removed
     * before the new page's rows are inserted. Later pages only append. The method returns true in
     * every case.
     */
    public static boolean saveSearchResults(SearchListResponse searchResponse, int page, ViewImage viewImage)
    {
        List<SearchResult> searchResultList = searchResponse.getItems();
        if (page == 0)
        {
            // A null savedList stays null; only a non-empty list is replaced by an empty one.
            if ((ViewImage.savedList != null)&&(!ViewImage.savedList.isEmpty()))
                ViewImage.savedList = new ArrayList<>();
            

            VideoDatabase.deleteWorldVideos();
            VideoDatabase.deleteCommonVar("TAG_WorldLiveChannels");
            VideoDatabase.deleteCommonVar("TOKEN_WorldLiveChannels");
            viewImage.clearCacheByName("removeFromCacheAllFiles");
        }

        for (SearchResult singleVideo : searchResultList)
        {
            ContentValues vals = new ContentValues();
            // Results without thumbnails are skipped, so the stored row count can be smaller than
            // the page size.
            if (singleVideo.getSnippet().getThumbnails() == null)
                continue;

            // The title is stored unescaped; the other fields pass through escapeSql.
            vals.put("title", singleVideo.getSnippet().getTitle());
            vals.put("thumbnaillow", escapeSql(singleVideo.getSnippet().getThumbnails().getMedium().getUrl()));
            vals.put("publishedat", escapeSql(singleVideo.getSnippet().getPublishedAt().toString()));
            vals.put("videoid", escapeSql(singleVideo.getId().getVideoId()));
            vals.put("channelid", escapeSql(singleVideo.getSnippet().getChannelId()));
            VideoDatabase.insertWorldVideo(vals);
        }
        return true;
    }

    public static List<VideoDetails> getAllVideos(Context context) {
        List<VideoDetails> list = new ArrayList<>();
        // datetime() makes the sort follow time rather than raw text. Values it cannot parse
        // become NULL, which SQLite places last in DESC order.
        String selectQuery = "SELECT  * FROM " + videos_info + " ORDER BY datetime(publishedat) DESC";

        Cursor cursor = database.rawQuery(selectQuery, null);

        // Index 0 is _id; indices 1 to 15 follow the column order of the CREATE TABLE for
        // videos_info.
        if (cursor.moveToFirst()) {
            do {
                VideoDetails video = new VideoDetails();
                video.setTitle(cursor.getString(1));
                video.setPublishedAt(cursor.getString(2));
                video.setDescription(cursor.getString(3));
                video.setThumbnailLowUrl(cursor.getString(4));
                video.setThumbnailUrl(cursor.getString(5));
                video.setThumbnailBigUrl(cursor.getString(6));
                video.setThumbnailMaxresUrl(cursor.getString(7));
                video.setVideoId(cursor.getString(8));
                video.setViewCount(cursor.getString(9));
                video.setLikeCount(cursor.getString(10));
                video.setDislikeCount(cursor.getString(11));
                video.setCommentCount(cursor.getString(12));
                video.setDuration(cursor.getString(13));
                video.setDefinition(cursor.getString(14));
                video.setEtag(cursor.getString(15));

                // The time-ago text, the stats spannable and the formatted duration are derived
                // from the raw publishedat, count and duration columns of the same row.
                video.setTimeAgo(ChannelViewHelper.getTimeAgo(context, cursor.getString(2)));
                SpannableStringBuilder statsSpannable = ChannelViewHelper.buildStatsSpannable(context, cursor.getString(2), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12));
                video.setStyledText(statsSpannable);
                String formatted = ChannelViewHelper.formatIsoDuration(cursor.getString(13));
                video.setFormattedDuration(formatted);

                
                list.add(video);
            } while (cursor.moveToNext());

        }
        cursor.close();

        return list;

    }

    public static VideoDetails getVideo(Context context, String videoId) {

        // The projection is a single comma-joined string. SQLite receives it as the full select
        // list, so the column indices match getAllVideos.
        Cursor cursor = database.query(videos_info,
                new String[]{"_id,title,publishedat, description,thumbnaillow, thumbnailurl,thumbnailbigurl,thumbnailmaxresurl,videoid,viewcount,likecount,dislikecount,commentcount,duration,definition,etag"}, "videoid=?",
                new String[]{videoId}, null, null, null, null);

        VideoDetails video = new VideoDetails();


        // Only the first matching row is read if a videoid occurs more than once. An id with no
        // stored row gives an empty VideoDetails.
        if (cursor.moveToFirst()) {
            video.setTitle(cursor.getString(1));
            video.setPublishedAt(cursor.getString(2));
            video.setDescription(cursor.getString(3));
            video.setThumbnailLowUrl(cursor.getString(4));
            video.setThumbnailUrl(cursor.getString(5));
            video.setThumbnailBigUrl(cursor.getString(6));
            video.setThumbnailMaxresUrl(cursor.getString(7));
            video.setVideoId(cursor.getString(8));
            video.setViewCount(cursor.getString(9));
            video.setLikeCount(cursor.getString(10));
            video.setDislikeCount(cursor.getString(11));
            video.setCommentCount(cursor.getString(12));
            video.setDuration(cursor.getString(13));
            video.setDefinition(cursor.getString(14));
            video.setEtag(cursor.getString(15));

            video.setTimeAgo(ChannelViewHelper.getTimeAgo(context, cursor.getString(2)));
            SpannableStringBuilder statsSpannable = ChannelViewHelper.buildStatsSpannable(context, cursor.getString(2), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12));
            video.setStyledText(statsSpannable);
            String formatted = ChannelViewHelper.formatIsoDuration(cursor.getString(13));
            video.setFormattedDuration(formatted);
        }
        cursor.close();

        return video;
    }

    /**
     * thumbnaillow is read into setThumbnailUrl.
     */
    public static List<VideoItem> getWorldVideos() {
        List<VideoItem> list = new ArrayList<>();
        // Columns are 1 title, 2 publishedat, 3 thumbnaillow, 4 videoid, 5 channelid, read in the
        // liveList mapping.
        String selectQuery = "SELECT  * FROM "+ world_videos_info;

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                VideoItem video = new VideoItem();                

                video.setTitle(cursor.getString(1));
                video.setPublishedAt(cursor.getString(2));
                video.setThumbnailUrl(cursor.getString(3));
                video.setVideoId(cursor.getString(4));
                video.setChannelId(cursor.getString(5));

                list.add(video);
            } while (cursor.moveToNext());

        }
        cursor.close();

        return list;

    }

    /**
     * Returns null when no row has this name.
     */
    public static String getCommonVar(String name) {
        Cursor cursor = database.query(commons_vars,
                new String[]{"name_var,content_var"}, "name_var=?",
                new String[]{name}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String content = cursor.getString(1);
            cursor.close();
            return content;
        }
        cursor.close();

        return null;
    }

    /**
     * Expects videos_info to hold at least one row, since the cursor is read at its first row.
     */
    public static String getOldestPublishedAt() {
        String selectQuery = "SELECT  * FROM " + videos_info + " ORDER BY datetime(publishedat) ASC LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        String publishedAt = cursor.getString(2);
        cursor.close();
        return publishedAt;
    }

    /**
     * Same as getOldestPublishedAt with the order reversed, so it needs at least one stored row
     * too.
     */
    public static String getNewestPublishedAt() {
        String selectQuery = "SELECT  * FROM " + videos_info + " ORDER BY datetime(publishedat) DESC LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        String publishedAt = cursor.getString(2);
        cursor.close();

        return publishedAt;
    }


    private static ContentValues toCommonValues(String name, String content) {
        ContentValues values = new ContentValues();
        values.put("name_var", name);
        values.put("content_var", content);
        return values;
    }
    /**
     * Title and description are stored as given; every other field goes through escapeSql, so null
     * fields are stored as "".
     */
    private static ContentValues toVideoValues(VideoDetails video) {

        String title = video.getTitle();
        String publishedAt = escapeSql( video.getPublishedAt());
        String description = video.getDescription();
        String thumbnailLow = escapeSql( video.getThumbnailLowUrl());
        String thumbnailUrl = escapeSql( video.getThumbnailUrl());
        String thumbnailBigUrl = escapeSql( video.getThumbnailBigUrl());
        String thumbnailMaxresUrl = escapeSql( video.getThumbnailMaxresUrl());
        String videoId = escapeSql( video.getVideoId());
        String viewCount = escapeSql( video.getViewCount());
        String likeCount = escapeSql( video.getLikeCount());
        String dislikeCount = escapeSql( video.getDislikeCount());
        String commentCount = escapeSql( video.getCommentCount());
        String duration = escapeSql( video.getDuration());
        String definition = escapeSql( video.getDefinition());
        String etag = escapeSql( video.getEtag());

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("publishedat", publishedAt);
        values.put("description", description);
        values.put("thumbnaillow", thumbnailLow);
        values.put("thumbnailurl", thumbnailUrl);
        values.put("thumbnailbigurl", thumbnailBigUrl);
        values.put("thumbnailmaxresurl", thumbnailMaxresUrl);
        values.put("videoid", videoId);
        values.put("viewcount", viewCount);
        values.put("likecount", likeCount);
        values.put("dislikecount", dislikeCount);
        values.put("commentcount", commentCount);
        values.put("duration", duration);
        values.put("definition", definition);
        values.put("etag", etag);
        return values;
    }

    /**
     * getWritableDatabase opens the file and runs onCreate or onUpgrade when needed.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The helper is closed before the separate handle; init has to run again before any further
     * use.
     */
    public static void close() {
        helper.close();
        if (database != null)
            database.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            // Version 4: opening a file with an older version runs onUpgrade.
            super(context, "Ddg_idenific", null, 4);
        }

        @Override public void onCreate(final SQLiteDatabase db) {

            // An exception from any statement is caught and discarded, so tables created before
            // the failing statement remain.
            try{
                db.execSQL("create table if not exists " + videos_info + "( _id integer primary key " + "autoincrement, " + "title text, " + "publishedat text, " + "description text, " + "thumbnaillow text, " + "thumbnailurl text, " + "thumbnailbigurl text, " + "thumbnailmaxresurl text, " + "videoid text, " + "viewcount text, " + "likecount text, " + "dislikecount text, " + "commentcount text, " + "duration text, " + "definition text, " + "etag text);");

                db.execSQL("create table if not exists " + world_videos_info + "( _id integer primary key " + "autoincrement, " + "title text, " + "publishedat text, " + "thumbnaillow text, " + "videoid text, " + "channelid text);");
                // content_var has no declared type, so SQLite stores each value with the type it
                // was given.
                db.execSQL("create table if not exists " + commons_vars + "(  name_var text primary key on conflict replace, " + "content_var" + ");");

            }
            catch (Exception e)
            {

            }

        }

        /**
         * An upgrade drops every table and its data, then recreates empty tables.
         */
        @Override public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            for (String element : VideoDatabase.TABLES)
                db.execSQL("DROP TABLE IF EXISTS " + element);

            onCreate(db);
        }
    }
}
