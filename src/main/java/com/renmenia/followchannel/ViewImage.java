/*
 * Follows one YouTube channel: it shows the channel's header and stored videos in a list beside an
 * embedded player, and hands every network step to background tasks. onCreate reads screen
 * metrics, restores the static fields from preferences, builds the caches, panels and dialogs in
 * dependency order and starts the player. It then opens the channel picker, loads the channel
 * afresh, or restores stored data and refreshes it. Tasks go through startTask, which records them
 * so stopTasks can cancel them. Results return through handleChannelResult, onTaskSuccess and
 * onTaskFailed. The public static fields are the state shared with tasks and adapters; they
 * outlive any one activity, so onCreate resets the few that must start clean.
 */
package com.renmenia.followchannel;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.renmenia.followchannel.adapters.CommentAdapter;
import com.renmenia.followchannel.adapters.LiveWorldAdapter;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.adapters.VideoListAdapter;
import com.renmenia.followchannel.animation.FrameAnimator;
import com.renmenia.followchannel.api.GetAccountDataTask;
import com.renmenia.followchannel.api.SubscriberCheckTask;
import com.renmenia.followchannel.api.SubscriberInsertTask;
import com.renmenia.followchannel.api.SubscriptionRemoveTask;
import com.renmenia.followchannel.api.VideoRatingTask;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.cache.LiveThumbnailCache;
import com.renmenia.followchannel.cache.PicassoCache;
import com.renmenia.followchannel.cache.RetentionReporter;
import com.renmenia.followchannel.cache.ThumbnailCache;
import com.renmenia.followchannel.playback.PlaybackEventHandler;
import com.renmenia.followchannel.playback.PlayerStateHandler;
import com.renmenia.followchannel.preferences.ChannelInfo;
import com.renmenia.followchannel.preferences.CommentItem;
import com.renmenia.followchannel.preferences.PreferenceStore;
import com.renmenia.followchannel.preferences.VideoDetails;
import com.renmenia.followchannel.preferences.VideoItem;
import com.renmenia.followchannel.tasks.ChannelDataTask;
import com.renmenia.followchannel.tasks.GetChannelVideosTask;
import com.renmenia.followchannel.tasks.LiveChannelTask;
import com.renmenia.followchannel.tasks.PlaylistVerifyTask;
import com.renmenia.followchannel.tasks.SearchMoreVideosTask;
import com.renmenia.followchannel.tasks.SearchNewVideosTask;
import com.renmenia.followchannel.tasks.UpdateInFromLinkTask;
import com.renmenia.followchannel.tasks.UpdateInfoRightTask;
import com.renmenia.followchannel.tasks.VideoVerifyTask;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The main Activity: hosts the player fragment, the channel header and the video list, and joins
 * the panels, caches, dialogs and tasks. Most state is static because the tasks and adapters read
 * it as ViewImage.x.
 */
