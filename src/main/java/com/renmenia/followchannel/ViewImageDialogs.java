package com.renmenia.followchannel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.renmenia.followchannel.adapters.ChannelListAdapter;
import com.renmenia.followchannel.adapters.CommentAdapter;
import com.renmenia.followchannel.adapters.LiveWorldAdapter;
import com.renmenia.followchannel.adapters.MenuAdapter;
import com.renmenia.followchannel.adapters.ReplyAdapter;
import com.renmenia.followchannel.adapters.VideoAdapter;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.adapters.VideoListAdapter;
import com.renmenia.followchannel.api.CommentRepliesLoadTask;
import com.renmenia.followchannel.api.CommentsLoadTask;
import com.renmenia.followchannel.api.InsertCommentTask;
import com.renmenia.followchannel.api.ReplyInsertTask;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.cache.PicassoCache;
import com.renmenia.followchannel.preferences.CommentItem;
import com.renmenia.followchannel.preferences.VideoDetails;
import com.renmenia.followchannel.tasks.ChannelSelectTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Manages all dialogs, popups, and their associated logic for the ViewImage activity.
 * <p>
 * Contains:
 * - Comment/reply dialogs
 * - Channel list dialogs (live now, live recommendations, browse)
 * - Play options dialog
 * - Info/help dialogs
 */
public class ViewImageDialogs {

    // ==================== DIALOG INSTANCES ====================
    /** Dialog showing replies to a comment. */
    private Dialog replyDialog;
    /** Dialog showing all comments for a video. */
    private Dialog commentsDialog;
    /** Dialog showing channel lists (live, recommendations, browse/search results). */
    private Dialog channelDialog;
    /** Header text showing loading/updating status. */
    public TextView updatingText;
    /** Help dialogs queued to be shown together. */
    private static Vector<Dialog> helpDialogs;

    // ==================== DIALOG STATE ====================
    /** Size requested for the profile image in the reply dialog. */
    private int authorImageSize;
    /** Search text for channel browse. */
    private String searchText = "";
    /** Sort order for comments. Changed by sort button. */
    public String sortOrder = null;
    /** Title of the video whose comments are displayed. */
    private String commentsVideoTitle = "";
    /** Whether the reply dialog is currently open. */
    private boolean replyDialogOpen = false;
    /** Whether ads are enabled in the current dialog. */
    private boolean adEnabled = false;
    /** Scroll position for live list. */
    private static int liveListScrollPosition;
    private final int commentLimit = 10;
    /** Scroll position for channel list. */
    private static int channelListScrollPosition;
    /** Whether to clear adapter on dialog dismiss. */
    private boolean clearAdapterOnDismiss = true;

    // ==================== DIALOG STATE ====================
    /** Play option that is disabled (3 when all are disabled). */
    private int disabledPlayOption = -1;
    /** Number of help dialogs queued before they are shown together. */
    private int helpDialogCount;

    // ==================== UI ELEMENTS ====================
    /** Toggles the sort order of replies. */
    private Button sortButton;
    /** Footer text of the reply list. */
    private TextView footerText;
    /**
     * Spinner in the reply list footer. loadReplies hands it to each CommentRepliesLoadTask
     * together with footerText and footerView, so the task can switch between spinner and label.
     */
    private ProgressBar footerSpinner;
    /** Footer view of the reply list. */
    private View footerView;
    /**
     * Label in the comments list footer. loadMoreComments passes it to every CommentsLoadTask it
     * creates, and the footer click listener sets it to the no-more-results text on the last page.
     */
    private TextView commentsFooterText;
    /**
     * Spinner in the comments list footer, sized from footerHeight and tinted in
     * showCommentsDialog, then handed to each CommentsLoadTask.
     */
    private ProgressBar commentsFooterSpinner;
    /** Channel select dialog is showing. */
    private boolean channelSelectOpen = false;
    /** Footer view of the comments list. */
    private View commentsFooterView;
    /** Publish button of the dialog that posted last. */
    private Button publishButton;
    /** Comment input of the dialog that posted last. */
    private EditText commentInput;

    // ==================== ASYNC TASK MANAGEMENT ====================
    private CommentsLoadTask commentsLoadTask;
    /**
     * Reply page loader started by loadReplies. It is kept so the reply dialog's dismiss listener,
     * dismissCommentDialogs and cancelAllTasks can cancel it.
     */
    private CommentRepliesLoadTask replyLoadTask;
    /**
     * Channel search task of the channel-select dialog. isTaskRunning(searchTask) blocks a new
     * search while one is pending or running, and the dialog's dismiss listener cancels it.
     */
    private ChannelSelectTask searchTask;
    /**
     * Comment post task started by the comments dialog's publish button, on the thread pool
     * executor. The comments dismiss listener and cancelAllTasks cancel it.
     */
    private InsertCommentTask commentPostTask;
    /** User submitted search via keyboard action. */
    private boolean searchSubmitted = false;
    /** Adapter of the reply list. */
    public ReplyAdapter replyAdapter;

    // ==================== REFERENCES ====================
    private final WeakReference<ViewImage> viewImageRef;
    /** Strong reference for convenience (same object as viewImageRef). */
    final ViewImage viewImage;
    /** Loads and caches images for display. */
    private ChannelViewHelper imageLoader;
    /** Dialog has been expanded to full height. */
    private boolean dialogExpanded = false;
    /** Full size image dialog is showing. */
    private boolean bigImageOpen = false;
    /** Supplies the Picasso instance. */
    private PicassoCache picassoCache;
    /** Loads and caches bitmaps. */
    private Picasso picassoInstance;
    /** Manages keyboard show/hide. */
    private InputMethodManager inputMethodManager;

    /**
     * Banner of the dialog that last called loadAdBanner. Each later banner overwrites this
     * reference. Dismiss listeners destroy it when their own adEnabled and embed checks pass, and
     * cancelAllTasks destroys it unconditionally.
     */
    private AdView adView;
    /**
     * Reply post task started from the reply dialog's publish button. It is cancelled when that
     * dialog is dismissed or cancelAllTasks runs.
     */
    private ReplyInsertTask replyPostTask;
    /**
     * When true, loadAdBanner does nothing, the comments dialog hides its banner frame, and the
     * image viewers and channel-select dialog skip their interstitial on dismiss.
     */
    private boolean isEmbedded;
    /**
     * Set once by the constructor. When true, showSubscribeMenu leaves out the browse-channels
     * entry and shifts click positions to match.
     */
    private boolean fromChannelPage;

    /**
     * Constructor. Initializes references.
     *
     * @param viewImage    Reference to main ViewImage activity.
     * @param isEmbedded   Whether this is running in embedded mode.
     * @param fromChannelPage True if opened from channel page.
     * @param channelViewHelper      Image loader instance.
     * @param picassoCache      Supplies the Picasso instance.
     */
    public ViewImageDialogs(ViewImage viewImage, boolean isEmbedded,
                            boolean fromChannelPage, ChannelViewHelper channelViewHelper,
                            PicassoCache picassoCache) {
        // The helper is used for the reply avatar load and for sizing menu dialogs after they
        // show.
        this.imageLoader = channelViewHelper;
        this.picassoCache = picassoCache;
        // The Picasso instance is fetched once and used by both image viewers. Cache releases go
        // through picassoCache instead.
        this.picassoInstance = picassoCache.getPicasso();
        // Both scroll positions are static, yet a new instance resets them, so lists reopened
        // through a new ViewImageDialogs start at the top.
        liveListScrollPosition = 0;
        channelListScrollPosition = 0;
        // viewImage is read from the weak reference right away, while the caller still holds the
        // activity, so get() returns the object that was passed in.
        this.viewImageRef = new WeakReference<>(viewImage);
        this.viewImage = this.viewImageRef.get();
        // The input method service is looked up once and reused to toggle the soft keyboard after
        // posting, searching or focus changes.
        this.inputMethodManager = (InputMethodManager) this.viewImage.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both flags are fixed for the life of this object. None of the methods below change them.
        this.isEmbedded = isEmbedded;
        this.fromChannelPage = fromChannelPage;
    }

    /**
     * Opens privacy policy in WebView (fullscreen dialog).
     */
    private void showPrivacyPolicy(Context context) {
        // R.style.FullScreen makes the policy page cover the whole screen, unlike the positioned
        // popups elsewhere in this class.
        final Dialog dialog = new Dialog(context, R.style.FullScreen);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is missing or inflation gives null, the method returns quietly
        // and no dialog appears.
        View infoView = (inflater != null) ? inflater.inflate(R.layout.info, null) : null;
        if (infoView == null) return;

        // The asset file name comes from a string resource, so the resource system chooses which
        // page under assets/www is loaded.
        String privacyFileName = context.getResources().getString(R.string.privacy_policy);
        WebView webView = (WebView) infoView.findViewById(R.id.privacypolice);

        int fontSize = (int) context.getResources().getDimension(R.dimen.webtext);
        webView.getSettings().setDefaultFontSize(fontSize);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.loadUrl("file:///android_asset/www/" + privacyFileName);

        // FEATURE_NO_TITLE has to be requested before setContentView. The platform throws if a
        // window feature is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(infoView);
        dialog.show();
    }

    /**
     * Loads AdMob banner into dialog. Clears the banner background once loaded.
     */
    private void loadAdBanner(final FrameLayout banner, Dialog parentDialog) {
        // Callers set adEnabled while building the dialog, and this runs later from onShow. The
        // check therefore uses whatever value the most recently built dialog left.
        if (!isEmbedded && adEnabled) {
            // The AdView is looked up inside the dialog's own content and stored in adView, so the
            // dismiss listener can destroy it.
            adView = (AdView) parentDialog.findViewById(R.id.adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLoaded() {
                    // On failure the placeholder background stays because the failure callback
                    // does nothing.
                    banner.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                }
            });

            // A default request with no extra parameters. loadAd returns at once and reports the
            // outcome through the listener above.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Stops loading animation. Clears background. Resets adapter position.
     */
    private void hideLoadingAnimation(VideoListAdapter adapter, ImageView view) {
        // The cast expects the view's background to be an AnimationDrawable or null. A null
        // background only skips the stop call.
        AnimationDrawable animation = (AnimationDrawable) view.getBackground();
        if (animation != null) {
            animation.stop();
        }
        // Clearing the background drops the animation drawable from the view, and GONE removes the
        // spinner from layout as well as from sight.
        BackgroundCompat.setBackgroundCompat(view, null);
        view.setVisibility(View.GONE);
        if (adapter != null) {
            // -1 means no row is selected. The adapter is null when called from the full-size image
            // dialog.
            adapter.setSelectedPosition(-1);
        }
    }

    /**
     * Opens full-size image dialog at clicked item.
     */
    private void showBigImagePlayer(final String url, final View controlImage) {
        // This guards against a second tap while a viewer is open or still loading. The flag is
        // cleared in the dismiss listener and in the load-error callback.
        if (bigImageOpen) return;
        bigImageOpen = true;

        // controlImage must sit directly inside a RelativeLayout that also holds the
        // R.id.animation view. Any other parent type makes this cast fail.
        RelativeLayout parent = (RelativeLayout) controlImage.getParent();
        final ImageView animationView = (ImageView) parent.findViewById(R.id.animation);
        // The spinner view is sized to the header height in both directions, so it is square.
        animationView.getLayoutParams().height = ViewImage.headerSize;
        animationView.getLayoutParams().width = ViewImage.headerSize;
        animationView.requestLayout();

        // R.style.hidetitle gives a title-less dialog. An outside touch cancels it, and cancelling
        // also runs the dismiss listener.
        Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();
        // Without a window nothing can be laid out or positioned, so the user gets the generic
        // error message instead.
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        // The sddefault layout provides the R.id.image view that receives the picture.
        dialog.setContentView(R.layout.sddefault);

        // The backdrop #E6000000 is black with alpha 0xE6 (230 of 255, about 90% opaque).
        ChannelViewHelper.setupPopupWindow(window, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                new ColorDrawable(android.graphics.Color.parseColor("#E6000000")),
                Gravity.TOP);

        final ImageView bigImg = (ImageView) dialog.findViewById(R.id.image);

        // A null or empty URL shows the player's current drawable right away. A real URL starts
        // the spinner and lets the image fill the window while Picasso loads it.
        if (url == null || url.equals("")) {
            bigImg.setImageDrawable(viewImage.getPlayerDrawable());
        } else {
            viewImage.startLoadingAnimation(animationView);
            // MATCH_PARENT lets the image fill the full-screen window. centerInside in the request
            // keeps the picture's aspect ratio inside that box.
            bigImg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            bigImg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                viewImage.sendEvent("control", "BigPlayerImage");
                // showTime is 800 ms after the dialog appears. Taps on the image before then are
                // ignored, so a touch still in progress as the dialog opens does not close it.
                final long showTime = System.currentTimeMillis() + 800;
                // Passing a null adapter is allowed here. hideLoadingAnimation only resets a
                // selected row when an adapter is given, and this viewer has no list row.
                ViewImageDialogs.this.hideLoadingAnimation(null, animationView);
                bigImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (showTime > System.currentTimeMillis()) return;
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewImage.setStatus("setOnDismissListener A15");
                bigImageOpen = false;
                controlImage.setLongClickable(true);
                // The cached entry for this URL is removed and the drawable unbound, so the
                // full-screen bitmap can be reclaimed once the viewer closes.
                viewImage.removeCachedImage(url);
                bigImg.setImageDrawable(null);
                ViewImage.unbindDrawables(bigImg);
                // The interstitial is considered only outside embedded mode, and shows only if one
                // has already finished loading.
                if (!isEmbedded) {
                    if (viewImage.interstitialAd.isAdLoaded()) {
                        viewImage.interstitialAd.showAd();
                    }
                }
                viewImage.setStatus("setOnDismissListener A16");
                System.gc();
            }
        });

