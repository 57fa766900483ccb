/*
 * Checks the app's dialogs and side services end to end: long-press big images and the image
 * requests they make to the server, the help bubbles, the privacy policy page, ad loading and the
 * interstitial that follows, and the usage report written to FirebaseDatabase. setUp and tearDown
 * reset the static switches AdRequest.fill, ViewImage.adsEnabled and adShowing and empty the
 * database, because these outlive a test. shows, menu and touch wrap a user's action and step the
 * main looper through AppRun.until, and value reads back what the report stored.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.cache.PicassoCache;
import com.renmenia.followchannel.cache.RetentionReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Big images, help and message dialogs, the privacy policy, ads and the usage report. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppRun run;

    @Before
    public void setUp() {
        // Writing null at the root empties the database, so each test reads only what it wrote
        // itself.
        FirebaseDatabase.getInstance().getReference("/").setValue(null);
        // Ads stay unfilled unless a test turns fill on; tearDown turns it off again.
        AdRequest.fill = false;
        ViewImage.adsEnabled = true;
        ViewImage.adShowing = false;
    }

    @After
    public void tearDown() {
        AdRequest.fill = false;
        ViewImage.adsEnabled = true;
        if (run != null) run.close();
    }

    private void start() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        // Ready when videoList holds its 25 videos and the list has drawn a row beyond the header.
        AppRun.until(() -> ViewImage.videoList.size() == 25 && run.activity.listView.getChildCount() > 1);
    }

    /** Does what the user does and returns the dialog it brings up. */
    private static Dialog shows(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Comparing with the dialog from before the action keeps an earlier dialog from being
        // taken for the new one; the new one must also be showing.
        AppRun.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps entry position of the menu behind the header's menu button. */
    private void menu(int position) {
        // Opens the menu and clicks the entry at position without a view: 0 is browse channels, 2
        // the privacy policy, 3 learn more.
        run.activity.findViewById(R.id.TextViewRightMenu).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, position, position);
    }

    private View firstRowThumbnail() {
        ListView list = run.activity.listView;
        // The first video row's child index is the header count minus the first visible position;
        // at the top with one header that is 1 - 0 = 1.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.video_thumbnail);
    }

    private static Object value(String path) {
        return FirebaseDatabase.getInstance().getReference(path).getValue();
    }

    // ---- big images

    @Test
    public void longPressesShowTheChannelArtForTheScreenWidthAndARowsBigThumbnail() throws Exception {
        start();
        // asked is the server's list of requested image paths and keeps growing, so a sublist from
        // before holds only the requests made since then.
        List<String> asked = run.server.imagePaths();
        int before = asked.size();
        Dialog art = shows(() -> run.activity.wallImage.performLongClick());
        assertDrawn(art);
        // 800 px wide: the 854 px wide banner, no other.
        List<String> banners = new ArrayList<>();
        // Only banner requests count, and comparing sets ignores repeats of the same banner.
        for (String path : asked.subList(before, asked.size())) if (path.startsWith("/img/banner/")) banners.add(path);
        assertEquals(new HashSet<>(Arrays.asList("/img/banner/" + AppRun.CHANNEL + "/tvlow.png")), new HashSet<>(banners));
        art.cancel();
        // A condition that is always true runs a single 100 ms looper step, enough for the cancel
        // to take effect.
        AppRun.until(() -> true);

        before = asked.size();
        Dialog thumb = shows(() -> firstRowThumbnail().performLongClick());
        assertDrawn(thumb);
        String videoId = ViewImage.videoList.get(0).getVideoId();
        // The thumbnail's big image is fetched at maxresdefault for the first video in videoList.
        assertTrue(asked.subList(before, asked.size()).contains("/img/vi/" + videoId + "/maxresdefault.png"));
    }

    private static void assertDrawn(Dialog dialog) {
        assertTrue(((ImageView) dialog.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void aBigImageThatFailsToLoadSaysSoAndTheNextLongPressTriesAgain() throws Exception {
        start();
        // With the server stopped, every image request fails.
        run.server.stop();
        run.activity.wallImage.performLongClick();
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // endsWith, because the message starts with its icon.
        assertTrue(shadowOf(error).getMessage().toString().endsWith(run.activity.getString(R.string.anerroroccurred)));
        error.dismiss();
        firstRowThumbnail().performLongClick();
        // A new alert, not the dismissed one, shows that the second long press tried to load again
        // and failed again.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
    }

    // ---- help

    @Test
    public void learnMoreShowsItsHelpBubblesTogetherAndOneTouchClosesThemAll() throws Exception {
        start();
        menu(3);
        AppRun.until(() -> true);
        List<Dialog> help = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Help bubbles are told from other shown dialogs by their TextViewChannelTitle and by
            // still showing.
            if (d.isShowing() && d.findViewById(R.id.TextViewChannelTitle) != null) {
                help.add(d);
                texts.add(((TextView) d.findViewById(R.id.TextViewChannelTitle)).getText().toString());
            }
        }
        // All four bubbles are up at once, in this order.
        assertEquals(Arrays.asList(run.activity.getString(R.string.clickplayer), run.activity.getString(R.string.scrolllistview),
                run.activity.getString(R.string.clickthumbnail), run.activity.getString(R.string.browsechannels)), texts);

        // A bubble that closes meanwhile leaves the help group to its touch.
        Dialog bubble = shows(() -> run.activity.showBubbleAtIcon(R.string.icon_hand_click, "2 videos"));
        touch(bubble);
        assertFalse(bubble.isShowing());
        // Touching any one bubble of the help group closes all four of them.
        touch(help.get(2));
        for (Dialog d : help) assertFalse(d.isShowing());
    }

    private static void touch(Dialog dialog) throws Exception {
        // Sends a touch down at (10, 10) to the dialog's root view, then runs one looper step.
        dialog.getWindow().getDecorView().getRootView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppRun.until(() -> true);
    }

    // ---- privacy policy

    @Test
    public void privacyPolicyShowsThePageFromTheAssets() throws Exception {
        start();
        Dialog page = shows(() -> menu(2));
        String file = run.activity.getString(R.string.privacy_policy);
        // The WebView loads the asset file named by the privacy_policy string.
        assertEquals("file:///android_asset/www/" + file, shadowOf((WebView) page.findViewById(R.id.privacypolice)).getLastLoadedUrl());
        // Opening the asset fails if the file is not there, so this proves the page exists.
        run.activity.getAssets().open("www/" + file).close();
    }

    // ---- ads

    @Test
    public void theBrowseDialogLoadsABannerAndAnInterstitialFollowsIt() throws Exception {
        AdRequest.fill = true;
        start();
        Dialog picker = shows(() -> menu(0));
        // A loaded banner clears its frame's background.
        assertTrue(picker.findViewById(R.id.FrameAdview).getBackground() instanceof ColorDrawable);
        // No interstitial yet while the browse dialog is open; it comes only after the dialog is
        // cancelled.
        assertFalse(ViewImage.adShowing);
        picker.cancel();
        AppRun.until(() -> ViewImage.adShowing);
    }

    @Test
    public void noInterstitialWhenAdsAreOffAndNoAdsAtAllWhenEmbedded() throws Exception {
        AdRequest.fill = true;
        start();
        // With adsEnabled off, closing a big image must not bring up the interstitial.
        ViewImage.adsEnabled = false;
        shows(() -> run.activity.wallImage.performLongClick()).cancel();
        AppRun.until(() -> true);
        assertFalse(ViewImage.adShowing);

        ViewImage.adsEnabled = true;
        // The second constructor argument true gives the embedded variant this test checks; it
        // reuses the activity's channelViewHelper and picassoCache, which are read by reflection.
        ViewImageDialogs embedded = new ViewImageDialogs(run.activity, true, false,
                (ChannelViewHelper) field("channelViewHelper"), (PicassoCache) field("picassoCache"));
        Dialog picker = shows(() -> embedded.showChannelSelectDialog(0, ViewImage.footerHeight, ViewImage.screenWidth, false, ""));
        // No banner loads in the embedded picker, so its frame keeps no background, and closing it
        // brings no interstitial.
        assertNull(picker.findViewById(R.id.FrameAdview).getBackground());
        picker.cancel();
        AppRun.until(() -> true);
        assertFalse(ViewImage.adShowing);
    }

    private Object field(String name) throws Exception {
        Field field = ViewImage.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(run.activity);
    }

    // ---- usage report

    @Test
    public void theUsageReportFilesTheChannelUnderTheDevicesAnonymousId() throws Exception {
        String id = "9774d56d682e549c";
        // ANDROID_ID is set before start so that the report files the run under this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        start();
        assertEquals(Boolean.TRUE, value("/3KETNtlM2T/" + id));
        // The path uses today's date, so it matches only when the report is written on the same
        // day the test runs.
        String channel = "/Retention/FollowChannel(24)/" + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date())
                + "/" + id + "/Channels/" + AppRun.CHANNEL + "/";
        assertEquals("Comic Corner", value(channel + "name"));
        assertEquals("United States", value(channel + "country"));
    }

    @Test
    public void theReportWritesNothingWithoutAnAnonymousIdAndNamesANamelessDevice() {
        // An empty manufacturer and an empty model make a device with no name.
        ShadowBuild.setManufacturer("");
        ShadowBuild.setModel("");
        RetentionReporter reporter = new RetentionReporter(RuntimeEnvironment.getApplication());
        reporter.report("control", "Before");
        // Before any ANONYMOUS_ID report, reports write nothing at all.
        assertNull(value("/"));

        reporter.report("ANONYMOUS_ID", "someone");
        reporter.report("seeing", "ccUpload001");
        // With an id set but no device name and no ANDROID_ID, the device is filed under
        // NoDeviceName and NoAndroidID.
        assertEquals("NoDeviceName", value("/Devices/FollowChannel(24)/NoDeviceName/NoAndroidID/DeviceOr"));

        // An empty id switches the report off again.
        reporter.report("ANONYMOUS_ID", "");
        // The database is emptied again, so the null check below sees only what was written after
        // the id was cleared.
        FirebaseDatabase.getInstance().getReference("/").setValue(null);
        reporter.report("control", "After");
        assertNull(value("/"));
    }
}
