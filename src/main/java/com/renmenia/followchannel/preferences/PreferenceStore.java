/*
 * Copies the app's shared state between static ViewImage fields and one private SharedPreferences
 * file named "youtubeexamplePrefs". loadAll reads the stored keys into ViewImage with a default
 * for each missing key, saveAll writes most of those fields back in one batch, and clearAll blanks
 * only the in-memory fields. The crash, exit-error and last-status flags have their own small save
 * and get methods. Because both directions go through ViewImage statics, every instance reads and
 * writes the same state.
 */
package com.renmenia.followchannel.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.renmenia.followchannel.ViewImage;

import java.util.Calendar;

public class PreferenceStore {

    private Context context;
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.context = context;
        // Every PreferenceStore opens this same file, so edits made through one are seen by the
        // others.
        prefs = context.getSharedPreferences("youtubeexamplePrefs", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys give "" for most strings, 0 for numbers and false for booleans, so a first run
     * starts blank rather than null; the etags, subscriptionId and todayIs default to null
     * instead.
     */
    public void loadAll() {
        // -STRINGS-
        ViewImage.channelTitle = prefs.getString("channelTitle", "");
        ViewImage.channelDescription = prefs.getString("description", "");

        ViewImage.channelPublishedAt = prefs.getString("publishedAt", "");

        ViewImage.viewCountText = prefs.getString("channelViews", "");
        ViewImage.commentCountText = prefs.getString("channelcomments", "");
        ViewImage.videoCountText = prefs.getString("channelvideocount", "");

        ViewImage.channelThumbnail = prefs.getString("thumbnail_default", "");
        ViewImage.channelThumbnailMedium = prefs.getString("channel_thumbnail_medium", "");
        ViewImage.channelThumbnailHigh = prefs.getString("thumbnail_high", "");

        ViewImage.totalVideos = prefs.getInt("total_videos", 0);

        ViewImage.updated = prefs.getString("updated", "");
        ViewImage.iconFileSd = prefs.getString("icon_file_sd", "");

        // The backup strings, the per-video counts and video_id are read here but not written by
        // saveAll, so they come back as whatever was last stored under these keys, or "".
        ViewImage.agoBackup = prefs.getString("ago_backup", "");
        ViewImage.titlesBackup = prefs.getString("titles_backup", "");

        ViewImage.videoViewCount = prefs.getString("video_view_count", "");
        ViewImage.videoLikeCount = prefs.getString("video_like_count", "");
        ViewImage.videoDislikeCount = prefs.getString("video_dislike_count", "");
        ViewImage.videoFavoriteCount = prefs.getString("video_favorite_count", "");
        ViewImage.videoCommentCount = prefs.getString("video_comment_count", "");
        ViewImage.subscriberCountText = prefs.getString("channel_subscribes", "");
        ViewImage.videoId = prefs.getString("video_id", "");

        ViewImage.bannerTvLowUrl = prefs.getString("bannertvlowimageurl", "");
        ViewImage.bannerTvMediumUrl = prefs.getString("bannertvmediumimageurl", "");
        ViewImage.bannerTvHighUrl = prefs.getString("bannertvhighimageurl", "");
        ViewImage.bannerTvUrl = prefs.getString("bannertvimageurl", "");

        ViewImage.videoLastDate = prefs.getString("video_last_date", "");
        ViewImage.trailerVideoId = prefs.getString("unsubscribed_trailer", "");
        ViewImage.accountName = prefs.getString("USER_account_name", "");
        ViewImage.accountImageUrl = prefs.getString("USER_account_image_url", "");
        ViewImage.userGooglePlusId = prefs.getString("USER_GooglePlusId", "");
        ViewImage.userAccountNextUpdate = prefs.getLong("USER_account_Next_Update", 0);

        // -BOOLEAN-
        ViewImage.allVideosDownloaded = prefs.getBoolean("AllVideosDownloaded", false);

        // -ETAGS-

        ViewImage.channelId = prefs.getString("CHANNEL_ID", ViewImage.channelId);
        // Read after channelId so that a missing upload list falls back to the id just loaded.
        ViewImage.uploadsPlaylistId = prefs.getString("LIST_UPLOAD", ViewImage.channelId);

        // Etags default to null rather than "", so an absent etag reads as none.
        ViewImage.channelEtag = prefs.getString("CHANNEL_INFO_ETAG", null);
        ViewImage.accountEtag = prefs.getString("USER_ACCOUNT_DATA_ETAG", null);

        ViewImage.subscriptionEtag = prefs.getString("USER_CHECK_SUBSCRIPTION_ETAG", null);
        ViewImage.subscriptionId = prefs.getString("USER_SUBSCRIPTION_TO_CHANNEL", null);

        // -SETTINGS-
        ViewImage.channelCountry = prefs.getString("ICON_COUNTRY_FLAG", "");

        // -DOWNLOADERS-
        ViewImage.setDailyCount(prefs.getInt("VideosDownloadToday", 0));
        ViewImage.todayIs = prefs.getString("TodayIs", null);

        // Falls back to "Void" when no status is stored under this key.
        ViewImage.lastStatusControl = prefs.getString("LAST_SATUS_CONTROL", "Void");

    }

    public void saveLastStatus(String status) {
        SharedPreferences.Editor editor = prefs.edit();
        // -STRING-
        editor.putString("LAST_SATUS_CONTROL", status);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later get sees the value immediately.
        editor.apply();
    }

    public void saveCrashFlag(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        // -BOOL-
        editor.putBoolean("App_CRASH", flag);
        editor.apply();
    }

    public void saveErrorOnExit(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        // -BOOL-
        editor.putBoolean("erroronexit", flag);

        editor.apply();
    }

    public boolean getCrashFlag() {
        // Reads false when the flag has not been stored.
        return prefs.getBoolean("App_CRASH", false);
    }

    public boolean getErrorOnExit() {
        return prefs.getBoolean("erroronexit", false);
    }

    /**
     * All fields go into one editor and one apply, so they reach the file together.
     */
    public void saveAll() {
        SharedPreferences.Editor editor = prefs.edit();
        // -STRINGS-
        editor.putString("channelTitle", ViewImage.channelTitle);

        editor.putString("channelViews", ViewImage.viewCountText);
        editor.putString("channelcomments", ViewImage.commentCountText);
        editor.putString("channelvideocount", ViewImage.videoCountText);

        editor.putString("description", ViewImage.channelDescription);
        editor.putString("publishedAt", ViewImage.channelPublishedAt);
        editor.putString("thumbnail_default", ViewImage.channelThumbnail);
        editor.putString("channel_thumbnail_medium", ViewImage.channelThumbnailMedium);
        editor.putString("thumbnail_high", ViewImage.channelThumbnailHigh);

        editor.putString("bannertvlowimageurl", ViewImage.bannerTvLowUrl);
        editor.putString("bannertvmediumimageurl", ViewImage.bannerTvMediumUrl);
        editor.putString("bannertvhighimageurl", ViewImage.bannerTvHighUrl);
        editor.putString("bannertvimageurl", ViewImage.bannerTvUrl);

        editor.putString("updated", ViewImage.updated);

        // Key types must match loadAll's getters: total_videos as an int and the next-update time
        // as a long.
        editor.putInt("total_videos", ViewImage.totalVideos);

        editor.putString("icon_file_sd", ViewImage.iconFileSd);

        editor.putString("channel_subscribes", ViewImage.subscriberCountText);

        editor.putString("USER_account_name", ViewImage.accountName);
        editor.putString("USER_account_image_url", ViewImage.accountImageUrl);
        editor.putString("USER_GooglePlusId", ViewImage.userGooglePlusId);

        editor.putString("video_last_date", ViewImage.videoLastDate);

        // -BOOLEAN-
        editor.putBoolean("AllVideosDownloaded", ViewImage.allVideosDownloaded);

        editor.putLong("USER_account_Next_Update", ViewImage.userAccountNextUpdate);

        // -ETAGS-
        editor.putString("CHANNEL_ID", ViewImage.channelId);
        editor.putString("LIST_UPLOAD", ViewImage.uploadsPlaylistId);

        // Passing null to putString removes the key, so a null etag comes back as null through
        // loadAll's default.
        editor.putString("CHANNEL_INFO_ETAG", ViewImage.channelEtag);
        editor.putString("USER_ACCOUNT_DATA_ETAG", ViewImage.accountEtag);

        editor.putString("USER_CHECK_SUBSCRIPTION_ETAG", ViewImage.subscriptionEtag);
        editor.putString("USER_SUBSCRIPTION_TO_CHANNEL", ViewImage.subscriptionId);

        // -SETTINGS-
        editor.putString("ICON_COUNTRY_FLAG", ViewImage.channelCountry);

        // -DOWNLOADERS
        editor.putInt("VideosDownloadToday", ViewImage.getDailyCount());
        editor.putString("unsubscribed_trailer", ViewImage.trailerVideoId);

        // Stores the current day of the year, 1 to 366, as text; e.g. February 1 gives "32". The
        // year is not kept, so the same date in different years gives the same value.
        Calendar cal = Calendar.getInstance();
        editor.putString("TodayIs", cal.get(Calendar.DAY_OF_YEAR) + "");

        editor.apply();
    }

    /**
     * Resets only the in-memory fields; the file keeps its values until the next saveAll
     * overwrites them. subscriptionEtag, trailerVideoId, allVideosDownloaded, the
     * daily count and lastStatusControl are left unchanged.
     */
    public void clearAll() {

        ViewImage.channelTitle = "";
        ViewImage.channelDescription = "";
        ViewImage.channelPublishedAt = "";
        ViewImage.viewCountText = "";
        ViewImage.commentCountText = "";
        ViewImage.videoCountText = "";

        ViewImage.channelThumbnail = "";
        ViewImage.channelThumbnailMedium = "";
        ViewImage.channelThumbnailHigh = "";
        ViewImage.totalVideos = 0;
        ViewImage.updated = "";

        ViewImage.iconFileSd = "";

        ViewImage.agoBackup = "";
        ViewImage.titlesBackup = "";
        ViewImage.videoViewCount = "";
        ViewImage.videoLikeCount = "";
        ViewImage.videoDislikeCount = "";
        ViewImage.videoFavoriteCount = "";
        ViewImage.videoCommentCount = "";
        ViewImage.subscriberCountText = "";
        ViewImage.videoId = "";

        ViewImage.bannerTvLowUrl = "";
        ViewImage.bannerTvMediumUrl = "";
        ViewImage.bannerTvHighUrl = "";
        ViewImage.bannerTvUrl = "";

        ViewImage.videoLastDate = "";
        ViewImage.accountName = "";
        ViewImage.accountImageUrl = "";
        ViewImage.userGooglePlusId = "";
        ViewImage.userAccountNextUpdate = 0;

        // The channel id is blanked too, so a loadAll with no stored CHANNEL_ID afterwards keeps
        // "".
        ViewImage.channelId = "";
        ViewImage.uploadsPlaylistId = "";
        // Etags become "" here, whereas loadAll with no stored etag gives null.
        ViewImage.channelEtag = "";
        ViewImage.accountEtag = "";

        ViewImage.subscriptionId = "";

        // -SETTINGS-
        ViewImage.channelCountry = "";
        // todayIs becomes "" here, while loadAll's default for it is null.
        ViewImage.todayIs = "";
    }

}