        if (url == null || url.equals("")) {
            dialog.show();
        } else {
            // NO_CACHE skips the memory and disk cache lookups, and NO_STORE keeps the result out
            // of both. Each open therefore downloads the image again and leaves nothing cached.
            // resize with centerInside scales it to fit the screen.
            picassoInstance.load(url)
                    .memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                    .resize(ViewImage.screenWidth, ViewImage.screenHeight)
                    .centerInside()
                    .tag("ShowBigImagePlayer")
                    .into(bigImg, new Callback() {

                        @Override
                        public void onSuccess() {
                            viewImage.stopLoadingAnimation(animationView);
                            // The dialog is shown only after the bitmap arrives, so a failed load
                            // never opens an empty viewer.
                            dialog.show();
                        }

                        @Override
                        public void onError(Exception e) {
                            viewImage.logAnonymousId("ShowBigImagePlayer");
                            viewImage.stopLoadingAnimation(animationView);
                            viewImage.showMessageDialog(
                                    R.string.icon_confirm_cancel,
                                    viewImage.getResources().getString(R.string.anerroroccurred),
                                    "RED");
                            // Resetting the flag after an error lets the next tap try again,
                            // because no dialog was shown whose dismiss would reset it.
                            bigImageOpen = false;
                            System.gc();
                        }
                    });
        }
    }

    /**
     * Opens medium thumbnail dialog at clicked item.
     */
    private void showMiniThumbnail(final String url, View view, final VideoListAdapter adapter) {
        // A missing URL shows an error and returns before bigImageOpen is set or a row is marked
        // as selected.
        if (url == null || url.equals("") || url.isEmpty()) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }
        // Set before loading, so openMiniImage ignores further taps until the dialog is dismissed
        // or the load fails.
        bigImageOpen = true;
        // As in the banner viewer, the tapped view's parent must be a RelativeLayout that contains
        // the R.id.animation spinner.
        RelativeLayout parent = (RelativeLayout) view.getParent();
        final ImageView animationView = (ImageView) parent.findViewById(R.id.animation);
        // A row already marked as selected has its animation stopped and its selected position
        // cleared first.
        if (adapter.getSelectedPosition() != -1) {
            ViewImageDialogs.this.hideLoadingAnimation(adapter, animationView);
        }

        viewImage.startLoadingAnimation(animationView);
        // The animation view's tag must be an Integer row position; this row becomes the selected
        // one until the dialog closes or the load fails.
        adapter.setSelectedPosition(((Integer) animationView.getTag()).intValue());

        // The thumbnail dialog closes on an outside touch, and that cancel also runs its dismiss
        // listener.
        Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        dialog.setContentView(R.layout.sddefault);

        // Unlike the banner viewer's dimmed backdrop, this one is fully transparent, so the list
        // stays visible around the thumbnail.
        ChannelViewHelper.setupPopupWindow(window, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                new ColorDrawable(android.graphics.Color.parseColor("#00000000")),
                Gravity.TOP);

        final ImageView bigImg = (ImageView) dialog.findViewById(R.id.image);

        // The image fills the window, and centerInside in the request keeps the thumbnail's
        // proportions.
        bigImg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        bigImg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // As in the banner viewer, taps within 800 ms of showing are ignored, so the
                // opening touch cannot close the thumbnail.
                final long showTime = System.currentTimeMillis() + 800;
                viewImage.sendEvent("control", "ThumbnailBig");
                // Showing the dialog ends the row's spinner and clears the adapter's selected
                // position, so the row no longer looks busy.
                ViewImageDialogs.this.hideLoadingAnimation(adapter, animationView);
                bigImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (showTime > System.currentTimeMillis()) return;
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewImage.setStatus("setOnDismissListener A17");
                // On dismiss the spinner is stopped and the URL dropped from the cache. An
                // interstitial may follow outside embedded mode, and the flag reopens thumbnails.
                viewImage.stopLoadingAnimation(animationView);
                viewImage.removeCachedImage(url);
                if (!isEmbedded) {
                    if (viewImage.interstitialAd.isAdLoaded()) {
                        viewImage.interstitialAd.showAd();
                    }
                }
                bigImageOpen = false;
                viewImage.setStatus("setOnDismissListener A18");
            }
        });

        // Crops the borders of thumbnails up to 640 px wide
        Transformation transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Bitmaps wider than 640 px are returned unchanged. Returning the source itself is
                // allowed by Picasso's Transformation contract and needs no recycle.
                if (source.getWidth() > 640) {
                    return source;
                }
                int bitmapHeight = source.getHeight();
                int bitmapWidth = source.getWidth();
                // Default crop for narrower bitmaps: x and y start at 1 and the size shrinks by 2,
                // so one pixel is trimmed from each edge. A 480x360 source becomes 478x358.
                int topPos = 1;
                int bottomPos = 2;
                int leftPos = 1;
                int rightPos = 2;

                // At exactly 640 px wide the crop keeps a 354 px band centred vertically. A height
                // of 480 gives topPos 63 and bottomPos 126, keeping rows 63 to 416. Width loses 5
                // px on the left and 5 px on the right, leaving 630.
                if (source.getWidth() == 640) {
                    topPos = (bitmapHeight - 354) / 2;
                    bottomPos = topPos * 2;
                    leftPos = 5;
                    rightPos = 10;
                }

                // createBitmap copies the given region into a new bitmap. The source is then
                // recycled, as Picasso requires when a transformation returns a different bitmap.
                Bitmap bitmap = Bitmap.createBitmap(source, leftPos, topPos, bitmapWidth - rightPos, bitmapHeight - bottomPos);

                source.recycle();
                return bitmap;
            }

            @Override
            public String key() {
                // Picasso folds key() into its cache key to tell transformations apart. A fixed
                // string means every use of this crop shares one key.
                return "transformation desiredWidth";
            }
        };

        // Same no-cache policy as the banner viewer, plus the border crop, and scaled to fit the
        // screen.
        picassoInstance.load(url)
                .memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                .transform(transformation)
                .resize(ViewImage.screenWidth, ViewImage.screenHeight)
                .centerInside()
                .tag("openDialogVideoImageMini")
                .into(bigImg, new Callback() {

                    @Override
                    public void onSuccess() {
                        // The dialog is shown only once the bitmap is in place. onShow then stops
                        // the row spinner that has been running since the tap.
                        dialog.show();
                        System.gc();
                    }

                    @Override
                    public void onError(Exception e) {
                        // The failure is logged with the same tag as the request before the user
                        // sees the error message.
                        viewImage.logAnonymousId("openDialogVideoImageMini");
                        // On failure the row's animation is stopped and its selected position is
                        // reset to -1.
                        ViewImageDialogs.this.hideLoadingAnimation(adapter, animationView);
                        viewImage.showMessageDialog(
                                R.string.icon_confirm_cancel,
                                viewImage.getResources().getString(R.string.anerroroccurred),
                                "RED");
                        bigImageOpen = false;
                        System.gc();
                    }
                });
    }

    /**
     * Shows replies dialog for a comment.
     */
    private void showCommentReplies(final String commentAuthor, final String commentBody, final String iconUrl, Drawable iconPlaceholder,
                                    int itemPosition, final String threadId, Long replyCount) {
        // Get comment from list
        CommentItem selectedComment = ViewImage.commentList.get(itemPosition - 1);
        // itemPosition is a ListView position that counts the header row, so the comment is read
        // at itemPosition - 1. Its id is what the footer and onShow fetch reply pages for.
        final String commentId = selectedComment.getCommentId();

        // Get reply count to decide whether to load replies
        Long replies = selectedComment.getReplyCount();
        final boolean hasReplies = (replies > 0);

        // Clean icon URL
        String iconBaseUrl = iconUrl.split("\\?sz")[0];

        // replyDialog is a field so that loadReplies and dismissCommentDialogs reach the dialog
        // that is currently open.
        replyDialog = new Dialog(viewImage, R.style.hidetitle);
        replyDialog.setCanceledOnTouchOutside(true);

        final Window window = replyDialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        // A new ReplyAdapter replaces the public field each time this dialog is built. The sort
        // button calls its refreshComments after reordering.
        replyAdapter = new ReplyAdapter(viewImage, this);

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoView = inflater.inflate(R.layout.custom, null);

        final ListView replyListView = (ListView) infoView.findViewById(R.id.listView1);
        final View headerLayout = inflater.inflate(R.layout.indusercom2, null);

        // footerView, footerText and footerSpinner are fields because loadReplies passes them to
        // every CommentRepliesLoadTask it creates.
        footerView = inflater.inflate(R.layout.listfooter, null);

        sortButton = (Button) headerLayout.findViewById(R.id.Sort_Button);

        // Replies start in oldest-first order. The sort button starts hidden, and loadReplies
        // hands it to the reply task.
        sortOrder = viewImage.getResources().getString(R.string.dateaddedoldest);

        sortButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage,
                R.string.icon_sort, sortOrder, "#B3FFFFFF", "#B3FFFFFF", 1));

        sortButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        sortButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextviewfooter), viewImage));
        sortButton.setVisibility(View.GONE);
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button toggles between the two order labels and reverses replyList in place.
                // Nothing is reloaded, so the order flips whatever replies are loaded so far.
                if (sortOrder.equals(viewImage.getResources().getString(R.string.dateaddedoldest))) {
                    sortOrder = viewImage.getResources().getString(R.string.dateaddednewest);
                } else {
                    sortOrder = viewImage.getResources().getString(R.string.dateaddedoldest);
                }
                sortButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_sort,
                        sortOrder, "#B3FFFFFF", "#B3FFFFFF", 1));

                Collections.reverse(ViewImage.replyList);
                replyAdapter.refreshComments();
            }
        });

        final Button insertReplyButton = (Button) headerLayout.findViewById(R.id.PlayOptions);
        insertReplyButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        insertReplyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextviewfooter), viewImage));
        final LinearLayout insertReplyLayout = (LinearLayout) headerLayout.findViewById(R.id.LayoutInsertReply);
        // The inline reply box starts collapsed when the comment already has replies or no account
        // is signed in. It starts open only for a signed-in user on a comment with no replies.
        if (replyCount > 0 || ViewImage.accountName.equals("")) {
            insertReplyButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage,
                    R.string.icon_reply_show, viewImage.getResources().getString(R.string.reply), "#B3FFFFFF", "#B3FFFFFF", 1));
            insertReplyLayout.setVisibility(View.GONE);
        } else {
            insertReplyButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage,
                    R.string.icon_reply_hide, viewImage.getResources().getString(R.string.reply), "#B3FFFFFF", "#B3FFFFFF", 1));
            insertReplyLayout.setVisibility(View.VISIBLE);
        }
        insertReplyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Signed-out users get a sign-in message instead of a reply box. Signed-in users
                // toggle the box and switch the icon between show and hide.
                if (ViewImage.accountName.equals("")) {
                    viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                            viewImage.getResources().getString(R.string.sig_in_comment), "WHITE");
                    return;
                }
                if (insertReplyLayout.getVisibility() == View.GONE) {
                    insertReplyLayout.setVisibility(View.VISIBLE);
                    insertReplyButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_reply_hide,
                            viewImage.getResources().getString(R.string.reply), "#B3FFFFFF", "#B3FFFFFF", 1));
                } else {
                    insertReplyButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_reply_show,
                            viewImage.getResources().getString(R.string.reply), "#B3FFFFFF", "#B3FFFFFF", 1));
                    insertReplyLayout.setVisibility(View.GONE);
                }
            }
        });

        // The reply footer shows show-more text in yellow but starts hidden. Its height matches
        // the spinner so both fill the same footer row.
        footerText = (TextView) footerView.findViewById(R.id.TextViewFooter);
        footerText.setTextColor(android.graphics.Color.parseColor("#FFFF00"));
        footerText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextviewfooter), viewImage));
        footerText.setText(viewImage.getResources().getString(R.string.showmore));
        footerText.getLayoutParams().height = ViewImage.footerHeight;
        footerText.setTag("footerview");
        footerText.setVisibility(View.GONE);

        footerSpinner = (ProgressBar) footerView.findViewById(R.id.spinner);
        footerSpinner.setTag("spinnerfooter");
        footerSpinner.getLayoutParams().height = ViewImage.footerHeight;
        // The spinner is footerHeight tall and two thirds of that wide. With a 90 px footer it is
        // 90 - 30 = 60 px wide.
        footerSpinner.getLayoutParams().width = ViewImage.footerHeight - (ViewImage.footerHeight / 3);
        footerSpinner.getIndeterminateDrawable().setColorFilter(android.graphics.Color.parseColor("#84b2dc"), android.graphics.PorterDuff.Mode.MULTIPLY);

        ImageView iconImage = (ImageView) headerLayout.findViewById(R.id.UserImage);

        // With the aspect-ratio option the avatar scales with footerHeight. footerHeight 90 and
        // aspectRatio 1.5 give 135 px, and the cast truncates any fraction.
        int iconSize = (int) (ViewImage.useAspectRatio ?
                ViewImage.footerHeight * ViewImage.aspectRatio : ViewImage.footerHeight);
        iconImage.getLayoutParams().width = iconSize;
        iconImage.getLayoutParams().height = iconSize;

        TextView accountNameText = (TextView) headerLayout.findViewById(R.id.Acount_Name);
        accountNameText.setTextColor(android.graphics.Color.WHITE);
        accountNameText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        accountNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentmyuser), viewImage));

        final EditText commentEditText = (EditText) headerLayout.findViewById(R.id.editTextResult);
        commentEditText.setTextColor(android.graphics.Color.WHITE);
        commentEditText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotobold.ttf"));
        commentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextedit), viewImage));
        commentEditText.setFocusableInTouchMode(true);

        // With no account name, checkChannelAccount is called and the name and avatar views keep
        // their layout defaults. Otherwise the name is shown and the avatar loads with
        // R.drawable.photo as placeholder.
        if (ViewImage.accountName.equals("")) {
            viewImage.checkChannelAccount();
        } else {
            accountNameText.setText(ViewImage.accountName);
            viewImage.loadChannelImage(viewImage,
                    ViewImage.accountImageUrl + "?sz=" + ViewImage.footerHeight,
                    iconImage, DrawableCache.getInstance()
                            .loadDrawable(viewImage, R.drawable.photo));
        }

        final Button replyPublishButton = (Button) headerLayout.findViewById(R.id.buttonPublish);
        replyPublishButton.setTextColor(android.graphics.Color.WHITE);
        replyPublishButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        replyPublishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextbuttom), viewImage));
        replyPublishButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_publish,
                viewImage.getResources().getString(R.string.post), "#ffffff", "#ffffff", 1));
        replyPublishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click gives short haptic feedback, then drops focus from the reply input
                // before its checks.
                viewImage.vibrateShort();

                commentEditText.clearFocus();
                // The input and button are disabled before the checks, so a double tap cannot
                // start two posts. Empty text or no account re-enables both.
                commentEditText.setEnabled(false);
                replyPublishButton.setEnabled(false);
                // toggleSoftInput flips the keyboard state: it hides the keyboard if it is showing
                // and shows it otherwise.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                if (commentEditText.getText().toString().equals("")) {
                    replyPublishButton.setEnabled(true);
                    commentEditText.setEnabled(true);
                    return;
                }
                // Here the account is checked only after both controls are disabled, so both are
                // re-enabled before the error message appears.
                if (ViewImage.accountName.equals("")) {
                    replyPublishButton.setEnabled(true);
                    commentEditText.setEnabled(true);
                    viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                            viewImage.getResources().getString(R.string.anerroroccurred), "RED");
                    return;
                }
                try {
                    viewImage.showChannelIcon(viewImage, viewImage.channelIcon, true);
                    // The button and input are stored in the shared fields, so enablePublishButton
                    // and setCommentText act on this dialog's controls.
                    publishButton = replyPublishButton;
                    commentInput = commentEditText;
                    // ReplyInsertTask receives the raw input text and threadId and runs on
                    // AsyncTask's default executor. Any exception while starting it is caught and
                    // dropped.
                    replyPostTask = new ReplyInsertTask(viewImage,
                            commentEditText.getText().toString(), threadId);
                    replyPostTask.execute();
                } catch (Exception ex) {
                }
            }
        });

        footerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                footerView.setEnabled(false);
                // The token "No More" marks the last page, so a tap only shows the no-more-results
                // message. Any other token requests the next page of replies.
                if (ViewImage.replyPageToken.equals("No More")) {
                    footerText.setText(viewImage.getResources().getString(R.string.nomoreresults));
                } else {
                    ViewImageDialogs.this.loadReplies(commentId);
                }
            }
        });

        // Header and footer are added before setAdapter. On older platform versions addHeaderView
        // is not allowed after an adapter has been set.
        replyListView.addHeaderView(headerLayout);
        replyListView.addFooterView(footerView);
        replyListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        replyListView.setDividerHeight(1);
        replyListView.setAdapter(replyAdapter);

        commentEditText.getTop();

        replyListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The dialog starts at WRAP_CONTENT height. Once the list's bottom passes 90% of
                // the screen, the window switches to MATCH_PARENT. With screenHeight 1920 the
                // threshold is 1920 - 192 = 1728 px.
                if (!dialogExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    // dialogExpanded is a field shared with the comments and channel-search
                    // dialogs. Only the channel-search button and that dialog's dismiss listener
                    // set it back to false.
                    dialogExpanded = true;
                }
            }
        });

        // Pressed rows get a colour with zero alpha, so the reply list shows no press highlight.
        // Unpressed rows use an empty StateListDrawable.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#00ff0000")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        replyListView.setSelector(states);

        replyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping any row re-enables the publish button and clears input focus, which
                // closes the keyboard through the focus change.
                replyPublishButton.setEnabled(true);
                commentEditText.clearFocus();
            }
        });

        // Content is set before the footer visibility and header sizing below. All of these run
        // before show, so the first layout already uses them.
        replyDialog.setContentView(infoView);
        // Replies are fetched only when the comment has some, in onShow once the reply state is
        // reset. Otherwise the footer and spinner stay hidden.
        if (!hasReplies) {
            footerText.setVisibility(View.GONE);
            footerSpinner.setVisibility(View.GONE);
        }

        // columnWidth is half the panel, and borderWidth is columnWidth / 30 in integer division
        // before widening to float. panelWidth 600 gives a columnWidth of 300 and a borderWidth of
        // 10.
        final int columnWidth = ViewImage.panelWidth / 2;

        final float borderWidth = columnWidth / 30;

        final TextView commentBodyText = (TextView) headerLayout.findViewById(R.id.TextViewComment);
        commentBodyText.setTextColor(0xffd8d8d8);
        commentBodyText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        commentBodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentreplies), viewImage));

        final TextView commentOverflowText = (TextView) headerLayout.findViewById(R.id.TextViewComment2);
        commentOverflowText.setTextColor(0xffd8d8d8);
        commentOverflowText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        commentOverflowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentreplies), viewImage));

        final ImageView authorImage = (ImageView) headerLayout.findViewById(R.id.image);
        // Tapping the author's picture closes the reply dialog.
        authorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                replyDialog.dismiss();
            }
        });

        LinearLayout rightColumnLayout = (LinearLayout) headerLayout.findViewById(R.id.TextViewRightLayout);
        // The right text column gets the rest of its half, which is columnWidth minus one border.
        // The layout listener below sets the same params again.
        LayoutParams rightParams = new LayoutParams((int) (columnWidth - borderWidth), LayoutParams.WRAP_CONTENT);
        rightColumnLayout.setLayoutParams(rightParams);

        // The full comment is set before the layout listener is added, so the listener can read
        // its real line count after the first measure.
        commentBodyText.setText(commentBody);
        commentBodyText.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        Rect bounds = new Rect();

                        int length = commentBody.length() < 10 ? commentBody.length() : 10;
                        String sample = commentBody.substring(0, length);
                        commentBodyText.getPaint().getTextBounds(sample, 0,
                                1, bounds);


                        // maxLines is how many text lines fit in a height equal to columnWidth.
                        // With columnWidth 300 and a font spacing of 40 px that is 7 lines (7.5
                        // truncated) and maxHeight 280.
                        float lineHeight = commentBodyText.getPaint().getFontSpacing();
                        int maxLines = (int) (columnWidth / lineHeight);

                        int maxHeight = (int) (lineHeight * maxLines);

                        // The avatar size is the text block height minus one border. A maxHeight
                        // of 280 with a border of 10 gives 270.
                        authorImageSize = maxHeight - (int) borderWidth;

                        LinearLayout bothOfThemLayout = (LinearLayout) headerLayout.findViewById(R.id.BothOfThemLayout);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bothOfThemLayout.getLayoutParams();
                        // The row holding the image and the text column is fixed at maxHeight, the
                        // height of maxLines text lines.
                        params.height = maxHeight;
                        bothOfThemLayout.setLayoutParams(params);

                        LinearLayout userImageLayout = (LinearLayout) headerLayout.findViewById(R.id.ImageUserLayout);
                        // The image column is exactly columnWidth wide, with an equal border on
                        // every side.
                        LayoutParams userParams = new LayoutParams(columnWidth, LayoutParams.WRAP_CONTENT);
                        userImageLayout.setLayoutParams(userParams);
                        userImageLayout.setPadding((int) borderWidth,
                                (int) borderWidth,
                                (int) borderWidth, (int) borderWidth);

                        LinearLayout rightColumnLayout = (LinearLayout) headerLayout.findViewById(R.id.TextViewRightLayout);
                        LayoutParams rightParams = new LayoutParams((int) (columnWidth - borderWidth), LayoutParams.WRAP_CONTENT);
                        rightColumnLayout.setLayoutParams(rightParams);

                        // The overflow text gets side borders only, so it lines up under both
                        // columns.
                        commentOverflowText.setPadding((int) borderWidth, 0, (int) borderWidth, 0);

                        // getLayout() can be read here because the callback runs after the
                        // TextView has been laid out with the full comment.
                        int lineCount = commentBodyText.getLayout().getLineCount();

                        // If the comment fits beside the image, only a top padding is added.
                        // Otherwise it is split so that the overflow continues in
                        // commentOverflowText underneath.
                        if (lineCount < maxLines) {
                            rightColumnLayout.setPadding(0, (int) borderWidth, 0, 0);
                        } else {
                            // Text beyond the lines next to the image continues below it
                            int lineStart = commentBodyText.getLayout().getLineEnd(maxLines - 1);

                            // getLineEnd(maxLines - 1) is the offset just past the last line that
                            // fits. commentBodyText therefore keeps exactly maxLines lines and
                            // commentOverflowText gets the remainder.
                            commentBodyText.setText(commentBody.substring(0, lineStart));
                            commentOverflowText.setText(commentBody.substring(lineStart, commentBody.length()));
                            commentOverflowText.setVisibility(View.VISIBLE);

                            LinearLayout.LayoutParams bottomParams =
                                    new LinearLayout.LayoutParams((int) (columnWidth - borderWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Gravity.BOTTOM on the right column keeps the clipped text aligned
                            // with the bottom of the image row.
                            bottomParams.gravity = Gravity.BOTTOM;
                            rightColumnLayout.setLayoutParams(bottomParams);

                        }

                        // The listener removes itself so the split happens once. Another pass
                        // would split the already shortened text again.
                        BackgroundCompat.removeLayoutListener(commentBodyText.getViewTreeObserver(), this);
                    }
                });

        TextView videoTitleText = (TextView) headerLayout.findViewById(R.id.TextViewVideoTitle);
        videoTitleText.setTextColor(android.graphics.Color.WHITE);
        videoTitleText.setPadding(10, 0, 10, 0);
        videoTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttitle), viewImage));
        videoTitleText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotobold.ttf"));
        // The title is the one stored by the last showCommentsDialog call. It is empty if no
        // comments dialog has been built yet.
        videoTitleText.setText(commentsVideoTitle);

        TextView legalText = (TextView) headerLayout.findViewById(R.id.TextViewAvisoLegal);
        legalText.setTextColor(android.graphics.Color.LTGRAY);
        legalText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        legalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentrepliesavisolegal), viewImage));
        // The legal note is a fixed prefix plus the policy-and-safety string, padded by one border
        // on each side.
        legalText.setText("(*) " + viewImage.getResources().getString(R.string.policyandsafety));
        legalText.setPadding((int) borderWidth,
                (int) borderWidth,
                (int) borderWidth,
                (int) borderWidth);

        TextView authorText = (TextView) headerLayout.findViewById(R.id.TextViewDescription);
        authorText.setTextColor(android.graphics.Color.YELLOW);
        authorText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentrepliesuserimage), viewImage));
        authorText.setPadding(10, 0, 10, 0);

        authorText.setText(commentAuthor);
        authorText.setMaxWidth(columnWidth);
        authorText.setBackgroundColor(android.graphics.Color.BLACK);
        // A black background at alpha 80 of 255, about 31%, sits behind the yellow author name.
        authorText.getBackground().setAlpha(80);
        // An extra spacing of -2 px with multiplier 1 tightens the lines of long author names.
        authorText.setLineSpacing(-2, 1);

        // The dialog is passed x = screenWidth - panelWidth and a width of panelWidth. With
        // screenWidth 1920 and panelWidth 600 it sits at x = 1320 with the top at 0.
        ChannelViewHelper.setupPopupWindow(window, ViewImage.screenWidth - ViewImage.panelWidth, 0,
                ViewImage.panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT, new ColorDrawable(android.graphics.Color.parseColor("#E6630000")),
                Gravity.TOP);

        replyDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                viewImage.sendEvent("control", "ViewCommentsReply");
                // Reply state is reset on every show before the first page is requested. The task
                // then starts from an empty buffer, an empty list and a blank page token.
                ViewImage.replyListBuffer.clear();
                ViewImage.replyList = new ArrayList<>();
                ViewImage.replyPageToken = "";
                if (hasReplies) loadReplies(commentId);
                // While this flag is true, the comments dialog ignores touches on its root, so
                // closing the replies does not close the comments under them.
                replyDialogOpen = true;

                // Any touch that reaches the root view, meaning no child handled it, dismisses the
                // reply dialog. Returning false leaves the event unconsumed.
                replyDialog.getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        motionEvent.getAction();
                        replyDialog.dismiss();
                        view.performClick();
                        return false;
                    }
                });
            }
        });
        replyDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        replyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                viewImage.setStatus("setOnDismissListener A7");

                // Both reply tasks are cancelled with interruption allowed, so a load or post
                // still running does not go on for a closed dialog.
                if (replyLoadTask != null) {
                    replyLoadTask.cancel(true);
                }

                if (replyPostTask != null) {
                    replyPostTask.cancel(true);
                }

                // publishButton and commentInput are shared with the comments dialog, so closing
                // replies clears them for both dialogs.
                if (publishButton != null) {
                    publishButton = null;
                }

                if (commentInput != null) {
                    commentInput = null;
                }

                // The buffer is replaced, the list emptied and the page token blanked, so the next
                // reply dialog starts at the first page.
                ViewImage.replyListBuffer = new ArrayList<>();
                ViewImage.replyList.clear();
                ViewImage.replyPageToken = "";
                replyDialogOpen = false;

                // If clearReplies leaves items in replyList, the check below replaces it with a
                // new empty list.
                viewImage.clearReplies();
                if (ViewImage.replyList != null && !ViewImage.replyList.isEmpty()) {
                    ViewImage.replyList = new ArrayList<>();
                }

                viewImage.setStatus("setOnDismissListener A8");

                // clearAdapterOnDismiss is set only at its declaration, so the adapter is detached
                // here on every dismiss. Any Throwable from that is dropped.
                if (clearAdapterOnDismiss && replyListView != null) {
                    try {
                        replyListView.setAdapter(null);
                    } catch (Throwable e) {

                    }
                }
            }
        });

        // The ?sz part was cut from iconUrl above, so the URL carries a single sz value,
        // authorImageSize, as read at this point.
        imageLoader.loadImageWithCallback(iconBaseUrl
                        + "?sz="
                        + this.authorImageSize,
                authorImage,
                iconPlaceholder, "profileUserImageReply", null, null, this);

        // show triggers onShow, which resets the reply state and loads the first page if the
        // comment has replies.
        replyDialog.show();
    }

    public static void dismissAllDialogs() {
        // Dismisses every queued help dialog that is still showing, then empties the queue. A
        // queue already dropped (a help dialog closed, or cancelAllTasks) has nothing left.
        if (helpDialogs == null) return;
        // Each queued dialog that is showing is dismissed. Each dismiss also runs the dialog's own
        // listener, which clears and drops the queue.
        for (Dialog dialog : helpDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        helpDialogs.clear();
    }

    public void enablePublishButton() {
        // This re-enables the publish button of the dialog that last started a post. publishButton
        // is null before any post and after either comment dialog closes.
        publishButton.setEnabled(true);
    }

    // ==================== LIVE CHANNELS DIALOGS ====================

    public void showLiveChannelsDialog(int offsetX, int offsetY, float width) {

        // channelDialog is shared by all three channel lists, so it refers to the one built most
        // recently.
        channelDialog = new Dialog(viewImage, R.style.hidetitle);
        channelDialog.setCanceledOnTouchOutside(true);

        final Window window = channelDialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows come from LiveWorldAdapter. Item clicks read ViewImage.liveList at the same
        // positions, so the two must stay in step.
        final LiveWorldAdapter adapter = new LiveWorldAdapter(viewImage);
        View infoView = inflater.inflate(R.layout.customadlive, null);

        final FrameLayout adBanner = (FrameLayout) infoView.findViewById(R.id.FrameAdview);
        float density = viewImage.getResources().getDisplayMetrics().density;
        adEnabled = false;
        // A banner needs a panel at least 320 dp wide. At density 2.0 that is 640 px, and narrower
        // panels hide the banner frame entirely.
        if (ViewImage.panelWidth >= 320 * density) {
            adEnabled = true;
        } else {
            adBanner.setVisibility(View.GONE);
        }

        final ListView listWorld = (ListView) infoView.findViewById(R.id.listView1);

        View headerLayout = inflater.inflate(R.layout.custom_ad_live_channels, null);

        TextView liveNowText = (TextView) headerLayout.findViewById(R.id.TextView_livenow);
        liveNowText.setTextColor(android.graphics.Color.WHITE);
        liveNowText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        liveNowText.setPadding(ViewImage.horizontalPadding,
                ViewImage.horizontalPadding * 2,
                ViewImage.horizontalPadding,
                ViewImage.horizontalPadding * 2);
        liveNowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltitle), viewImage));
        liveNowText.setText(ViewImage.liveTitle);

        // updatingText is public and now points at this header. Whichever channel or comments
        // dialog was built last owns it.
        updatingText = (TextView) headerLayout.findViewById(R.id.TextView_Info_Updating);
        updatingText.setVisibility(View.GONE);

        final View footerLayout = inflater.inflate(R.layout.listfooter, null);

        final TextView footerText = (TextView) footerLayout.findViewById(R.id.TextViewFooter);
        footerText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextviewfooter), viewImage));
        footerText.getLayoutParams().height = ViewImage.footerHeight;
        footerText.setTag("footerview");

        // A null or empty nextPageToken means there is no further page. The footer is then
        // invisible for an empty list, or reads no-more-results for a filled one. A token makes it
        // read show-more.
        if (YouTubeApi.nextPageToken == null ||
                YouTubeApi.nextPageToken.equals("")) {
            if (ViewImage.liveList == null || ViewImage.liveList.isEmpty()) {
                footerText.setVisibility(View.INVISIBLE);
            } else {
                footerText.setText(viewImage.getResources().getString(R.string.nomoreresults));
            }
        } else {
            footerText.setText(viewImage.getResources().getString(R.string.showmore));
        }

        final ProgressBar spinner = (ProgressBar) footerLayout.findViewById(R.id.spinner);
        spinner.setTag("spinnerfooterchannel");
        spinner.getIndeterminateDrawable().setColorFilter(android.graphics.Color.parseColor("#84b2dc"),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        // The spinner starts hidden. The footer click swaps it in for the label while a page
        // loads.
        spinner.setVisibility(View.GONE);
        spinner.getLayoutParams().height = ViewImage.footerHeight;
        spinner.getLayoutParams().width = ViewImage.footerHeight - (ViewImage.footerHeight / 3);

        // searchSubmitted is reset here too, although only the channel-select dialog reads it.
        searchSubmitted = false;

        // The 1 px divider fades from transparent to red and back across the row width.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{android.graphics.Color.TRANSPARENT, 0xFFFF0000, android.graphics.Color.TRANSPARENT});
        listWorld.setDivider(gradient);
        listWorld.setDividerHeight(1);

        listWorld.addHeaderView(headerLayout);
        listWorld.addFooterView(footerLayout);
        listWorld.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        listWorld.setAdapter(adapter);

        // This listener keeps its own flag instead of dialogExpanded, so each live-now dialog
        // expands at most once, whatever the other dialogs did.
        listWorld.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            boolean windowExpanded = false;

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!windowExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    windowExpanded = true;
                }
            }
        });

        footerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The footer disables itself before acting. Without a page token the tap ends
                // there and the footer stays disabled.
                footerLayout.setEnabled(false);
                viewImage.vibrateShort();
                if (YouTubeApi.nextPageToken == null ||
                        YouTubeApi.nextPageToken.equals("")) {
                    return;
                }
                footerText.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                // startDialogTask gets the last channel search text, the footer views and the
                // adapter, so it can load the next page into this list.
                viewImage.startDialogTask(channelDialog, searchText,
                        footerText, spinner, footerLayout, adapter);
            }
        });

        StateListDrawable states = new StateListDrawable();
        // Pressed rows get a translucent blue highlight. Unpressed rows use an empty
        // StateListDrawable.
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#334da6ff")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        listWorld.setSelector(states);

        listWorld.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 skips the header row. When the daily limit has been reached, the
                // tap only closes the dialog.
                if (!viewImage.isDailyLimitReached()) {
                    viewImage.addStreamView(3, position - 1, "LiveChannelSelectDialog");
                    viewImage.handleRecommendation(ViewImage.liveList.get(position - 1).getVideoId(),
                            false, "Live_now", channelDialog);
                }
                // The dialog closes after any row tap, whether or not playback was started.
                channelDialog.dismiss();
            }
        });

        channelDialog.setContentView(infoView);

        // The caller chooses position and width. The height follows the content until the layout
        // listener expands it.
        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#CC000000")),
                Gravity.TOP);

        channelDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                viewImage.sendEvent("control", "ShowLiveChannels");
                // Any touch that reaches the root view dismisses the list. Returning false leaves
                // the event unconsumed.
                window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        dialog.dismiss();
                        view.performClick();
                        return false;
                    }
                });
                // The banner is requested only after show, once the AdView is part of a visible
                // window.
                loadAdBanner(adBanner, channelDialog);
            }
        });
        channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                viewImage.setStatus("setOnDismissListener A9");

                // The banner is destroyed only when this object is not embedded and adEnabled, as
                // last set by a dialog build, is true.
                if (adView != null && !isEmbedded && adEnabled) {
                    adView.destroy();
                }

                // As in the reply dialog, the adapter is detached here on every dismiss because
                // clearAdapterOnDismiss stays true.
                if (clearAdapterOnDismiss && listWorld != null) {
                    try {
                        listWorld.setAdapter(null);
                    } catch (Throwable e) {
                    }
                }

                viewImage.setStatus("setOnDismissListener A10");
            }
        });

        channelDialog.show();
    }

    void showLiveRecommendations(int offsetX, int offsetY, float width,
                                 final Button buttonToReEnable, Picasso picasso) {
        // savedList is created empty if it is null, so the footer check and adapter below can read
        // it.
        if (ViewImage.savedList == null) {
            ViewImage.savedList = new ArrayList<>();
        }

        // This replaces channelDialog with the recommendations list. Row taps pass it to
        // handleRecommendation instead of dismissing it here.
        channelDialog = new Dialog(viewImage, R.style.hidetitle);
        channelDialog.setCanceledOnTouchOutside(true);

        final Window window = channelDialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ChannelListAdapter uses the Picasso instance passed in by the caller, not the one stored
        // in this object.
        ChannelListAdapter adapter = new ChannelListAdapter(viewImage, picasso);
        View infoView = inflater.inflate(R.layout.customadworld, null);

        final FrameLayout adBanner = (FrameLayout) infoView.findViewById(R.id.FrameAdview);

        float density = viewImage.getResources().getDisplayMetrics().density;
        adEnabled = false;
        // Same 320 dp rule as the live-now list, using the display density from resources.
        if (ViewImage.panelWidth >= 320 * density) {
            adEnabled = true;
        } else {
            adBanner.setVisibility(View.GONE);
        }

        final ListView listWorld = (ListView) infoView.findViewById(R.id.listView1);

        View headerLayout = inflater.inflate(R.layout.custom_ad_live_channels, null);

        TextView titleText = (TextView) headerLayout.findViewById(R.id.TextView_livenow);

        titleText.setTextColor(android.graphics.Color.WHITE);
        // A 1 px dark-blue shadow outlines the white title.
        titleText.setShadowLayer(1f, 0, 0, 0xFF00009F);
        titleText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        titleText.setPadding(ViewImage.horizontalPadding,
                ViewImage.horizontalPadding * 2,
                ViewImage.horizontalPadding,
                ViewImage.horizontalPadding * 2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltitle), viewImage));
        titleText.setText(viewImage.getResources().getString(R.string.liverecommendations));

        View footerLayout = inflater.inflate(R.layout.listfooter, null);

        TextView footerText = (TextView) footerLayout.findViewById(R.id.TextViewFooter);
        footerText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextviewfooter), viewImage));
        footerText.getLayoutParams().height = ViewImage.footerHeight;
        footerText.setTag("footerview");
        footerText.setTextColor(0xFF22B222);
        if (VideoDatabase.getCommonVar("TOKEN_WorldLiveChannels") == null) {
            if (ViewImage.savedList.isEmpty()) {
                footerText.setVisibility(View.INVISIBLE);
            } else {
                footerText.setText(viewImage.getResources().getString(R.string.nomoreresults));
            }
        } else {
            footerText.setText(viewImage.getResources().getString(R.string.showmore));
        }

        final ProgressBar spinner = (ProgressBar) footerLayout.findViewById(R.id.spinner);
        spinner.setTag("spinnerfooterchannel");
        spinner.getIndeterminateDrawable().setColorFilter(0xFF4DA6FF,
                android.graphics.PorterDuff.Mode.MULTIPLY);

        spinner.setVisibility(View.GONE);
        spinner.getLayoutParams().height = ViewImage.footerHeight;
        spinner.getLayoutParams().width = ViewImage.footerHeight - (ViewImage.footerHeight / 3);

        // The header status line is tagged "header" and starts hidden, and the public updatingText
        // field now points at it.
        updatingText = (TextView) headerLayout.findViewById(R.id.TextView_Info_Updating);
        updatingText.setTextColor(android.graphics.Color.WHITE);
        updatingText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        updatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchannelheaderupdating), viewImage));
        updatingText.setTag("header");
        updatingText.setVisibility(View.GONE);

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{android.graphics.Color.TRANSPARENT, 0xFF4DA6FF, android.graphics.Color.TRANSPARENT});
        // A blue fading divider, 1 px high, separates the rows.
        listWorld.setDivider(gradient);
        listWorld.setDividerHeight(1);

        // Only the header is added to this list. The footer inflated above is never attached to
        // it.
        listWorld.addHeaderView(headerLayout);
        listWorld.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        listWorld.setAdapter(adapter);

        // Same one-time expansion to full height as the live-now list, with a flag private to this
        // listener.
        listWorld.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            boolean windowExpanded = false;

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!windowExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    windowExpanded = true;
                }
            }
        });

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#334da6ff")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        listWorld.setSelector(states);
        listWorld.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Unlike the live-now list, this does not check the daily limit; the dialog is
                // handed on with the selected channel and closes once the video plays.
                viewImage.addStreamView(3, position - 1, "Playlist_SelectDialog");
                viewImage.handleRecommendation(ViewImage.savedList.get(
                        position - 1).getVideoId(), true, "Live_recomendation",
                        channelDialog);
            }
        });

        listWorld.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only the settled position is saved, on SCROLL_STATE_IDLE. The static field lets
                // the next recommendations dialog reopen at the same row.
                if (scrollState == SCROLL_STATE_IDLE) {
                    liveListScrollPosition = listWorld.getFirstVisiblePosition();
                }

            }
        });

        channelDialog.setContentView(infoView);

        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#CC000000")),
                Gravity.TOP);

        channelDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The caller's button becomes clickable again once the dialog is visible.
                buttonToReEnable.setClickable(true);
                // Any touch that reaches the root view closes the list. Returning false leaves the
                // event unconsumed.
                window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        channelDialog.dismiss();
                        view.performClick();
                        return false;
                    }
                });

                // The banner loads after show, under the adEnabled value set while this dialog was
                // built.
                loadAdBanner(adBanner, channelDialog);

                // setSelection is posted with a 10 ms delay, so it runs after onShow returns
                // rather than during it.
                listWorld.postDelayed(new Runnable() {
                    public void run() {
                        listWorld.setSelection(liveListScrollPosition);
                    }
                }, 10);
            }
        });

        channelDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                viewImage.setStatus("setOnDismissListener A13");

                if (adView != null && !isEmbedded && adEnabled) {
                    adView.destroy();
                }

                if (clearAdapterOnDismiss && listWorld != null) {
                    try {
                        if (listWorld != null) {
                            listWorld.setAdapter(null);
                        }
                    } catch (Throwable e) {

                    }
                }

                // The memory cache named "Mem" is cleared and a collection requested after the
                // adapter lets go of its rows.
                viewImage.clearCacheByName("Mem");
                System.gc();

                viewImage.setStatus("setOnDismissListener A14");
            }
        });

        channelDialog.show();

    }

    public void showChannelSelectDialog(int offsetX, int offsetY, float width,
                                        final boolean isFirstLaunch, String searchQuery) {

        // channelSelectOpen blocks a second channel-select dialog until the dismiss listener
        // resets it.
        if (channelSelectOpen) {
            return;
        }

        channelSelectOpen = true;

        viewImage.setStatus("ChannelSelectDialog ini");

        // On first launch the dialog uses a style without animation and ignores outside touches.
        // Later opens animate and close on an outside touch.
        channelDialog = new Dialog(viewImage,
                (isFirstLaunch ? R.style.hidetitlenoanim : R.style.hidetitle));
        if (!isFirstLaunch) channelDialog.setCanceledOnTouchOutside(true);

        final Window window = channelDialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final VideoAdapter adapter = new VideoAdapter(viewImage);
        View infoView;

        float height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // On first launch the dialog covers the whole screen at (0, 0) with the customadini
        // layout. Otherwise it uses the caller's position and width and a WRAP_CONTENT height.
        if (isFirstLaunch) {
            width = ViewImage.screenWidth;
            height = ViewImage.screenHeight;
            offsetY = offsetX = 0;
            infoView = inflater.inflate(R.layout.customadini, null);
        } else {
            infoView = inflater.inflate(R.layout.customadchannels, null);
        }

        final FrameLayout adBanner = (FrameLayout) infoView.findViewById(R.id.FrameAdview);
        adEnabled = false;
        // No banner is ever shown on first launch. Later opens apply the same 320 dp rule, here
        // with ViewImage.density.
        if (!isFirstLaunch) {
            if (ViewImage.panelWidth >= 320 * ViewImage.density) {
                adEnabled = true;
            } else {
                adBanner.setVisibility(View.GONE);
            }
        }

        // Rows come from VideoAdapter, and item taps read ViewImage.pendingList at the same
        // positions.
        final ListView listWorld = (ListView) infoView.findViewById(R.id.listView1);

        View headerLayout = inflater.inflate(R.layout.custom_ad_channels, null);

        TextView titleText = (TextView) headerLayout.findViewById(R.id.TextView_livenow);

        titleText.setTextColor(android.graphics.Color.WHITE);
        titleText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        titleText.setPadding(ViewImage.horizontalPadding,
                0,
                0,
                ViewImage.horizontalPadding);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltitle), viewImage));
        titleText.setText(viewImage.getResources().getString(R.string.browsechannels));

        final View footerLayout = inflater.inflate(R.layout.listfooter, null);
        final TextView footerText = (TextView) footerLayout.findViewById(R.id.TextViewFooter);

        footerText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextviewfooter), viewImage));
        footerText.getLayoutParams().height = ViewImage.footerHeight;
        footerText.setTag("footerview");

        // The footer follows ViewImage.channelPageToken. An empty token hides it when there are no
        // results and reads no-more-results when there are some.
        if (ViewImage.channelPageToken == null || ViewImage.channelPageToken.equals("")) {
            if (ViewImage.pendingList == null || ViewImage.pendingList.isEmpty()) {
                footerText.setVisibility(View.INVISIBLE);
            } else {
                footerText.setText(viewImage.getResources().getString(R.string.nomoreresults));
            }
        } else {
            footerText.setText(viewImage.getResources().getString(R.string.showmore));
        }

        final ProgressBar spinner = (ProgressBar) footerLayout.findViewById(R.id.spinner);
        spinner.setTag("spinnerfooterchannel");
        spinner.getIndeterminateDrawable().setColorFilter(android.graphics.Color.parseColor("#84b2dc"),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);
        spinner.getLayoutParams().height = ViewImage.footerHeight;
        spinner.getLayoutParams().width = ViewImage.footerHeight - (ViewImage.footerHeight / 3);

        final EditText searchBox = (EditText) headerLayout.findViewById(R.id.editTextResult);
        searchBox.setTextColor(android.graphics.Color.WHITE);
        searchBox.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotobold.ttf"));
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextedit), viewImage));
        searchBox.setFocusableInTouchMode(true);
        // The box shows the caller's query if one is given, otherwise the last search text, with
        // the cursor at the end.
        searchBox.setText(searchQuery == null ? searchText : searchQuery);
        searchBox.setSelection(searchBox.getText().length());
        // A single-line box makes the keyboard's action key send the editor action handled below.
        searchBox.setSingleLine();
        // Input is capped at 140 characters. Longer pasted text is cut by the filter.
        searchBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});

        searchBox.setEnabled(true);
        searchBox.setHint(ChannelViewHelper.buildLabelSpannable(viewImage, R.string.icon_search_void,
                viewImage.getResources().getString(R.string.searchchannels), "#66ffffff", "#66ffffff"));

        final Button searchButton = (Button) headerLayout.findViewById(R.id.buttonPublish);

        searchSubmitted = false;

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When the box loses focus, the keyboard is toggled with HIDE_IMPLICIT_ONLY as the
                // hide flag.
                if (!hasFocus) {
                    ((InputMethodManager) viewImage.getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action marks the search as submitted, which skips the
                // vibration, and then runs the same click path as the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchSubmitted = true;
                    searchButton.performClick();
                    searchButton.invalidate();
                    return true;
                }

                return false;
            }
        });

        updatingText = (TextView) headerLayout.findViewById(R.id.TextView_Info_Updating);
        updatingText.setTextColor(android.graphics.Color.WHITE);
        updatingText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        updatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchannelheaderupdating), viewImage));
        updatingText.setTag("header");
        updatingText.setVisibility(View.GONE);

        searchButton.setTextColor(android.graphics.Color.WHITE);
        searchButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        searchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextbuttom), viewImage));
        // The search button shows only the search icon, with an empty label.
        searchButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_search, "", "#ffffff", "#ffffff", 1));
        searchButton.setEnabled(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Taps are ignored while a search task is pending or running, so two searches
                // never write into pendingList at once.
                if (isTaskRunning(searchTask)) {
                    return;
                }

                // The window shrinks back to WRAP_CONTENT and dialogExpanded is reset, so the new
                // results can expand it again.
                WindowManager.LayoutParams params = window.getAttributes();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                dialogExpanded = false;
                // A new search starts at the first page and the top of the list, so the page token
                // and the saved scroll position are cleared.
                ViewImage.channelPageToken = "";
                channelListScrollPosition = 0;

                searchBox.clearFocus();
                // Both controls are disabled before the text check. Blank input re-enables them
                // below, and the task receives them for a finished search.
                searchBox.setEnabled(false);
                searchButton.setEnabled(false);

                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // The trimmed text is kept in searchText, which footer paging and the live-now
                // list reuse. Input of only spaces counts as blank.
                searchText = searchBox.getText().toString().trim();
                if (searchText.equals("")) {
                    searchButton.setEnabled(true);
                    searchBox.setEnabled(true);
                    return;
                }

                // Searches started from the keyboard action skip the vibration. Button taps
                // vibrate.
                if (!searchSubmitted) {
                    viewImage.vibrateShort();
                }

                // Old results are cleared from the shared list and the adapter refreshed before
                // the task fills the list again.
                ViewImage.clearList(ViewImage.pendingList);
                adapter.refresh();

                spinner.setVisibility(View.VISIBLE);
                footerText.setVisibility(View.GONE);
                // The header shows the loading text while the new task runs.
                updatingText.setText(viewImage.getResources().getString(R.string.loading));
                updatingText.setVisibility(View.VISIBLE);

                if (!isTaskRunning(searchTask)) {
                    // Picasso's held images are released and a collection requested before the new
                    // task starts. The "ButtonSearch" origin tells the task a fresh search began
                    // from the header.
                    picassoCache.releaseAll();
                    System.gc();
                    searchTask = new ChannelSelectTask(viewImage, updatingText,
                            channelDialog, searchText, searchButton, searchBox,
                            footerText, spinner, footerLayout, adapter, "ButtonSearch");
                    searchTask.execute();
                }
            }
        });

        if (isFirstLaunch) {
            // The shortcut exists only on first launch, and hides itself once used.
            final TextView autoButton = (TextView) headerLayout.findViewById(R.id.textView_auto);

            autoButton.setTextColor(android.graphics.Color.WHITE);
            autoButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
            autoButton.setPadding(ViewImage.horizontalPadding,
                    0,
                    0,
                    ViewImage.horizontalPadding);
            autoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogchanneltextbuttom), viewImage));

            // The label is "Comic". A tap fills the box with "COMIC" and runs the normal search
            // click, so the same checks and task apply.
            autoButton.setText("Comic");
            autoButton.setBackgroundResource(R.drawable.textview_rectangle_blue);
            autoButton.setVisibility(View.VISIBLE);
            autoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    autoButton.setVisibility(View.GONE);
                    searchBox.setText("COMIC");
                    searchButton.performClick();
                    viewImage.sendEvent("control", "comic-button");
                    searchBox.clearFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });
        }

        // Header and footer are added before setAdapter, as older platform versions require for
        // header views.
        listWorld.addHeaderView(headerLayout);
        listWorld.addFooterView(footerLayout);
        listWorld.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        listWorld.setDividerHeight(0);
        listWorld.setAdapter(adapter);

        listWorld.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // When the list's bottom grows while the search box has focus, the keyboard is
                // toggled and focus cleared.
                if (bottom > oldBottom && searchBox.isFocused()) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    searchBox.clearFocus();
                }

                // Here the full-height switch uses the shared dialogExpanded, which the search
                // button resets, so each new result set can expand the window again.
                if (!dialogExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    dialogExpanded = true;
                }
            }
        });

        footerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                footerLayout.setEnabled(false);
                viewImage.vibrateShort();

                // Paging needs a channel page token. Without one the footer stays disabled and
                // nothing loads.
                if (ViewImage.channelPageToken == null ||
                        ViewImage.channelPageToken.equals("")) {
                    return;
                }
                footerText.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                // The next page searches the same searchText with origin "footerView", so the task
                // appends to the current results.
                searchTask = new ChannelSelectTask(viewImage, updatingText,
                        channelDialog, searchText, searchButton,
                        searchBox, footerText, spinner, footerLayout,
                        adapter, "footerView");
                searchTask.execute();

            }
        });

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#334da6ff")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        listWorld.setSelector(states);

        listWorld.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only the settled first visible position is saved. It is static, so the next
                // channel-select dialog can reuse it.
                if (scrollState == SCROLL_STATE_IDLE) {
                    channelListScrollPosition = listWorld.getFirstVisiblePosition();
                }
            }
        });

        listWorld.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                searchButton.setEnabled(true);
                searchBox.clearFocus();

                // position - 1 skips the header. Under the daily limit, the chosen channel id goes
                // into ViewImage.pickedChannelId before either follow-up call reads it.
                if (!viewImage.isDailyLimitReached()) {

                    ViewImage.pickedChannelId = ViewImage.pendingList.get(position - 1).getChannelId();
                    viewImage.setStatus("ChannelSelectDialog - ViewImage.LOGO_ID " + ViewImage.pickedChannelId);

                    viewImage.vibrateShort();

                    // First launch finishes the splash flow. Later opens renew the current
                    // channel, and each path logs its own event.
                    if (isFirstLaunch) {
                        viewImage.onSplashFinished();
                        viewImage.sendEvent("control", "ItemClick NEW: " + ViewImage.pickedChannelId);
                    } else {
                        viewImage.renewChannel();
                        viewImage.sendEvent("control", "ItemClick RENEW: " + ViewImage.pickedChannelId);
                    }
                }

                // The dialog closes after every tap, including when the daily limit blocked the
                // selection.
                channelDialog.dismiss();
            }
        });

        channelDialog.setContentView(infoView);

        // The backdrop is transparent on first launch and a dark translucent blue otherwise.
        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, width, height,
                new ColorDrawable(android.graphics.Color.parseColor(isFirstLaunch ?
                        "#00000000" : "#CC03001f")), Gravity.TOP);

        channelDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                viewImage.sendEvent("control", "ChannelSelecDialog");

                window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // On first launch a touch on the root does not dismiss, so the user has to
                        // pick a channel or press back.
                        if (!isFirstLaunch) {
                            dialog.dismiss();
                        }
                        view.performClick();
                        return false;
                    }
                });
                if (!isFirstLaunch) {
                    loadAdBanner(adBanner, channelDialog);
                    // The saved scroll position is restored only when it is above 3, after a 10 ms
                    // delay that lets onShow finish.
                    if (channelListScrollPosition > 3) {
                        listWorld.postDelayed(new Runnable() {
                            public void run() {
                                listWorld.setSelection(channelListScrollPosition);
                            }
                        }, 10);
                    }
                }
            }
        });
        channelDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the first-launch dialog, which happens on back, stops the activity's
                // tasks and exits the app.
                if (isFirstLaunch) {
                    viewImage.stopTasks();
                    viewImage.exitApp();
                }
            }
        });
        channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                viewImage.setStatus("setOnDismissListener A11");

                // dialogExpanded is reset so the next dialog that uses it starts at content
                // height.
                dialogExpanded = false;

                // A running search is cancelled with interruption allowed.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }

                viewImage.setStatus("setOnDismissListener A11a1");

                // The static dialog reference on YouTubeApi is cleared.
                YouTubeApi.searchDialog = null;

                // The banner is destroyed only for a non-first-launch, non-embedded dialog whose
                // adEnabled was set.
                if (adView != null && !isFirstLaunch && !isEmbedded && adEnabled) {
                    adView.destroy();
                }

                if (clearAdapterOnDismiss && listWorld != null) {
                    try {
                        listWorld.setAdapter(null);
                    } catch (Throwable e) {
                    }
                }

                // Clearing the flag allows the next showChannelSelectDialog call.
                channelSelectOpen = false;

                viewImage.setStatus("setOnDismissListener A11b");
                viewImage.setStatus("setOnDismissListener A11c");
                // An interstitial may follow only outside first launch and embedded mode, when the
                // player is not playing and an ad has loaded.
                if (!isFirstLaunch && !isEmbedded && !viewImage.youTubePlayer.isPlaying()
                        && viewImage.interstitialAd.isAdLoaded()) {
                    viewImage.interstitialAd.showAd();
                }

                // The Picasso memory cache is emptied and a collection requested after the results
                // list is released.
                picassoCache.clearMemoryCache();
                System.gc();

                viewImage.setStatus("setOnDismissListener A12");
            }
        });

        channelDialog.show();

    }

    public void showPlayOptionsDialog(int offsetX, int offsetY, final int position) {

        // The tap vibrates before the menu is built.
        viewImage.vibrateShort();
        // disabledPlayOption records which entry is greyed out. -1 means none, 0 means play-up
        // (first row), 2 means play-down (last row), and 3 means all of them (fewer than 4 videos).
        // The value 1 is never set here, so shuffle stays available.
        disabledPlayOption = -1;

        final List<SpannableStringBuilder> spans = new ArrayList<>();

        // With fewer than 4 videos all three entries are grey, and every row tap returns before
        // any action, so the menu stays open until an outside touch.
        if (ViewImage.videoList.size() < 4) {
            disabledPlayOption = 3;

            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playup, "", "#8f8f8f", "#8f8f8f", 1));
            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playshuffle, "", "#8f8f8f", "#8f8f8f", 1));
            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playdown, "", "#8f8f8f", "#8f8f8f", 1));

        } else {
            String playUpColor = "#ffffff", playDownColor = "#ffffff";
            // Position 0 greys out play-up and the last index greys out play-down. Both cannot
            // happen together because this branch needs at least 4 videos.
            if (position == 0) {
                playUpColor = "#8f8f8f";
                disabledPlayOption = 0;
            }

            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playup, "", playUpColor, playUpColor, 1));
            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playshuffle, "", "#ffffff", "#ffffff", 1));

            if (position == ViewImage.videoList.size() - 1) {
                playDownColor = "#8f8f8f";
                disabledPlayOption = 2;
            }
            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playdown, "", playDownColor, playDownColor, 1));
        }

        // A fourth, white none entry appears only while a play mode is active. Its row index 3
        // sends RESET.
        if (ViewImage.playUpMode || ViewImage.shuffleMode || ViewImage.playDownMode) {
            spans.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_playnone, "", "#ffffff", "#ffffff", 1));
        }

        // The dialog object is final because the click listener dismisses it after handling a row.
        final Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // MenuAdapter renders the spans, one per row, and reports their widest width after show.
        final MenuAdapter menuAdapter = new MenuAdapter(viewImage, spans);
        View infoView = inflater.inflate(R.layout.custom, null);

        final ListView menusList = (ListView) infoView.findViewById(R.id.listView1);

        menusList.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        menusList.setDividerHeight(1);
        menusList.setAdapter(menuAdapter);
        // TRANSCRIPT_MODE_NORMAL scrolls to the bottom when data changes while the last row is
        // visible.
        menusList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#73ff0000")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        menusList.setSelector(states);

        menusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                viewImage.vibrateShort();

                // Taps do nothing while all entries are disabled.
                if (disabledPlayOption == 3) return;

                // Index 3 exists only when the none entry was added, so RESET is reachable only
                // while a mode is active.
                if (index == 3) {
                    viewImage.handlePlayCommand("RESET", -1, false, false);
                } else {

                    // callCode maps the row index to the mode name for setPlayMode. Index 1 gives
                    // "PlaySHUFFLE", and handlePlayCommand gets the same name with the caller's
                    // position.
                    String callCode = "";
                    if (index == 0) callCode = "PlayUP";
                    else if (index == 1) callCode = "PlaySHUFFLE";
                    else if (index == 2) callCode = "PlayDOWN";

                    // A greyed-out row only closes the menu. disabledPlayOption 0 blocks index 0
                    // and 2 blocks index 2.
                    if (index == 0) {
                        if (disabledPlayOption != 0) {
                            viewImage.setPlayMode(callCode);
                            viewImage.handlePlayCommand("PlayUP", position, false, false);
                        }
                    }
                    if (index == 1) {
                        if (disabledPlayOption != 1) {
                            viewImage.setPlayMode(callCode);
                            viewImage.handlePlayCommand("PlaySHUFFLE", position, false, false);
                        }
                    }
                    if (index == 2) {
                        if (disabledPlayOption != 2) {
                            viewImage.setPlayMode(callCode);
                            viewImage.handlePlayCommand("PlayDOWN", position, false, false);
                        }
                    }
                }

                // Every accepted tap closes the menu, including taps on greyed-out rows.
                dialog.dismiss();
            }
        });

        dialog.setContentView(infoView);

        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#E6191919")),
                Gravity.TOP);

        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // After show, the window is resized to the widest row reported by the adapter,
                // with a WRAP_CONTENT height.
                imageLoader.sizeDialog(dialog, menuAdapter.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                viewImage.setStatus("setOnDismissListener A3");

                // The span list is emptied on dismiss, after the adapter no longer needs it for
                // display.
                if (spans != null && !spans.isEmpty()) {
                    ViewImage.clearList(spans);
                }

                if (clearAdapterOnDismiss && menusList != null) {
                    try {
                        menusList.setAdapter(null);
                    } catch (Throwable e) {

                    }
                }

                viewImage.setStatus("setOnDismissListener A4");
            }
        });

        dialog.show();
    }

    public void showIconToast(int offsetX, int offsetY, final int icon, final boolean result) {

        // The toast is a small dialog that closes on an outside touch or by itself after 3
        // seconds.
        Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        dialog.setContentView(R.layout.confirmation);

        // It is placed 5 px right of the given x.
        ChannelViewHelper.setupPopupWindow(window, offsetX + 5, offsetY, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#CC000000")),
                Gravity.TOP);

        final TextView iconText = (TextView) dialog.findViewById(R.id.TextViewIzq);
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                viewImage.getResources().getDimension(R.dimen.notificationsymbol));

        iconText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/xenixefollowc.ttf"));
        iconText.setText(icon);
        // The like icon is blue and every other icon red, both at alpha 0x73, which is 115 of 255
        // (about 45%).
        iconText.setTextColor(icon == R.string.icon_like_norm ?
                0x734DA6FF : 0x73FF0000);

        final TextView resultText = (TextView) dialog.findViewById(R.id.TextViewDer);
        resultText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/xenixefollowc.ttf"));
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                viewImage.getResources().getDimension(R.dimen.notificationsymbol));

        int symbol, color;

        // A true result shows a green check and false shows a red cross, in the same symbol font
        // as the icon.
        if (result) {
            symbol = R.string.icon_confirm_check;
            color = 0xFF22B222;
        } else {
            symbol = R.string.icon_confirm_cancel;
            color = 0xFFB22222;
        }

        resultText.setText(symbol);
        resultText.setTextColor(color);

        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // java.util.Timer runs the task on its own background thread. Dialog.dismiss can
                // be called from any thread, and cancelling the timer afterwards ends that thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        timer.cancel();
                    }
                }, 3000);
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        dialog.show();
    }

    public void showSubscribeMenu(int offsetX, int offsetY, final TextView anchorView) {

        final List<SpannableStringBuilder> menuItems = new ArrayList<>();

        // From a channel page the browse entry is left out, so the list holds three rows instead
        // of four.
        if (!fromChannelPage) {
            menuItems.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_search, "   "
                    + viewImage.getResources().getString(R.string.browsechannels), "#a8a8a8",
                    "#ffffff", 1));
        }

        // The row text and click handler both follow the subscription state as read while the menu
        // is built.
        boolean isSubscribed = false;

        // A non-empty subscriptionId counts as subscribed. The state is read once while the menu is
        // built and kept in a final copy for the click handler.
        if (ViewImage.subscriptionId != null && !ViewImage.subscriptionId.equals("")) {
            menuItems.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_yt_remove, "   "
                    + viewImage.getResources().getString(R.string.subscribed), "#a8a8a8",
                    "#ffffff", 1));
            isSubscribed = true;
        } else {
            menuItems.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_yt_ok, "   "
                    + viewImage.getResources().getString(R.string.subscribe), "#a8a8a8",
                    "#ffffff", 1));
        }

        // The privacy and learn-more rows are appended last, so their indexes depend on whether
        // the browse row is present.
        menuItems.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_legal, "   "
                + viewImage.getString(R.string.privacypolicy), "#a8a8a8",
                "#ffffff", 1));
        menuItems.add(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_inf, "   "
                + viewImage.getResources().getString(R.string.learnmore), "#a8a8a8",
                "#ffffff", 1));

        final Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final MenuAdapter menuAdapter = new MenuAdapter(viewImage, menuItems);
        View menuView = inflater.inflate(R.layout.custom, null);

        final ListView menusList = (ListView) menuView.findViewById(R.id.listView1);
        menusList.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        menusList.setDividerHeight(1);
        menusList.setAdapter(menuAdapter);
        menusList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#73ff0000")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        menusList.setSelector(states);

        // A final copy is needed because the anonymous click listener can capture only final or
        // effectively final locals.
        final boolean subscribed = isSubscribed;

        menusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                viewImage.vibrateShort();

                // Without the browse entry every item moves up by one
                int adjustedPosition = fromChannelPage ? position + 1 : position;

                // Browse opens the channel picker in its non-first-launch form, with no query.
                if (adjustedPosition == 0) {
                    viewImage.showChannelPicker(false, null, null);
                } else if (adjustedPosition == 1) {
                    // A signed-in user triggers SubscriptionRemove or SubscriberButton through
                    // handleAction. A signed-out user gets the sign-in message. Any exception is
                    // caught and dropped.
                    try {
                        if (!ViewImage.accountName.equals("")) {
                            viewImage.showChannelIcon(viewImage, viewImage.channelIcon, true);
                            String code = subscribed ? "SubscriptionRemove" : "SubscriberButton";
                            viewImage.handleAction(code);
                        } else {
                            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                                    viewImage.getResources().getString(R.string.sig_in_subscribe), "WHITE");
                        }
                    } catch (Exception ex) {
                    }
                } else if (adjustedPosition == 2) {
                    // The privacy page opens through a ViewImageTask whose onRun receives the
                    // activity. run() is called directly on this thread.
                    new ViewImage.ViewImageTask(viewImage) {
                        @Override
                        public void onRun(ViewImage image) {
                            showPrivacyPolicy(image);
                        }
                    }.run();
                } else if (adjustedPosition == 3) {
                    if (viewImage.performanceFlag == null) {
                        int[] coords = viewImage.getPlayerLocation();
                        showInfoDialog(R.string.icon_hand_click,
                                viewImage.getResources().getString(R.string.clickplayer),
                                coords[0] + 15, coords[1] + (coords[2] / 2), false, R.drawable.bubblechat, 0);
                        // helpDialogCount is the number of queued help dialogs that showInfoDialog
                        // waits for before showing them all. It is 4 when the player hint is
                        // included and 3 otherwise. It is set before the second showInfoDialog call below,
                        // which is the one that checks it.
                        helpDialogCount = 4;
                    } else {
                        helpDialogCount = 3;
                    }
                    // The scroll hint always joins the queue. With helpDialogCount set just
                    // before, the group shows once the last expected bubble arrives.
                    int[] listCoords = viewImage.getListLocation();
                    // The scroll hint sits 30 px right of the list and at two thirds of the screen
                    // height. screenHeight 1080 gives y = 720.
                    showInfoDialog(R.string.icon_hand_scroll,
                            viewImage.getResources().getString(R.string.scrolllistview),
                            listCoords[0] + 30, (int) (ViewImage.screenHeight / 1.5), false, R.drawable.bubblechat, 0);
                    // showClickHint and showBrowseBubble run right after the queued hints.
                    viewImage.showClickHint();
                    viewImage.showBrowseBubble(false, 0);
                    // When performanceFlag is set, the stream controller restores the channel
                    // info.
                    if (viewImage.performanceFlag != null) {
                        viewImage.streamController.restoreChannelInfo();
                    }
                }

                // The menu closes after every row, including after help bubbles are queued.
                dialog.dismiss();
            }
        });

        dialog.setContentView(menuView);

        // The menu is placed at the caller's offsets on an opaque dark backdrop, sized by its
        // content until onShow resizes it.
        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#191919")),
                Gravity.TOP);

        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The width is the widest row plus 50 px, leaving room beside the icon glyphs.
                imageLoader.sizeDialog(dialog, menuAdapter.getMaxWidth() + 50, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The anchor becomes clickable again on cancel and on dismiss.
                anchorView.setClickable(true);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The menu spans are emptied and the adapter detached, as in the play-options
                // menu.
                anchorView.setClickable(true);

                viewImage.setStatus("setOnDismissListener A1");

                if (!menuItems.isEmpty()) {
                    ViewImage.clearList(menuItems);
                }

                if (clearAdapterOnDismiss) {
                    try {
                        menusList.setAdapter(null);
                    } catch (Throwable e) {
                    }
                }

                viewImage.setStatus("setOnDismissListener A2");
            }
        });
        dialog.show();
    }

    public void openCommentAt(final int position, final AdapterView<?> parent) {
        // The row's icon is found by the Integer tag position - 1, so the adapter must tag each
        // icon with its comment index.
        ImageView iconImage = (ImageView) parent.findViewWithTag(position - 1);
        Drawable iconDrawable = iconImage.getDrawable();

        // position counts the header row, so the comment index is position - 1.
        CommentItem comment = ViewImage.commentList.get(position - 1);
        String commentAuthor = comment.getAuthorName();
        String commentText = comment.getText();
        Long replyCount = comment.getReplyCount();
        // The avatar URL is requested at footerHeight. showCommentReplies then cuts off its ?sz
        // part and adds its own size.
        String authorImageUrl = comment.getAuthorImageUrl(ViewImage.footerHeight);
        String commentId = comment.getCommentId();

        // An empty comment is replaced by a fixed placeholder message, which also keeps charAt(0)
        // below from failing.
        if (commentText.isEmpty()) {
            commentText = "El usuario no public\ufffd ning\ufffdn comentario.";
        }

        // Keep paragraph and list breaks, join the other wrapped lines
        commentText = commentText.replaceAll("\\s\\n", "\n");
        // Breaks to keep are marked with placeholders. Double newlines and newlines after '.' or
        // ':' get [0160]. Newlines before a capitalised word, or before a digit followed by a
        // non-word character, get [0161].
        commentText = commentText.replaceAll("\\n\\n", "[0160]");
        commentText = commentText.replaceAll("\\.\\n", ".[0160]");
        commentText = commentText.replaceAll("\\:\\n", ":[0160]");
        commentText = commentText.replaceAll("\\n([A-Z]\\w+?)", "[0161]$1");
        commentText = commentText.replaceAll("\\n([0-9]\\W+?)", "[0161]$1");
        // All other newlines become spaces, then the markers turn back into "\n\n" and "\n".
        // "Hello\nworld.\nNext" becomes "Hello world.\n\nNext".
        commentText = commentText.replaceAll("\\n", " ");
        // Pairs of whitespace characters become one space in a single pass, so three spaces end up
        // as two.
        commentText = commentText.replaceAll("\\s\\s", " ");
        commentText = commentText.replaceAll("\\[0160\\]", "\n\n");
        commentText = commentText.replaceAll("\\[0161\\]", "\n");

        // A leading letter is upper-cased. A text that starts with a digit or symbol is left as it
        // is.
        char firstChar = commentText.charAt(0);
        if (Character.isLetter(firstChar)) {
            firstChar = Character.toUpperCase(firstChar);
            commentText = firstChar + commentText.substring(1);
        }

        // position is passed on unchanged, because showCommentReplies subtracts one itself. The
        // comment id also serves as the thread id for reply posts.
        showCommentReplies(commentAuthor, commentText, authorImageUrl, iconDrawable, position, commentId, replyCount);
    }

    public void showInfoDialog(int logoSymbol, String message, int x, int y,
                               final boolean allowAutoCancel, int background, final int timeout) {

        // The queue is created on first use. A dismissed help dialog or cancelAllTasks drops it,
        // and the next call creates a new one.
        if (helpDialogs == null) {
            helpDialogs = new Vector<Dialog>();
        }

        Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        // Without a window nothing is queued or shown, so helpDialogs does not grow for this call.
        Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // item_link_row provides a symbol field and a message field.
        View infoView = inflater.inflate(R.layout.item_link_row, null);
        TextView logoText = (TextView) infoView.findViewById(R.id.TextViewDescription);
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                viewImage.getResources().getDimension(R.dimen.infoLogo));
        logoText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/xenixefollowc.ttf"));
        // logoSymbol is a string resource id rendered in the symbol font.
        logoText.setText(logoSymbol);

        final TextView infoText = (TextView) infoView.findViewById(R.id.TextViewChannelTitle);

        float fontSize = viewImage.getResources().getDimension(R.dimen.infofont);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        infoText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        infoText.setText(message);

        dialog.setContentView(infoView);

        // The background drawable comes from the caller, such as R.drawable.bubblechat for the
        // help hints.
        ChannelViewHelper.setupPopupWindow(window, x, y, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                BackgroundCompat.loadDrawable(viewImage, background), Gravity.TOP);

        dialog.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes only this dialog when it auto-cancels, otherwise it closes the whole
                // help group.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (allowAutoCancel) {
                        dialog.dismiss();
                    } else {
                        dismissAllDialogs();
                    }
                }
                // Returning true consumes every key, so back is handled only by the branch above
                // and other keys have no effect while the dialog shows.
                return true;
            }
        });
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                final Window w = ((Dialog) dialog).getWindow();

                // Any touch that reaches the root dismisses this dialog or the whole help group,
                // as the back key does.
                w.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();

                        // ACTION_OUTSIDE also triggers performClick on the root before the
                        // dismissal.
                        if (action == MotionEvent.ACTION_OUTSIDE) {
                            view.performClick();
                        }
                        if (allowAutoCancel) {
                            dialog.dismiss();
                        } else {
                            dismissAllDialogs();
                        }

                        return false;
                    }
                });

                // The timeout is in milliseconds, and a timer runs only for auto-cancel dialogs
                // with a positive timeout.
                if (allowAutoCancel && timeout > 0) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            timer.cancel();
                        }
                    }, timeout);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Dismissing a help dialog empties the whole queue and drops it; an auto-cancel one
                // never joined it and leaves it alone. The next showInfoDialog call starts a new
                // queue.
                if (!allowAutoCancel && helpDialogs != null && !helpDialogs.isEmpty()) {
                    ViewImage.clearList(helpDialogs);
                    helpDialogs = null;
                }

                viewImage.setStatus("setOnDismissListener A20");
            }
        });

        // Auto-cancel dialogs show at once and never join the help queue.
        if (allowAutoCancel) {

            dialog.show();

        } else {

            // Help dialogs are shown together once all of them are queued
            helpDialogs.add(dialog);
            // The check is for equality, so the group appears only when the queue holds exactly
            // helpDialogCount dialogs. With helpDialogCount 4 the first three stay hidden until the
            // fourth is added, and then all four show together.
            if (helpDialogs.size() == helpDialogCount) {
                for (Dialog d : helpDialogs) {
                    if (!d.isShowing()) {
                        d.show();
                    }
                }
            }
        }
    }

    // ==================== SUPPORTING DIALOG METHODS ====================

    void openBigImage(View v) {
        // Long-click is turned off while the viewer opens and on again when this method returns.
        // Because loading is asynchronous, the dismiss listener also turns it on.
        v.setLongClickable(false);
        viewImage.logAnonymousId("ShowBigImagePlayer");

        // The banner is chosen by screen width: up to 854 low, up to 1280 medium, up to 1920 high,
        // otherwise full size. A width of 1280 picks the medium banner.
        String imageUrl = ViewImage.screenWidth <= 854 ? ViewImage.bannerTvLowUrl :
                ViewImage.screenWidth <= 1280 ? ViewImage.bannerTvMediumUrl :
                        ViewImage.screenWidth <= 1920 ? ViewImage.bannerTvHighUrl : ViewImage.bannerTvUrl;
        showBigImagePlayer(imageUrl, v);

        v.setLongClickable(true);
    }

    public void openMiniImage(View view, String videoId, VideoListAdapter adapter) {
        // Both viewers share bigImageOpen, so a thumbnail tap is ignored while either one is open
        // or loading.
        if (bigImageOpen) {
            return;
        }

        viewImage.logAnonymousId("openDialogVideoImageMini");

        // The video's thumbnail URLs come from the local video database by id.
        VideoDetails video = VideoDatabase.getVideo(viewImage, videoId);
        // The URL is taken from getThumbnailBigUrl when the screen is at most 640 px wide or
        // getThumbnailMaxresUrl holds "empty". Otherwise it is taken from getThumbnailMaxresUrl.
        String imageUrl = ViewImage.screenWidth <= 640 || video.getThumbnailMaxresUrl().equals("empty") ?
                video.getThumbnailBigUrl() : video.getThumbnailMaxresUrl();

        showMiniThumbnail(imageUrl, view, adapter);
    }

    public void setCommentText(String text) {
        // This writes into the input of the dialog that last started a post. commentInput is null
        // before any post and after either comment dialog is dismissed.
        commentInput.setText(text);
    }

    // ==================== COMMENTS DIALOG ====================

    public void showCommentsDialog(String videoId, int offsetX, int offsetY, float width, CommentAdapter adapter, final ViewImageDialogs viewImageDialogs) {

        // Only one comments dialog exists at a time. An open one is dismissed first, which queues
        // its dismiss cleanup.
        if (commentsDialog != null) {
            commentsDialog.dismiss();
        }

        final Dialog dialog = new Dialog(viewImage, R.style.hidetitle);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();
        if (window == null) {
            viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                    viewImage.getResources().getString(R.string.anerroroccurred), "RED");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) viewImage.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stored before content is built, so dismissCommentsDialog and a later call to this method
        // can reach it.
        commentsDialog = dialog;

        View infoView = inflater.inflate(R.layout.customadcomments, null);

        final ListView commentListView = (ListView) infoView.findViewById(R.id.listView1);

        View headerLayout = inflater.inflate(R.layout.custom_comments, null);

        final FrameLayout adBanner = (FrameLayout) infoView.findViewById(R.id.FrameAdview);

        float density = viewImage.getResources().getDisplayMetrics().density;
        adEnabled = false;
        // A banner needs the 320 dp width, non-embedded mode and no signed-in account. Signed-in
        // users never see it here.
        if (ViewImage.panelWidth >= 320 * density && !isEmbedded && ViewImage.accountName.equals("")) {
            adEnabled = true;
        } else {
            adBanner.setVisibility(View.GONE);
        }

        // The comments footer parts are fields because loadMoreComments passes them to each
        // CommentsLoadTask.
        commentsFooterView = inflater.inflate(R.layout.listfooter, null);
        commentsFooterText = (TextView) commentsFooterView.findViewById(R.id.TextViewFooter);
        commentsFooterText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        commentsFooterText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextviewfooter), viewImage));
        // The footer label starts hidden, and the load task decides when show-more appears.
        commentsFooterText.setText(viewImage.getResources().getString(R.string.showmore));
        commentsFooterText.setTag("footerview");
        commentsFooterText.setVisibility(View.GONE);
        commentsFooterText.getLayoutParams().height = ViewImage.footerHeight;

        commentsFooterSpinner = (ProgressBar) commentsFooterView.findViewById(R.id.spinner);
        commentsFooterSpinner.setTag("spinnerfooter");
        commentsFooterSpinner.getLayoutParams().height = ViewImage.footerHeight;
        commentsFooterSpinner.getLayoutParams().width = ViewImage.footerHeight - (ViewImage.footerHeight / 3);
        commentsFooterSpinner.getIndeterminateDrawable().setColorFilter(android.graphics.Color.parseColor("#84b2dc"), android.graphics.PorterDuff.Mode.MULTIPLY);

        VideoDetails video;
        // With the shared-video flag the details come from the stream controller. Otherwise they
        // are looked up in the database by id.
        if (ViewImage.sharedVideoFlag) {
            video = viewImage.streamController.videoInfo;
        } else {
            video = VideoDatabase.getVideo(viewImage, videoId);
        }

        TextView videoTitle = (TextView) headerLayout.findViewById(R.id.TextView_livenow);
        videoTitle.setTextColor(android.graphics.Color.WHITE);
        videoTitle.setPadding(ViewImage.horizontalPadding,
                0,
                0,
                ViewImage.horizontalPadding);
        videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttitle), viewImage));
        videoTitle.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotobold.ttf"));
        // The header shows the title, and the same value becomes the reply dialog's title.
        commentsVideoTitle = video.getTitle();
        // The header shows the title of the video whose comments are listed.
        videoTitle.setText(commentsVideoTitle);

        // This local hides the commentInput field of the same name. The field is assigned from it
        // only when a post starts.
        final EditText commentInput = (EditText) headerLayout.findViewById(R.id.editTextResult);
        commentInput.setTextColor(android.graphics.Color.WHITE);
        commentInput.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotobold.ttf"));
        commentInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextedit), viewImage));
        commentInput.setFocusableInTouchMode(true);
        // When the input loses focus, the keyboard is toggled with HIDE_IMPLICIT_ONLY, as in the
        // channel search box.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    ((InputMethodManager) viewImage.getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });

        final Button publishButton = (Button) headerLayout.findViewById(R.id.buttonPublish);

        final ImageView iconImage = (ImageView) headerLayout.findViewById(R.id.UserImage);

        // The avatar follows the same aspect-ratio sizing as in the reply dialog, computed in
        // double before truncation.
        int imageSize = (int) (ViewImage.useAspectRatio ?
                (double) ViewImage.footerHeight * ViewImage.aspectRatio : ViewImage.footerHeight);
        iconImage.getLayoutParams().width = imageSize;
        iconImage.getLayoutParams().height = imageSize;

        final TextView accountNameText = (TextView) headerLayout.findViewById(R.id.Acount_Name);
        accountNameText.setTextColor(android.graphics.Color.WHITE);
        accountNameText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        accountNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentmyuser), viewImage));

        publishButton.setTextColor(android.graphics.Color.WHITE);
        publishButton.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotomedium.ttf"));
        publishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommenttextbuttom), viewImage));
        publishButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_publish,
                viewImage.getResources().getString(R.string.post), "#ffffff", "#ffffff", 1));
        // The publish click is the same as in the reply dialog, but the post goes to
        // InsertCommentTask without a thread id.
        publishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                viewImage.vibrateShort();

                // Signed-out taps get the sign-in message before anything is disabled. The later
                // account check remains as a second guard.
                if (ViewImage.accountName.equals("")) {
                    viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                            viewImage.getResources().getString(R.string.sig_in_comment), "WHITE");
                    return;
                }

                commentInput.clearFocus();
                // Both controls are disabled before the empty-text check, so a double tap cannot
                // start two posts.
                commentInput.setEnabled(false);
                publishButton.setEnabled(false);

                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Empty input re-enables both controls and stops. Whitespace-only text is not
                // trimmed here and is posted.
                if (commentInput.getText().toString().equals("")) {
                    publishButton.setEnabled(true);
                    commentInput.setEnabled(true);
                    return;
                }
                if (ViewImage.accountName.equals("")) {
                    publishButton.setEnabled(true);
                    commentInput.setEnabled(true);
                    viewImage.showMessageDialog(R.string.icon_confirm_cancel,
                            viewImage.getResources().getString(R.string.anerroroccurred), "RED");
                    return;
                }

                try {
                    viewImage.showChannelIcon(viewImage, viewImage.channelIcon, true);
                    // The shared fields now point at this dialog's controls, so
                    // enablePublishButton and setCommentText act on the comments dialog.
                    ViewImageDialogs.this.publishButton = publishButton;
                    ViewImageDialogs.this.commentInput = commentInput;
                    // Running on THREAD_POOL_EXECUTOR keeps the post from waiting behind tasks on
                    // AsyncTask's default serial executor.
                    commentPostTask = new InsertCommentTask(viewImage,
                            commentInput.getText().toString());
                    commentPostTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {

                }
            }
        });

        updatingText = (TextView) headerLayout.findViewById(R.id.TextView_Info_Updating);
        updatingText.setTextColor(android.graphics.Color.WHITE);
        updatingText.setTypeface(FontCache.loadTypeface(viewImage, "fonts/robotoregular.ttf"));
        updatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ChannelViewHelper.addIconPadding(viewImage.getResources().getDimension(R.dimen.dialogcommentheaderupdating), viewImage));
        // The header shows the loading text until the first page arrives.
        updatingText.setText(viewImage.getResources().getString(R.string.loading));
        updatingText.setTag("header");

        // The name and avatar are set at build time and refreshed again in onShow when an account
        // is signed in.
        accountNameText.setText(ViewImage.accountName);
        viewImage.loadChannelImage(viewImage,
                ViewImage.accountImageUrl + "?sz=" + ViewImage.footerHeight,
                iconImage,
                DrawableCache.getInstance()
                        .loadDrawable(viewImage, R.drawable.photo));
        commentListView.addHeaderView(headerLayout);
        commentListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        commentListView.setAdapter(adapter);
        // The footer is added after setAdapter. The header was added before it, as older platform
        // versions require for headers.
        commentListView.addFooterView(commentsFooterView);

        // This first listener expands the window once with a flag private to it. The second
        // listener below does the same through the shared dialogExpanded.
        commentListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            boolean windowExpanded = false;

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!windowExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    windowExpanded = true;
                }
            }
        });

        commentsFooterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The footer label is disabled, not the footer view. The "No More" token ends
                // paging with a message, and any other token loads the next page.
                commentsFooterText.setEnabled(false);
                if (ViewImage.commentPageToken.equals("No More")) {
                    commentsFooterText.setText(viewImage.getResources().getString(R.string.nomoreresults));
                } else {
                    ViewImageDialogs.this.loadMoreComments();
                }
            }
        });

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(android.graphics.Color.parseColor("#334da6ff")));
        states.addState(new int[]{-android.R.attr.state_pressed},
                new StateListDrawable());
        commentListView.setSelector(states);

        commentListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // When the list's bottom grows while the input has focus, the keyboard is toggled
                // and focus cleared.
                if (bottom > oldBottom && commentInput.isFocused()) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    commentInput.clearFocus();
                }

                if (!dialogExpanded &&
                        bottom > (ViewImage.screenHeight - (ViewImage.screenHeight / 10))) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);
                    dialogExpanded = true;
                }
            }
        });

        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // A row tap re-enables publishing, drops input focus and opens that comment's
                // replies.
                publishButton.setEnabled(true);
                commentInput.clearFocus();

                viewImage.vibrateShort();

                // The replies open through the ViewImageDialogs instance passed in by the caller
                // rather than through this.
                viewImageDialogs.openCommentAt(position, parent);
            }
        });

        dialog.setContentView(infoView);

        ChannelViewHelper.setupPopupWindow(window, offsetX, offsetY, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                new ColorDrawable(android.graphics.Color.parseColor("#CC050033")),
                Gravity.TOP);

        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(final DialogInterface shownDialog) {

                viewImage.sendEvent("control", "ViewComments");

                // Signed in, the header shows the avatar, name and input, and startAccountTask
                // refreshes them. Signed out, they are hidden and the button invites adding a
                // public comment.
                if (!ViewImage.accountName.equals("")) {
                    iconImage.setVisibility(View.VISIBLE);
                    accountNameText.setVisibility(View.VISIBLE);
                    commentInput.setVisibility(View.VISIBLE);
                    publishButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_publish,
                            viewImage.getResources().getString(R.string.post), "#ffffff", "#ffffff", 1));
                    viewImage.loadChannelImage(viewImage,
                            ViewImage.accountImageUrl + "?sz=" + ViewImage.footerHeight,
                            iconImage,
                            DrawableCache.getInstance()
                                    .loadDrawable(viewImage, R.drawable.photo));
                    accountNameText.setText(ViewImage.accountName);
                    viewImage.startAccountTask(accountNameText, iconImage, null);
                } else {
                    iconImage.setVisibility(View.GONE);
                    accountNameText.setVisibility(View.GONE);
                    commentInput.setVisibility(View.GONE);
                    publishButton.setText(ChannelViewHelper.buildCommentSpannable(viewImage, R.string.icon_publish,
                            viewImage.getResources().getString(R.string.addapubliccomment), "#ffffff", "#ffffff", 1));
                }

                // The banner loads only for signed-out users outside embedded mode, matching the
                // adEnabled rule above.
                if (ViewImage.accountName.equals("") && !isEmbedded) {

                    loadAdBanner(adBanner, dialog);
                }

                // Each show starts from a new empty list and a blank token before the first page
                // is requested.
                ViewImage.commentList = new ArrayList<>();
                ViewImage.commentPageToken = "";
                loadMoreComments();

                window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        motionEvent.getAction();

                        // While a reply dialog is open, touches here are ignored, so the comments
                        // stay open behind the replies.
                        if (replyDialogOpen) {
                            return false;
                        }

                        shownDialog.dismiss();
                        view.performClick();
                        return false;
                    }
                });
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                viewImage.setStatus("setOnDismissListener A5");

                // Both comment tasks are cancelled with interruption allowed before the shared
                // state is cleared.
                if (commentsLoadTask != null) {
                    commentsLoadTask.cancel(true);
                }

                if (commentPostTask != null) {
                    commentPostTask.cancel(true);
                }

                // Clearing the shared fields also affects the reply dialog, since both dialogs use
                // the same two fields.
                if (ViewImageDialogs.this.publishButton != null) {
                    ViewImageDialogs.this.publishButton = null;
                }

                if (ViewImageDialogs.this.commentInput != null) {
                    ViewImageDialogs.this.commentInput = null;
                }

                // The banner is destroyed only outside embedded mode and when this build enabled
                // it.
                if (!isEmbedded && adView != null && !isEmbedded && adEnabled) adView.destroy();

                if (commentsDialog != null) {
                    commentsDialog = null;
                }

                // The list is emptied and the token blanked, so the next comments dialog starts at
                // the first page.
                ViewImage.commentList.clear();
                ViewImage.commentPageToken = "";

                if (clearAdapterOnDismiss && commentListView != null) {
                    try {
                        commentListView.setAdapter(null);
                    } catch (Throwable e) {

                    }
                }

                // If something left items in commentList after it was cleared, it is replaced with
                // a new empty list.
                if (ViewImage.commentList != null &&
                        !ViewImage.commentList.isEmpty()) {
                    ViewImage.commentList = new ArrayList<>();
                }

                viewImage.clearComments();

                // Picasso's held images are released and a collection requested once the comments
                // are gone.
                picassoCache.releaseAll();
                System.gc();

                viewImage.setStatus("setOnDismissListener A6");
            }
        });

        dialog.show();
    }

    public boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
        // PENDING and RUNNING both count as running, and a null task counts as not running.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void loadMoreComments() {
        // Each call builds a new task, because an AsyncTask can be executed only once. It updates
        // the comments footer views, which showCommentsDialog must already have created.
        commentsLoadTask = new CommentsLoadTask(viewImage, commentsFooterText, commentsFooterView,
                commentsFooterSpinner);
        commentsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadReplies(String threadId) {
        // Unlike comment loading, replies use execute() on AsyncTask's default serial executor.
        // The task receives the reply footer, the dialog and the sort button.
        replyLoadTask = new CommentRepliesLoadTask(viewImage, footerText, footerView,
                footerSpinner, threadId, replyDialog, sortButton);
        replyLoadTask.execute();
    }

    // ==================== DIALOG MANAGEMENT ====================

    public void dismissCommentsDialog() {
        if (commentsDialog != null) {
            // Dismissing also triggers the dialog's dismiss listener, which cancels the load task
            // and clears commentsDialog.
            commentsDialog.dismiss();

            if (!viewImage.isTaskActive(commentsLoadTask) && commentsLoadTask != null) {
                commentsLoadTask.cancel(true);
            }
        }
    }

    public void dismissCommentDialogs() {
        // The reply dialog is closed first, then the comments dialog under it.
        if (replyDialog != null) {
            replyDialog.dismiss();

            if (!viewImage.isTaskActive(replyLoadTask) && replyLoadTask != null) {
                replyLoadTask.cancel(true);
            }
        }

        if (commentsDialog != null) {
            commentsDialog.dismiss();

            if (!viewImage.isTaskActive(commentsLoadTask) && commentsLoadTask != null) {
                commentsLoadTask.cancel(true);
            }
        }
    }

    public void cancelAllTasks() {
        // Every task field this class holds is cancelled with interruption allowed. Dialogs
        // themselves are not dismissed here.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // The banner is destroyed without checking adEnabled or embedded mode.
        if (adView != null) {
            adView.destroy();
        }

        // The help queue is emptied and dropped without dismissing its dialogs, and the next
        // showInfoDialog call starts a new queue.
        if (helpDialogs != null && !helpDialogs.isEmpty()) {
            ViewImage.clearList(helpDialogs);
            helpDialogs = null;
        }

        if (commentsLoadTask != null) {
            commentsLoadTask.cancel(true);
        }

        if (commentPostTask != null) {
            commentPostTask.cancel(true);
        }

        if (replyLoadTask != null) {
            replyLoadTask.cancel(true);
        }

        if (replyPostTask != null) {
            replyPostTask.cancel(true);
        }
    }
}