public class ViewImage extends FragmentActivity implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Values kept in playerState and savedPlayerState; onPause copies the first into the second.
     */
    public enum PlayerState { NONE, PLAYING, PAUSED, STOPED }

    /**
     * Runs a piece of work against the activity at once, unless the activity is gone or finishing.
     */
    public static class ViewImageTask implements Runnable {
        /**
         * Weak, so a posted task does not keep a destroyed activity in memory; once the activity
         * is collected, run does nothing.
         */
        private final WeakReference<ViewImage> activityRef;

        public ViewImageTask(ViewImage activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Hook for subclasses, empty here; run calls it first, only while the activity is alive
         * and not finishing.
         */
        public void onRun(ViewImage activity) {
        }

        /**
         * Called by run straight after onRun, in the same pass and under the same liveness check.
         */
        public void onUpdate(ViewImage activity) {
        }

        @Override
        public void run() {
            ViewImage activity = activityRef.get();
            // A finishing activity is skipped as well as a collected one, so no work touches views
            // that are being torn down.
            if (activity == null || activity.isFinishing()) return;
            onRun(activity);
            onUpdate(activity);
        }
    }

    /** Preference holding the root URL of the YouTube Data API; the real one by default. */
    public static final String API_ROOT_URL = "API_ROOT_URL";
    /** Videos that may be downloaded in one day before older pages stop loading. */
    private static final int DAILY_VIDEO_LIMIT = 1000;
    /**
     * One fixed id, so each showNotification replaces the last notification and cancelNotification
     * removes whichever one is showing.
     */
    private static final int NOTIFICATION_ID = 1;

    // -- Shared lists --
    public static List<VideoDetails> videoList = new ArrayList<>();
    public static List<VideoItem> liveList = new ArrayList<>();
    /**
     * Filled in onCreate from VideoDatabase.getWorldVideos; showLiveRecommendationsButton shows
     * its button only when this list is non-empty.
     */
    public static List<VideoItem> savedList = new ArrayList<>();
    public static List<ChannelInfo> pendingList = new ArrayList<>();
    public static List<CommentItem> commentList = new ArrayList<>();
    public static List<CommentItem> replyList = new ArrayList<>();
    /**
     * Cleared after a reply is published, before the replies are loaded again from the first page.
     */
    public static List<CommentItem> replyListBuffer = new ArrayList<>();
    public static List<VideoDetails> linkVideoList = new ArrayList<>();

    // -- Channel metadata, as loaded from the API and kept in preferences --
    public static String channelTitle = "";
    public static String channelDescription = "";
    public static String channelPublishedAt = "";
    public static String subscriberCountText = "";
    public static String viewCountText = "";
    public static String videoCountText = "";
    public static String commentCountText = "";
    public static String channelThumbnail = "";
    public static String channelThumbnailMedium = "";
    public static String channelThumbnailHigh = "";
    public static String channelCountry = "";
    public static String trailerVideoId = "";
    public static String uploadsPlaylistId = "";
    /**
     * Null until a channel answer supplies one; a null or empty etag sends no If-None-Match
     * header.
     */
    public static String channelEtag = null;
    public static String bannerTvLowUrl = "";
    public static String bannerTvMediumUrl = "";
    public static String bannerTvHighUrl = "";
    public static String bannerTvUrl = "";
    public static int totalVideos = 0;

    // -- Account and subscription; accountName "" means signed out --
    public static String accountName = "";
    public static String accountImageUrl = "";
    public static String accountTitle = null;
    public static String accountEtag = null;
    public static String userGooglePlusId = "";
    public static long userAccountNextUpdate = 0;
    public static String subscriptionId = "";
    public static String subscriptionEtag = null;
    /**
     * checkLiveAndSubscriber runs the subscriber check only while this is false and an account is
     * signed in; a channel switch or an account change sets it false again.
     */
    public static boolean subscriptionChecked = false;
    /**
     * Cleared when a comment insert succeeds or fails, so the publish button can be used again.
     */
    public static boolean commentSent = false;
    public static boolean replyInserting = false;

    // -- Channel id, page tokens and etags --
    public static String channelId = "";
    /**
     * Set by the browse dialog; renewChannel does nothing while it is null or empty.
     */
    public static String pickedChannelId = null;
    public static String channelPageToken = "";
    public static String videosNextPageToken = null;
    public static String commentPageToken = "";
    public static String replyPageToken = "";
    /**
     * Cleared on a channel switch, so the first search for the new channel gets no 304 from the
     * old channel's etag.
     */
    public static String searchEtag = null;

    // -- Video list loading state --
    public static int dailyCount = 0;
    public static boolean allVideosDownloaded = false;
    /**
     * Set by loadChannel and read by isBusy; a failed header load, any video-load result and
     * stopTasks clear it.
     */
    public static boolean fetchingVideos = false;
    public static String firstVideoPublishedAt = null;
    /**
     * Set to the channel's publish date before the first video load.
     */
    public static String videoLastDate = "";
    public static boolean countNewVideos = false;
    /**
     * stopTasks sets it true; onCreate and renewChannel set it false again before they start new
     * tasks.
     */
    public static boolean cancelled = false;
    public static boolean liveSearchOk = true;
    public static boolean liveChannelLoaded = false;

    // -- Player and playback state --
    public static boolean isDestroyed = false;
    public static boolean isSuspended = false;
    public static boolean isFullscreen = false;
    /**
     * True only while onFullscreen is handing the switch to the layout controller.
     */
    public static boolean isFullscreenPending = false;
    public static PlayerState playerState = PlayerState.NONE;
    public static PlayerState savedPlayerState = PlayerState.NONE;
    public static String playbackState = "";
    public static boolean ignoreNextStop = false;
    public static boolean isAdPlaying = false;
    public static boolean playerError = false;
    public static boolean videoEnded = false;
    public static boolean pendingPlayRequest = false;
    public static boolean introPlaying = false;
    /**
     * Set by player initialisation; together with playerReleased and a non-null player it makes up
     * isPlayerOk.
     */
    public static boolean hasPlayer = false;
    public static boolean playerReleased = false;
    public static boolean keepPlayerStyle = false;
    public static String lastAction = "";
    public static boolean pendingLoad = false;
    public static String startVideoId = "";
    public static int startTime = 0;
    public static boolean useStartTime = false;
    public static boolean startFromBeginning = false;
    /**
     * Milliseconds, taken from the player in onPause when the player is usable.
     */
    public static int savedVideoTime = 0;
    public static boolean minimized = false;
    /**
     * handleWindowState sets it true only for the exact state string "Minimixe"; any other string
     * sets it false.
     */
    public static boolean compactLayout = false;

    // -- Play runs --
    public static boolean playUpMode = false;
    public static boolean playDownMode = false;
    public static boolean shuffleMode = false;

    // -- Screen metrics, set in onCreate before anything is built --
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int panelWidth;
    public static int playerWidth;
    public static int playerHeight;
    public static int thumbWidth;
    public static int thumbHeight;
    public static int thumbnailWidth;
    public static int headerSize;
    public static int footerHeight;
    public static int horizontalPadding;
    public static double aspectRatio = 1.0d;
    public static float titleTextSize;
    public static float descriptionTextSize;
    public static float availableTextSize;
    public static int listViewWidth;
    /**
     * 80 dp in pixels, a swipe length; swipeStartDistance below is 16 dp.
     */
    public static int swipeThreshold;
    public static int swipeStartDistance;

    // -- Behaviour flags and other UI state --
    public static boolean useAspectRatio = false;
    public static boolean iconsMaximized = false;
    public static boolean clickDisabled = false;
    public static boolean showBackground = false;
    public static boolean resizeThumbs = false;
    public static boolean refreshOnSwipe = false;
    public static boolean swipeCloseEnabled = true;
    public static boolean useInfoText = false;
    public static boolean adsEnabled = true;
    public static boolean sharedVideoFlag = false;
    public static boolean accountPickerOpen = false;
    public static boolean adLoaded = false;
    public static boolean adShowing = false;
    /** The user's own country code, matched against region restrictions. */
    public static String countryCode = "";
    public static String liveTitle = "";
    public static String wallImageUrl = "";

    // -- Values only PreferenceStore touches --
    public static String agoBackup = "";
    public static String titlesBackup = "";
    public static String updated = "";
    public static String iconFileSd = "";
    public static String videoViewCount = "";
    public static String videoLikeCount = "";
    public static String videoDislikeCount = "";
    public static String videoFavoriteCount = "";
    public static String videoCommentCount = "";
    public static String videoId = "";
    public static String todayIs = null;
    /**
     * Overwritten by setStatus with the latest status string.
     */
    public static String lastStatusControl = "Void";

    // -- Instance state --
    public GoogleAccountCredential credential;
    /**
     * Set in onInitializationSuccess; onDestroy releases it once and then sets playerReleased.
     */
    public YouTubePlayer youTubePlayer;
    public YourYouTubePlayerSupportFragment playerFragment;
    public InterstitialAdHelper interstitialAd;
    public ListView listView;
    public TextView footerText;
    public View mainLayout;
    public ImageView wallImage;
    public ChannelInfoPanel streamController;
    public PlayerLayoutController fullscreenController;
    public VideoListAdapter videoAdapter;
    public ImageView channelIcon;
    /**
     * Set to null by releaseIcons.
     */
    public Object iconHolder;
    /**
     * Set to null by releasePlayer.
     */
    public Object videoView;
    public Object performanceFlag;
    public Picasso livePicasso;
    public volatile String lastLink;
    /**
     * Volatile so a write on one thread is seen on another; taskRunning, loadingMore and
     * searchingNew all feed isBusy, and the last two also guard the footer tap and the receiver.
     */
    public volatile boolean taskRunning;
    public volatile boolean loadingMore;
    public volatile boolean searchingNew;
    public int pendingNewCount = 0;
    /**
     * Each onTaskSuccess or onTaskFailed call lowers it by one.
     */
    public int runningTasks = 0;
    public int selectedIndex = 0;

    private PreferenceStore preferenceStore;
    private ThumbnailCache thumbnailCache;
    private PicassoCache picassoCache;
    private LiveThumbnailCache liveThumbnailCache;
    private ChannelViewHelper channelViewHelper;
    private ViewImageDialogs dialogs;
    private PlaylistController playlistController;
    private FrameAnimator frameAnimator;
    private RetentionReporter retentionReporter;
    private SplashDialog splashDialog;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout headerFrame;
    private View descriptionView, videoItemView, loadingView;
    private ProgressBar footerSpinner;
    private TextView liveNowButton;
    private Button liveRecommendationsButton;
    private CommentAdapter commentAdapter;
    /**
     * Every task started through startTask; finished tasks stay here until stopTasks cancels the
     * live ones and empties the list.
     */
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
    /**
     * The most recent like or dislike task, kept so isLikeTaskRunning can check it.
     */
    private VideoRatingTask ratingTask;
    /**
     * Read once in onCreate; every service built afterwards uses this root.
     */
    private String apiRootUrl;
    /**
     * The last action passed to handleAction, tried again when request code 1 returns RESULT_OK.
     */
    private String pendingAction;
    /**
     * Scheduled after a successful video load and on a restored start.
     */
    private final Alarm alarm = new Alarm();

    /**
     * Gets the two actions registered in onCreate: a request to search for new videos, and swipe
     * codes sent with the player and list motion action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INIT_SEARCH_NEW_VIDEOS".equals(intent.getAction())) {
                // Skipped while a new-video search is running, so repeated broadcasts never start
                // two searches.
                if (!searchingNew) startTask(new SearchNewVideosTask(ViewImage.this));
                return;
            }
            // Player and list swipes: 1 left allowed, 2 right while minimized, 3 left not
            // allowed, 4 right while not minimized. In fullscreen any of them leaves it, as a
            // swipe on the list does.
            if (isFullscreen) {
                fullscreenController.exitFullscreen();
                return;
            }
            // A missing extra reads as 0; codes 0 and 3 fall through and do nothing.
            switch (intent.getIntExtra("VALUE", 0)) {
                case 1:
                    fullscreenController.minimize();
                    break;
                case 2:
                    fullscreenController.maximize();
                    break;
                case 4:
                    // Fullscreen needs a player, so a swipe before initialisation has finished is
                    // ignored.
                    if (hasPlayer) fullscreenController.enterFullscreen();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BackgroundCompat();
        // These statics survive in the process after an earlier activity is destroyed, so a new
        // instance starts with them cleared.
        isDestroyed = false;
        isSuspended = false;
        cancelled = false;
        // A new activity plays nothing yet, even if the process outlived the last one.
        ChannelInfoPanel.currentVideoId = "";
        // Must come before the layout is built, because the player views are sized from
        // playerWidth and playerHeight.
        readMetrics();
        countryCode = ChannelViewHelper.getCountryCode(this);

        preferenceStore = new PreferenceStore(this);
        // Fills the static fields from preferences; channelId, accountName and the stored day are
        // all read further down.
        preferenceStore.loadAll();
        // Day of the year as a string, for example "46"; the comparison is a plain string match
        // with todayIs.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        if (todayIs != null && !todayIs.equals(today)) dailyCount = 0;
        // The API root can be replaced through this preference; by default it is the library's own
        // root URL.
        apiRootUrl = getSharedPreferences("youtubeexamplePrefs", MODE_PRIVATE)
                .getString(API_ROOT_URL, YouTube.DEFAULT_ROOT_URL);
        // The database must be opened before the saved videos and the stored-video count are read.
        VideoDatabase.init(this);
        savedList = VideoDatabase.getWorldVideos();

        setContentView(R.layout.main);
        mainLayout = findViewById(R.id.mainLayout);
        listView = (ListView) findViewById(R.id.listView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        wallImage = (ImageView) findViewById(R.id.wallImage);
        channelIcon = (ImageView) findViewById(R.id.ImageViewChannelIcon);
        liveNowButton = (TextView) findViewById(R.id.TextViewLiveNow);
        liveRecommendationsButton = (Button) findViewById(R.id.buttonLiveRecommendations);
        // The spacer and player image are sized here, from the metrics read above.
        findViewById(R.id.relleno).getLayoutParams().width = playerWidth;
        findViewById(R.id.player_image).getLayoutParams().height = playerHeight;

        // OAuth2 credential with the force-SSL YouTube scope; authorised requests take their token
        // from it.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Collections.singleton(YouTubeScopes.YOUTUBE_FORCE_SSL));
        // The stored name is "" when signed out; null clears the credential's selection instead of
        // looking up an account with an empty name.
        credential.setSelectedAccountName(accountName.equals("") ? null : accountName);
        // Read back from the credential, so a stored name the credential did not keep becomes ""
        // (signed out).
        accountName = credential.getSelectedAccountName() == null ? "" : credential.getSelectedAccountName();

        thumbnailCache = new ThumbnailCache(this);
        picassoCache = new PicassoCache(this);
        liveThumbnailCache = new LiveThumbnailCache(this);
        livePicasso = liveThumbnailCache.getPicasso();
        // Built in dependency order: the helper needs both caches, the dialogs need the helper,
        // and the info panel needs the animator, the dialogs and the playlist controller.
        channelViewHelper = new ChannelViewHelper(this, thumbnailCache, picassoCache);
        dialogs = new ViewImageDialogs(this, false, false, channelViewHelper, picassoCache);
        playlistController = new PlaylistController(this);
        frameAnimator = new FrameAnimator(this);
        streamController = new ChannelInfoPanel(this, frameAnimator, dialogs, playlistController,
                channelViewHelper, picassoCache);
        fullscreenController = new PlayerLayoutController(this);

        LayoutInflater inflater = getLayoutInflater();
        // The loading row is built first: the description row built after it owns the intro text.
        loadingView = streamController.createLoadingView();
        descriptionView = streamController.createDescriptionView();
        videoItemView = streamController.createVideoItemView();
        headerFrame = new FrameLayout(this);
        // The header frame is added before the adapter is set below; the swappable rows go inside
        // it through setHeaderMode.
        listView.addHeaderView(headerFrame);
        // The steps are only switched on while shown, so they are set again when the info row
        // scrolls back into view.
        headerFrame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                streamController.refreshSteps();
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });
        View footer = inflater.inflate(R.layout.listfooter, listView, false);
        footerText = (TextView) footer.findViewById(R.id.TextViewFooter);
        footerSpinner = (ProgressBar) footer.findViewById(R.id.spinner);
        // A tap loads the next older page only when no page is loading and the daily limit has not
        // been hit; isDailyLimitReached shows its own message when it blocks.
        footerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!loadingMore && !isDailyLimitReached()) startTask(new SearchMoreVideosTask(ViewImage.this));
            }
        });
        listView.addFooterView(footer);
        // Mode 2 puts the description row in the header frame.
        setHeaderMode(2);

        videoAdapter = new VideoListAdapter(this, this, swipeRefresh, streamController, dialogs, thumbnailCache);
        listView.setAdapter(videoAdapter);
        frameAnimator.setAdapter(videoAdapter);
        // Pull-to-refresh calls onRefresh on this activity.
        swipeRefresh.setOnRefreshListener(this);

        // The wall image stands over the player until a video plays: a tap on it plays the trailer.
        wallImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!trailerVideoId.equals("")) streamController.playIntro();
            }
        });
        wallImage.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                dialogs.openBigImage(v);
                return true;
            }
        });
        liveNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrateShort();
                liveTitle = getString(R.string.live) + " " + channelTitle;
                dialogs.showLiveChannelsDialog(0, footerHeight, screenWidth);
            }
        });
        liveRecommendationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrateShort();
                // The button stays unclickable while the recommendations dialog, which receives
                // it, is open, so a second tap cannot open another.
                v.setClickable(false);
                dialogs.showLiveRecommendations(0, footerHeight, screenWidth, (Button) v, livePicasso);
            }
        });

        playerFragment = new YourYouTubePlayerSupportFragment();
        // commitNow attaches the fragment at once, so it exists before initialize is called on it.
        getSupportFragmentManager().beginTransaction().add(R.id.LayoutFragment, playerFragment).commitNow();
        // Initialisation reports back to onInitializationSuccess or onInitializationFailure on
        // this activity.
        playerFragment.initialize(getString(R.string.developer_key), this);

        interstitialAd = new InterstitialAdHelper(this, this, getString(R.string.interstitial_ad_unit));
        interstitialAd.loadAd();
        retentionReporter = new RetentionReporter(this);
        logAnonymousId("OnCreate");

        IntentFilter filter = new IntentFilter("MOTIONEVENT_YOURTUBEPLAYER");
        filter.addAction("INIT_SEARCH_NEW_VIDEOS");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // inside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);

        // The splash logo follows the device language: Spanish gets one drawable, every other
        // language the other.
        splashDialog = new SplashDialog(this, this,
                Locale.getDefault().getLanguage().equals("es") ? ResourceIds.Drawables.loading_logo_es
                        : ResourceIds.Drawables.loading_logo_en, false);

        if (channelId.equals("")) {
            // First launch: nothing is shown until a channel is picked.
            dialogs.showChannelSelectDialog(0, 0, screenWidth, true, "");
        } else if (VideoDatabase.countVideos() == 0 || channelPublishedAt.equals("")) {
            loadChannel("OnCreate");
        } else {
            // A later start shows what was stored, then refreshes the header and looks for new
            // videos.
            restoreChannel();
            splashDialog.dismiss();
            // The daily header update, the new-video search and the playlist check all run on the
            // thread pool at the same time.
            startTask(new ChannelDataTask(this, "Daily_update"));
            startTask(new SearchNewVideosTask(this));
            startTask(new PlaylistVerifyTask(this, "OnCreate"));
            alarm.schedule(this);
        }
    }

    /**
     * Example on a 1080-pixel-wide screen at density 2: panelWidth 540, playerWidth 648,
     * playerHeight 648*9/16 = 364 after integer division, thumbWidth 432, thumbHeight 243,
     * thumbnailWidth 176 and headerSize 96.
     */
    private void readMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        // The player sits left of the list; minimized it leaves the list more room.
        panelWidth = screenWidth / 2;
        playerWidth = screenWidth * 3 / 5;
        playerHeight = playerWidth * 9 / 16;
        thumbWidth = screenWidth * 2 / 5;
        thumbHeight = thumbWidth * 9 / 16;
        thumbnailWidth = (int) (88 * density);
        headerSize = (int) (48 * density);
        footerHeight = (int) (48 * density);
        horizontalPadding = (int) (8 * density);
        swipeThreshold = (int) (80 * density);
        swipeStartDistance = (int) (16 * density);
        // getDimension gives sizes in pixels, already scaled for the screen.
        titleTextSize = getResources().getDimension(R.dimen.rowvideotitle);
        descriptionTextSize = getResources().getDimension(R.dimen.rowvideodescription);
        availableTextSize = getResources().getDimension(R.dimen.rowvideotextright);
    }

    /** Loads the channel header from the API, then its newest videos. */
    private void loadChannel(String action) {
        // Keeps isBusy true across both steps, the header load and then the video load that
        // handleChannelResult chains after it.
        fetchingVideos = true;
        startTask(new ChannelDataTask(this, action));
    }

    private void restoreChannel() {
        // Shows only what is stored, with no network call; the tasks that refresh it are started
        // by the caller.
        showChannelHeader();
        reloadVideoList();
        setFooterTextEnabled(getString(R.string.showmore));
    }

    /** The channel header, its description and wall image, from the channel fields. */
    private void showChannelHeader() {
        streamController.fillChannelInfo();
        streamController.showDescription();
        reloadWallImage();
    }

    /**
     * Recorded so stopTasks can cancel it. The thread pool lets tasks run in parallel rather than
     * one after another; as with any AsyncTask, it must be started from the UI thread.
     */
    private void startTask(AsyncTask<Void, ?, ?> task) {
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ==================== API client ====================

    /**
     * etag goes out as If-None-Match, so an unchanged answer comes back as a 304. Authorised
     * calls carry the signed-in account's token.
     */
    public YouTube buildYouTubeService(final String etag, final boolean authorized) {
        // Runs for each request the service builds, so every call gets the same auth and etag
        // treatment.
        HttpRequestInitializer initializer = new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                // The credential adds the account's token to the request; unauthorised calls go
                // out without one.
                if (authorized) credential.initialize(request);
                // Null and empty etags both send no header, so a first load always gets a full
                // answer.
                if (etag != null && !etag.equals("")) request.getHeaders().setIfNoneMatch(etag);
            }
        };
        // A fresh transport and service on each call; the root URL comes from the preference read
        // in onCreate.
        return new YouTube.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), initializer)
                .setRootUrl(apiRootUrl)
                .setApplicationName(getString(R.string.app_name))
                .build();
    }

    // ==================== Channel loading ====================

    public void handleChannelResult(String source, String result, String action) {
        // "GetChannelData" is the header step; any other source is taken as the video step that
        // follows it.
        if (source.equals("GetChannelData")) {
            // Puts the description row back in place of the loading row shown during a channel
            // switch.
            setHeaderMode(2);
            if (result.equals("OK")) {
                showChannelHeader();
                // The event carries "NEW" only when a newly picked channel was loaded.
                sendEvent("onlychannel", action.equals("NewChannel") ? "NEW" : "");
                // Until a video is loaded, the newest date is the channel's own, so an empty
                // channel looks for videos published after it.
                videoLastDate = channelPublishedAt;
                // The header succeeded, so the video load follows; fetchingVideos stays true until
                // it answers.
                startTask(new GetChannelVideosTask(this, action));
            } else {
                fetchingVideos = false;
                // Only an empty answer shows a message; any other failure just shows the channel
                // state and closes the splash.
                if (result.equals("NO_OK_EMPTY")) {
                    showMessageDialog(R.string.icon_confirm_cancel, getString(R.string.nomoreresults), "RED");
                }
                streamController.showChannelState(true);
                if (splashDialog != null) splashDialog.dismiss();
            }
        } else {
            fetchingVideos = false;
            if (result.equals("OK")) {
                // The list is rebuilt from the database, which the video task has filled.
                reloadVideoList();
                playlistController.releaseLists();
                // An empty channel gets a "no public videos" footer, otherwise "show more"; both
                // are left tappable.
                if (videoList.isEmpty()) {
                    setFooterTextEnabled(getString(R.string.nopublicvideos));
                } else {
                    setFooterTextEnabled(getString(R.string.showmore));
                }
                alarm.schedule(this);
                startTask(new PlaylistVerifyTask(this, "OnCreate"));
            }
            // The splash closes and the fields are saved whether the video load succeeded or not.
            if (splashDialog != null) splashDialog.dismiss();
            preferenceStore.saveAll();
        }
    }

    /** First-launch pick: the chosen channel becomes the followed one. */
    public void onSplashFinished() {
        renewChannel();
    }

    /** Switches to the channel picked in the browse dialog. */
    public void renewChannel() {
        // With no picked channel the current one is kept and nothing is stopped.
        if (pickedChannelId == null || pickedChannelId.equals("")) return;
        // The old channel's tasks stop first; cancelled is then set false again, because stopTasks
        // sets it true and the new tasks check it.
        stopTasks();
        cancelled = false;
        // The stored fields are cleared before the new channel id is set, so nothing of the old
        // channel is saved again.
        preferenceStore.clearAll();
        channelId = pickedChannelId;
        subscriptionId = "";
        subscriptionEtag = null;
        subscriptionChecked = false;
        liveChannelLoaded = false;
        searchEtag = null;
        hideLiveNowButton();
        accountName = credential.getSelectedAccountName() == null ? "" : credential.getSelectedAccountName();
        setPlayMode("ClearAll");
        ChannelInfoPanel.currentVideoId = "";
        // An empty list and selection -1 leave no row highlighted while the new channel loads.
        videoAdapter.setVideos(new ArrayList<VideoDetails>());
        videoAdapter.setSelectedPosition(-1);
        videoAdapter.refresh();
        streamController.resetFlag();
        // Mode 3 shows the loading row until handleChannelResult puts the description back.
        setHeaderMode(3);
        loadChannel("NewChannel");
    }

    /** The splash was cancelled: nothing stays selected. */
    public void resetChannel() {
        stopTasks();
        // With an empty id the next onCreate opens the channel picker, as on a first launch.
        channelId = "";
    }

    /** The list from the stored videos; at once on the UI thread, posted to it from elsewhere. */
    public void reloadVideoList() {
        // The database is read inside the UI runnable, so the adapter is only touched on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                videoAdapter.setVideos(VideoDatabase.getAllVideos(ViewImage.this));
                videoAdapter.refresh();
            }
        });
    }

    public void reloadWallImage() {
        // Only the low-resolution TV banner is used; with none, the wall image keeps its current
        // state.
        if (bannerTvLowUrl == null || bannerTvLowUrl.equals("")) return;
        wallImageUrl = bannerTvLowUrl;
        wallImage.setVisibility(View.VISIBLE);
        // The player logo is the placeholder while the banner loads.
        channelViewHelper.loadChannelImage(this, wallImageUrl, wallImage, getPlayerDrawable());
    }

    /** The channel's name over the player, beside its icon. */
    public void updateInfoText() {
        ((TextView) findViewById(R.id.TextIntoPlayer)).setText(channelTitle);
    }

    /**
     * Example: 999 returns false with no message; 1000 or more shows the limit dialog and returns
     * true.
     */
    public boolean isDailyLimitReached() {
        if (dailyCount < DAILY_VIDEO_LIMIT) return false;
        showMessageDialog(R.string.icon_confirm_cancel, getString(R.string.dailyLimitExceeded), "RED");
        return true;
    }

    public static int getDailyCount() {
        return dailyCount;
    }

    public static void setDailyCount(int count) {
        dailyCount = count;
    }

    // ==================== Tasks ====================

    public boolean isBusy() {
        // True while any page load, new-video search, channel load or flagged task is running.
        return taskRunning || loadingMore || searchingNew || fetchingVideos;
    }

    public boolean isTaskActive(AsyncTask<?, ?, ?> task) {
        // Null counts as inactive; a pending or running task counts as active, and so does a
        // cancelled one until it reaches FINISHED.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void stopTasks() {
        cancelled = true;
        for (AsyncTask<?, ?, ?> task : tasks) {
            // cancel(true) also interrupts the task's thread if it is running.
            if (isTaskActive(task)) task.cancel(true);
        }
        // The list is emptied, so later isTaskActive checks only see tasks started after this
        // point.
        tasks.clear();
        fetchingVideos = false;
        // A cancelled task never reaches the onPostExecute that clears its flag or the spinner.
        loadingMore = false;
        searchingNew = false;
        swipeRefresh.setRefreshing(false);
    }

    public void exitApp() {
        finish();
    }

    public void startUpdateInFromLinkTask(String videoId) {
        startTask(new UpdateInFromLinkTask(this, videoId));
    }

    public void startUpdateInfoRightTask(String videoId, int index, String etag) {
        startTask(new UpdateInfoRightTask(this, videoId, index, etag));
    }

    public void startVideoVerifyTask(String ids) {
        startTask(new VideoVerifyTask(this, ids));
    }

    public void startDialogTask(Dialog dialog, String query, TextView status, ProgressBar spinner, View footer,
                                LiveWorldAdapter adapter) {
        startTask(new LiveChannelTask(this, dialog, query, status, spinner, footer, adapter));
    }

    public void startAccountTask(TextView title, ImageView image, EditText input) {
        startTask(new GetAccountDataTask(this, title, image, input, streamController));
    }

    public void checkLiveAndSubscriber() {
        if (!liveChannelLoaded) {
            // The live search starts from its first page with an empty liveList, so results from
            // an earlier channel are not mixed in.
            YouTubeApi.nextPageToken = null;
            liveList = new ArrayList<>();
            startTask(new LiveChannelTask(this, "Live_Signal"));
        }
        // The subscriber check needs a signed-in account and runs only once until
        // subscriptionChecked is reset.
        if (!subscriptionChecked && !accountName.equals("")) startTask(new SubscriberCheckTask(this, "SubscriberCheck"));
    }

    public void handleAction(String code) {
        // Saved before the switch, so even a "CommentsGet" that returns early is the action
        // retried after an access grant.
        pendingAction = code;
        switch (code) {
            case "SubscriberButton":
                startTask(new SubscriberInsertTask(this));
                break;
            case "SubscriptionRemove":
                startTask(new SubscriptionRemoveTask(this));
                break;
            case "LikeButton":
                ratingTask = new VideoRatingTask(this, "VideoLike");
                startTask(ratingTask);
                break;
            case "DisLikeButton":
                ratingTask = new VideoRatingTask(this, "VideoDisLike");
                startTask(ratingTask);
                break;
            case "CommentsGet":
                // With no current video there is nothing to load comments for.
                if (ChannelInfoPanel.currentVideoId.equals("")) return;
                int[] location = streamController.getCommentsLocation();
                // A new adapter for each dialog; onTaskSuccess and onTaskFailed report the load
                // status to it.
                commentAdapter = new CommentAdapter(this, dialogs);
                dialogs.showCommentsDialog(ChannelInfoPanel.currentVideoId, 0, location[1], panelWidth,
                        commentAdapter, dialogs);
                break;
        }
    }

    public boolean isLikeTaskRunning() {
        return isTaskActive(ratingTask);
    }

    public void onTaskSuccess(String action, int errorCode, String extra) {
        // Lowered once per result, before the action is matched.
        runningTasks--;
        // Action strings are matched exactly as the tasks send them, spelling included.
        switch (action) {
            case "CommentsGet":
                if (commentAdapter != null) commentAdapter.setStatus(errorCode);
                break;
            case "CommentsRepliesGet":
                if (dialogs.replyAdapter != null) {
                    dialogs.replyAdapter.showCommentsMessage(errorCode);
                    // The load rebuilt replyList oldest first: newest first, as the sort button
                    // shows, is brought back; oldest first stays as it is, without a scroll.
                    if (!dialogs.sortOrder.equals(getString(R.string.dateaddedoldest))) dialogs.replyAdapter.sortComments();
                }
                break;
            case "InsertVideoComment":
                commentSent = false;
                dialogs.enablePublishButton();
                // Code 10 means the insert failed and the typed text is kept; any other code
                // clears the text and reloads comments from the first page.
                if (errorCode == 10) {
                    showMessageDialog(R.string.icon_confirm_cancel, getString(R.string.anerroroccurred), "RED");
                } else {
                    dialogs.setCommentText("");
                    commentList.clear();
                    commentPageToken = "";
                    dialogs.loadMoreComments();
                }
                break;
            case "CommentsReplyInsert":
                replyInserting = false;
                dialogs.enablePublishButton();
                if (errorCode == 10) {
                    showMessageDialog(R.string.icon_confirm_cancel, getString(R.string.anerroroccurred), "RED");
                } else {
                    dialogs.setCommentText("");
                    replyListBuffer.clear();
                    replyPageToken = "";
                    // The replies for extra are loaded again from the first page, so the new reply
                    // appears.
                    dialogs.loadReplies(extra);
                }
                break;
            case "SubscriberIsert":
                // The subscribe button is disabled while subscribed and enabled when not.
                showSubscribed();
                break;
            case "SubscriptionRemove":
                showNotSubscribed();
                break;
            case "VideoLike":
            case "VideoDisLike":
                int icon = action.equals("VideoLike") ? R.string.icon_like_norm : R.string.icon_dislike_norm;
                int[] location = streamController.getCommentsLocation();
                // 2 and 3 set the rating, 1 took it away, 0 changed nothing.
                dialogs.showIconToast(location[0], location[1], icon, errorCode >= 2);
                break;
            case "GetAcountData":
                // The account data the task fetched is saved to preferences.
                preferenceStore.saveAll();
                break;
        }
    }

    public void onTaskFailed(String action) {
        runningTasks--;
        // A null action still lowers the count, but nothing else is done.
        if (action == null) return;
        if (action.equals("InsertVideoComment") || action.equals("CommentsReplyInsert")) {
            // Both publish flags are cleared whichever insert failed, so the publish button always
            // works again.
            commentSent = false;
            replyInserting = false;
            dialogs.enablePublishButton();
        } else if (action.equals("SubscriberIsert") || action.equals("SubscriptionRemove")) {
            // The subscribe button is enabled again so the user can retry.
            streamController.setSubscribeEnabled(true);
        } else if (action.equals("CommentsGet") && commentAdapter != null) {
            // Status 2 is the failure state given to the comment list.
            commentAdapter.setStatus(2);
        } else if (action.equals("CommentsRepliesGet") && dialogs.replyAdapter != null) {
            dialogs.replyAdapter.showCommentsMessage(2);
        }
    }

    /** Starts the busy animation on target while an account action runs. */
    public void showChannelIcon(ViewImage ctx, ImageView target, boolean busy) {
        if (target == null) return;
        // A null target is ignored; otherwise busy starts the helper's loading animation and false
        // stops it.
        if (busy) channelViewHelper.startLoadingAnimation(target);
        else channelViewHelper.stopLoadingAnimation(target);
    }

    /** Ends what showChannelIcon started once the account action has finished. */
    public void refreshAfterUpdate(ViewImage ctx, ImageView target, boolean busy) {
        // Passes busy through unchanged, so the caller passes false to stop the animation.
        showChannelIcon(ctx, target, busy);
    }

    public void showSubscribed() {
        streamController.setSubscribeEnabled(false);
    }

    public void showNotSubscribed() {
        streamController.setSubscribeEnabled(true);
    }

    // ==================== Sign-in ====================

    public void startAccountPicker() {
        // Request code 2 is handled in onActivityResult, which applies the chosen account.
        startActivityForResult(credential.newChooseAccountIntent(), 2);
    }

    public void checkChannelAccount() {
        if (accountName.equals("")) {
            // accountPickerOpen keeps a second picker from opening while one is showing;
            // onActivityResult clears it.
            if (!accountPickerOpen) {
                accountPickerOpen = true;
                startAccountPicker();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            accountPickerOpen = false;
            // A cancelled picker or missing data gives null, which signs out below.
            String name = (resultCode == Activity.RESULT_OK && data != null)
                    ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            credential.setSelectedAccountName(name);
            String selected = credential.getSelectedAccountName();
            if (selected == null) {
                // No account chosen, or the chosen one is no longer on the device: signed out.
                accountName = "";
                accountImageUrl = "";
                accountEtag = null;
                subscriptionId = "";
                showNotSubscribed();
                streamController.updateAuthorizedText("removeuser");
            } else {
                accountName = selected;
                // A new account needs its own subscription check and fresh etags, so both are
                // reset before the check runs.
                subscriptionChecked = false;
                subscriptionEtag = null;
                streamController.updateAuthorizedText("adduser");
                // Fetches the account's own data with no views to fill, then checks live videos
                // and the subscription.
                startAccountTask(null, null, null);
                checkLiveAndSubscriber();
            }
            // Saved in both branches, so the sign-in or sign-out survives a restart.
            preferenceStore.saveAll();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && pendingAction != null) {
            // The user granted access: the action that needed it is tried again.
            handleAction(pendingAction);
        }
    }

    /**
     * The status code is appended in brackets to the generic error message.
     */
    public void showPlayServicesError(final int connectionStatusCode) {
        showMessageDialog(R.string.icon_confirm_cancel,
                getString(R.string.anerroroccurred) + " (" + connectionStatusCode + ")", "RED");
    }

    // ==================== Player ====================

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;
        hasPlayer = true;
        playerReleased = false;
        // State changes and playback events go to their own handlers; fullscreen changes come back
        // to onFullscreen.
        player.setPlayerStateChangeListener(new PlayerStateHandler(this, frameAnimator, streamController));
        player.setPlaybackEventListener(new PlaybackEventHandler(this, frameAnimator));
        player.setOnFullscreenListener(this);
        // Chromeless hides the player's own controls; playback is driven from this app's views.
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Without a player isPlayerOk stays false, so every player call is skipped.
        hasPlayer = false;
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        // A report of the state already applied does nothing, so the controller is not asked to
        // switch twice.
        if (fullscreen == isFullscreen) return;
        isFullscreenPending = true;
        isFullscreen = fullscreen;
        if (fullscreen) fullscreenController.enterFullscreen();
        else fullscreenController.exitFullscreen();
        isFullscreenPending = false;
    }

    public boolean isPlayerOk() {
        // False before initialisation, after a failure, and after onDestroy has released the
        // player.
        return hasPlayer && !playerReleased && youTubePlayer != null;
    }

    public boolean isPlayingNow() {
        return isPlayerOk() && youTubePlayer.isPlaying();
    }

    public void showPlayerError() {
        showMessageDialog(R.string.icon_confirm_cancel, getString(R.string.anerroroccurred), "RED");
    }

    /** Removes the preview shown in place of the player before the first video plays. */
    public void releasePlayer() {
        // Hides the wall image so the player shows through.
        wallImage.setVisibility(View.GONE);
        videoView = null;
    }

    public void releaseIcons() {
        iconHolder = null;
    }

    /** The trailer was skipped or has ended: the channel's selected video takes over again. */
    public void endIntro() {
        introPlaying = false;
        streamController.setIntroVisible(false);
        // No video counts as current afterwards until selectVideo plays the selected row again.
        ChannelInfoPanel.currentVideoId = "";
        int position = getSelectedPosition();
        // Example: a selection of -1, or one past the end of videoList, pauses the player and
        // brings the wall image back instead.
        if (position >= 0 && position < videoList.size()) {
            selectVideo(position);
        } else if (isPlayerOk()) {
            youTubePlayer.pause();
            reloadWallImage();
        }
    }

    public void setFooterHidden(boolean hidden) {
        footerText.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setDialogsHidden(boolean hidden) {
        // Only hiding has an effect; false does nothing.
        if (hidden) dialogs.dismissCommentDialogs();
    }

    public void playNextAnimation() {
        int position = getSelectedPosition();
        // Redraws the list only while a row is selected.
        if (position >= 0) videoAdapter.refresh();
    }

    public void handleWindowState(String state) {
        compactLayout = state.equals("Minimixe");
        streamController.updateLayoutForMode();
    }

    public void updateTextSizes() {
        videoAdapter.refresh();
    }

    public void refreshStream() {
        listView.requestLayout();
    }

    public Drawable getPlayerDrawable() {
        // The player logo follows the device language, drawn at the player's size.
        return buildDrawable(this, Locale.getDefault().getLanguage().equals("es")
                ? ResourceIds.Drawables.player_logo_es : ResourceIds.Drawables.player_logo_en, playerWidth, playerHeight);
    }

    /** Renders a raw SVG resource into a bitmap of the given size. */
    public Drawable buildDrawable(Context ctx, int resId, int width, int height) {
        try {
            // The document size is set to the target size, so the picture is scaled to fill the
            // bitmap.
            SVG svg = SVG.getFromResource(ctx, resId);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            // Each side is at least 1 pixel, since a bitmap of zero or negative size cannot be
            // created. At 648x364 the ARGB_8888 bitmap takes 4 bytes per pixel, about 943 KB.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            return new BitmapDrawable(ctx.getResources(), bitmap);
        } catch (SVGParseException e) {
            // A resource that fails to parse gives null, so callers get no placeholder image.
            return null;
        }
    }

    // ==================== Video list ====================

    public int getSelectedPosition() {
        // -1 before the adapter exists; otherwise the adapter's last position.
        return videoAdapter == null ? -1 : videoAdapter.getLastPosition();
    }

    /** Selects row position of videoList and plays it, as a tap on its thumbnail does. */
    public void selectVideo(final int position) {
        // Positions count videoList rows only; anything out of range is ignored.
        if (position < 0 || position >= videoList.size()) return;
        // List positions include the header, so video 0 is list position 1 when one header is
        // present.
        listView.setSelection(position + listView.getHeaderViewsCount());
        // The row is in the list's views only once the list has been laid out at the selection.
        listView.post(new Runnable() {
            public void run() {
                // Children are indexed from the first visible row. Example: video 5, one header,
                // first visible position 4 gives child 2. If that row is not laid out, the
                // thumbnail is null.
                View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
                View thumb = row == null ? null : row.findViewById(R.id.video_thumbnail);
                streamController.playVideo(videoList.get(position).getVideoId(), thumb, false, listView);
                videoAdapter.refresh();
            }
        });
    }

    public void scrollToSelected(int delay) {
        // The position is taken now and applied when the delay runs out.
        final int position = getSelectedPosition();
        if (position < 0) return;
        listView.postDelayed(new Runnable() {
            public void run() {
                listView.setSelection(position + listView.getHeaderViewsCount());
            }
        }, delay);
    }

    public void scrollToBottom() {
        // The count includes the header and footer, so this selects the footer row.
        listView.setSelection(listView.getCount() - 1);
    }

    public void refreshVisibleThumbs(boolean refresh) {
        if (refresh) videoAdapter.refresh();
    }

    /** 1 shows the playing video's row, 3 the loading row, anything else the description. */
    public void setHeaderMode(int mode) {
        // Example: mode 2 picks the description row; mode 1 picks whichever view videoItemView
        // holds.
        View header = mode == 1 ? videoItemView : mode == 3 ? loadingView : descriptionView;
        // When the chosen view is already the only child, it is left in place rather than removed
        // and added again.
        if (headerFrame.getChildCount() == 1 && headerFrame.getChildAt(0) == header) return;
        headerFrame.removeAllViews();
        headerFrame.addView(header);
    }

    /** Shows a live or recommended video's row in place of the channel's video row. */
    public void addStreamView(int kind, int index, String mode) {
        // Replaces the field, so a later setHeaderMode(1) shows this row and not the earlier one.
        videoItemView = streamController.inflatePlaylistItem(kind, index, mode);
        headerFrame.removeAllViews();
        headerFrame.addView(videoItemView);
    }

    public void handleRecommendation(String videoId, boolean liveState, String mode, Dialog dialog) {
        streamController.playLiveVideo(videoId, liveState, mode);
        dialog.dismiss();
    }

    public void showLiveNowButton(boolean embeddable) {
        liveNowButton.setText(R.string.live);
        liveNowButton.setVisibility(View.VISIBLE);
        // A stream that cannot be embedded gets a disabled button at 40 percent opacity.
        liveNowButton.setEnabled(embeddable);
        liveNowButton.setAlpha(embeddable ? 1f : 0.4f);
        sendEvent("livechannel", "");
    }

    /** Leaving fullscreen shows the badge's view again: with no text it stays empty. */
    public void hideLiveNowButton() {
        liveNowButton.setText("");
        liveNowButton.setVisibility(View.GONE);
    }

    public void showLiveRecommendationsButton() {
        if (savedList != null && !savedList.isEmpty()) {
            liveRecommendationsButton.setVisibility(View.VISIBLE);
        }
    }

    public void showFooterSpinner() {
        footerText.setVisibility(View.GONE);
        footerSpinner.setVisibility(View.VISIBLE);
    }

    public void setFooterText(String text) {
        footerSpinner.setVisibility(View.GONE);
        footerText.setVisibility(View.VISIBLE);
        footerText.setText(text);
        // Left disabled: plain messages cannot be tapped, and setFooterTextEnabled turns tapping
        // back on.
        footerText.setEnabled(false);
    }

    public void setFooterTextEnabled(String text) {
        setFooterText(text);
        footerText.setEnabled(true);
    }

    @Override
    public void onRefresh() {
        if (!searchingNew && !channelId.equals("")) {
            // Subclassed so the pull spinner stops when the search finishes; stopTasks stops it
            // too if the task is cancelled.
            startTask(new SearchNewVideosTask(this) {
                @Override
                protected void onPostExecute(Boolean res) {
                    super.onPostExecute(res);
                    swipeRefresh.setRefreshing(false);
                }
            });
        } else {
            // A search already running, or no channel, stops the spinner at once.
            swipeRefresh.setRefreshing(false);
        }
    }

    public void showNotification(String title, String description, String thumbnailUrl) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so calling this every time is
            // harmless.
            manager.createNotificationChannel(new NotificationChannel("new_videos",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "new_videos");
        } else {
            builder = new Notification.Builder(this);
        }
        // Immutable, as newer Android versions require a mutability flag; a tap opens this
        // activity and clears the notification.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, ViewImage.class),
                PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(description)
                .setContentIntent(open).setAutoCancel(true).build());
    }

    public void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // ==================== Play runs ====================

    public void setPlayMode(String mode) {
        // "ClearAll" also resets the run mode; other modes are passed straight on.
        if (mode.equals("ClearAll")) {
            playlistController.setPlayMode("ClearAll");
            playlistController.resetMode();
        } else {
            playlistController.setPlayMode(mode);
        }
    }

    /**
     * Starts a run at position (forward false) or moves the running one on (forward true).
     */
    public void handlePlayCommand(String cmd, int position, boolean forward, boolean flag) {
        // An unknown command does nothing.
        switch (cmd) {
            case "PlayUP":
                playlistController.playPrevious(position, forward);
                break;
            case "PlayDOWN":
                playlistController.moveToItem(position, forward);
                break;
            case "PlaySHUFFLE":
                // A run starts in list order at position; each move on draws at random.
                playlistController.startPlayback(position, forward, forward);
                break;
            case "RESET":
                playlistController.resetMode();
                break;
        }
    }

    public void showBubbleAtIcon(int iconStringRes, String text) {
        int[] location = new int[2];
        findViewById(R.id.TextViewPlayingType).getLocationOnScreen(location);
        // 3000 is passed in the timeout position that showBrowseBubble also uses.
        dialogs.showInfoDialog(iconStringRes, text, location[0], location[1], true, R.drawable.bubblechat, 3000);
    }

    public void showBubbleDelayed(final int iconStringRes, final String text) {
        // Shown half a second later, posted through the list view.
        listView.postDelayed(new Runnable() {
            public void run() {
                showBubbleAtIcon(iconStringRes, text);
            }
        }, 500);
    }

    /** Opens the channel picker from the menu. */
    public void showChannelPicker(boolean firstLaunch, Object x, Object y) {
        // Opened below the footer-height offset across the full screen width.
        dialogs.showChannelSelectDialog(0, footerHeight, screenWidth, firstLaunch, "");
    }

    public void showClickHint() {
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        // Placed at the list's top-left corner, moved in by the padding and down by one footer
        // height.
        dialogs.showInfoDialog(R.string.icon_hand_click, getString(R.string.clickthumbnail),
                location[0] + horizontalPadding, location[1] + footerHeight, false, R.drawable.bubblechat, 0);
    }

    public void showBrowseBubble(boolean allowAutoCancel, int timeout) {
        dialogs.showInfoDialog(R.string.icon_search, getString(R.string.browsechannels),
                screenWidth / 2, 0, allowAutoCancel, R.drawable.bubblechat, timeout);
    }

    public int[] getPlayerLocation() {
        View player = findViewById(R.id.player_image);
        int[] location = new int[2];
        player.getLocationOnScreen(location);
        // Returns x, y and the height of the player image, in that order.
        return new int[]{location[0], location[1], player.getHeight()};
    }

    public int[] getListLocation() {
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        return location;
    }

    // ==================== Images and caches ====================

    public void loadChannelImage(final Context ctx, final String url, final ImageView target, final Drawable placeholder) {
        // Posted to the UI thread so it can be called from a task thread.
        runOnUiThread(new Runnable() {
            public void run() {
                channelViewHelper.loadChannelImage(ctx, url, target, placeholder);
            }
        });
    }

    public void startLoadingAnimation(ImageView animationView) {
        channelViewHelper.startLoadingAnimation(animationView);
    }

    public void stopLoadingAnimation(ImageView animationView) {
        channelViewHelper.stopLoadingAnimation(animationView);
    }

    public void clearImageCaches() {
        thumbnailCache.evictAll();
    }

    public void clearCacheByName(String name) {
        // "Mem" clears only the memory cache of the live thumbnail cache; any other name releases
        // all of it.
        if (name.equals("Mem")) {
            liveThumbnailCache.evictAll();
        } else {
            // "MemAndDiskCache" and "removeFromCacheAllFiles" drop the stored files too.
            liveThumbnailCache.releaseAll();
        }
    }

    /** The image was loaded without storing it; later loads of url fetch it again. */
    public void removeCachedImage(String url) {
        // Null or empty URLs are ignored; the match is on entries containing url.
        if (url != null && !url.equals("")) thumbnailCache.removeEntriesContaining(url);
    }

    public static void clearList(List<?> list) {
        // A null list is skipped.
        if (list != null) list.clear();
    }

    /**
     * Walks the view tree recursively. Backgrounds lose their callback and image views their
     * drawable, so the drawables no longer point back at the views.
     */
    public static void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // ==================== Messages, events and feedback ====================

    public void showMessageDialog(final int iconStringRes, final String message, final String colour) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A dialog on a finishing activity has no window to attach to, so the message is
                // dropped.
                if (isFinishing()) return;
                // "RED" and "BLUE" pick their icon colours; any other value gives the white
                // default.
                String iconColour = colour.equals("RED") ? "#ff4d4d" : colour.equals("BLUE") ? "#4da6ff" : "#ffffff";
                new AlertDialog.Builder(ViewImage.this)
                        .setMessage(ChannelViewHelper.buildMessageSpannable(ViewImage.this, iconStringRes,
                                " " + message, iconColour, "#ffffff", 1))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public void setStatus(String status) {
        lastStatusControl = status;
    }

    public void sendEvent(String name, String message) {
        // Every event goes through the retention reporter.
        retentionReporter.report(name, message);
    }

    /**
     * Reports the device's anonymous id (its ANDROID_ID, the id the usage report files it under),
     * which switches the usage report on; label names the caller. onCreate reports it first.
     */
    public void logAnonymousId(String label) {
        // String.valueOf turns a null id into the text "null" before the key is sanitised.
        sendEvent("ANONYMOUS_ID", ChannelViewHelper.sanitizeKey(String.valueOf(
                android.provider.Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID))));
    }

    public void vibrateShort() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 30 ms pulse; nothing happens when there is no vibrator service.
        if (vibrator != null) vibrator.vibrate(30);
    }

    public void clearComments() {
        clearList(commentList);
        // An empty token makes the next load start from the first page.
        commentPageToken = "";
    }

    public void clearReplies() {
        clearList(replyListBuffer);
        clearList(replyList);
        // Both reply lists and the token are cleared, so the next load starts from the first page.
        replyPageToken = "";
    }

    // ==================== Lifecycle ====================

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity suspended until onResume.
        isSuspended = true;
        savedPlayerState = playerState;
        // The player state and position are saved before preferences are written, so a restart can
        // resume from them.
        if (isPlayerOk()) savedVideoTime = youTubePlayer.getCurrentTimeMillis();
        preferenceStore.saveAll();
        if (splashDialog != null) splashDialog.onPause();
        videoAdapter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isSuspended = false;
    }

    @Override
    protected void onDestroy() {
        // Set first, so code running during teardown can see the activity is going.
        isDestroyed = true;
        // Tasks stop before the receiver, caches and database they use are closed.
        stopTasks();
        dialogs.cancelAllTasks();
        unregisterReceiver(receiver);
        frameAnimator.release();
        streamController.unbindViews();
        playlistController.releaseLists();
        thumbnailCache.closeCache();
        picassoCache.closeCache();
        liveThumbnailCache.closeCache();
        DrawableCache.getInstance().clear();
        FontCache.clearCache();
        VideoDatabase.close();
        // Released only once; afterwards both flags make isPlayerOk false.
        if (youTubePlayer != null && !playerReleased) youTubePlayer.release();
        playerReleased = true;
        hasPlayer = false;
        // The superclass runs last, after everything above has been released.
        super.onDestroy();
    }
}
