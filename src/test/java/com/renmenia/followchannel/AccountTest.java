/*
 * Robolectric tests that launch ViewImage on a followed channel, play the upload row, and then
 * drive sign-in, subscription and rating through its buttons, menus and dialogs. Each test puts
 * accounts on the shadowed AccountManager and, where needed, a saved account name in preferences,
 * starts an AppRun, waits with AppRun.until, and checks both the activity's static state and what
 * the server returns to a YouTube client built here. Static fields on ViewImage and
 * ChannelInfoPanel outlive one activity, so setUp clears them before each test and tearDown closes
 * the run.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, subscribe and rate, driven from ViewImage against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Per the assertions below, this account has a channel titled Test Viewer and already likes
     * the upload.
     */
    private static final String TESTER = "tester@example.com";
    /**
     * The server reports this account as subscribed to the followed channel, with subscription id
     * subFanComic01.
     */
    private static final String FAN = "fan@example.com";
    /** An account that has no YouTube channel. */
    private static final String VIEWER = "viewer@example.com";
    /** The second row: the newest upload, after the live video. The tester likes it. */
    private static final String UPLOAD = "ccUpload001";

    /**
     * Assigned inside each test; tearDown closes it only if a test got far enough to create it.
     */
    private AppRun run;
    /**
     * The launched activity, replaced on every launch including restart.
     */
    private ViewImage a;

    @Before
    public void setUp() {
        // Static flags and the current video id persist between tests in the same JVM, so they are
        // reset here before each run.
        ViewImage.accountPickerOpen = false;
        ViewImage.subscriptionChecked = false;
        ChannelInfoPanel.currentVideoId = "";
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    // ---- sign in

    @Test
    public void chosenAccountShowsAndIsKeptForTheNextStart() throws Exception {
        deviceAccount(TESTER);
        run = new AppRun().follow(AppRun.CHANNEL);
        openAndPlayUpload();
        TextView signIn = (TextView) a.findViewById(R.id.TextViewNameBottom);
        assertEquals(a.getString(R.string.sign_in), signIn.getText().toString());

        // Clicking the name starts the account chooser for a result, which choose then answers.
        signIn.performClick();
        choose(TESTER);
        // The account picture URL arrives in the background, so the test waits for it before
        // reading the title.
        AppRun.until(() -> ViewImage.accountImageUrl.endsWith("/img/ch/UCTestViewer000000000000/default.png"));
        assertEquals("Test Viewer", ViewImage.accountTitle);
        assertTrue(signIn.getText().toString().contains(TESTER));
        // The sign-in mark beside the account is drawn at its own size.
        assertTrue(signIn.getCompoundDrawables()[0].getBounds().width() > 0);

        // After a full destroy and a fresh launch, the shown name must be restored by the new
        // activity.
        restart();
        assertEquals(TESTER, ViewImage.accountName);
        assertTrue(((TextView) a.findViewById(R.id.TextViewNameBottom)).getText().toString().contains(TESTER));
    }

    @Test
    public void anAccountWithoutAChannelSignsIn() throws Exception {
        deviceAccount(VIEWER);
        run = new AppRun().follow(AppRun.CHANNEL);
        openAndPlayUpload();
        a.findViewById(R.id.TextViewNameBottom).performClick();
        choose(VIEWER);
        // Its account data (no channel, so no name or picture) has been read.
        AppRun.until(() -> a.runningTasks == 0);
        assertEquals(VIEWER, ViewImage.accountName);
    }

    @Test
    public void noAccountFromTheChooserOrTheDeviceSignsOutAndActionsAskToSignIn() throws Exception {
        signedIn(FAN);
        openAndPlayUpload();
        TextView signIn = (TextView) a.findViewById(R.id.TextViewNameBottom);
        assertTrue(signIn.getText().toString().contains(FAN));
        // The subscribe button turns disabled once the check finds the existing subscription, so
        // waiting for it lets that background work finish before signing out.
        AppRun.until(() -> !a.findViewById(R.id.buttonSubscriber).isEnabled());

        // The chooser comes back without an account.
        signIn.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // RESULT_CANCELED with null data is how the chooser returning no account is simulated.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", ViewImage.accountName);
        assertEquals(a.getString(R.string.sign_in), signIn.getText().toString());
        // Signed out, each of like, dislike and subscribe shows a dialog asking to sign in.
        a.findViewById(R.id.ButtonLike).performClick();
        assertMessage(R.string.sig_in_like);
        a.findViewById(R.id.PlayOptions).performClick();
        assertMessage(R.string.sig_in_dontlike);
        assertTrue(a.findViewById(R.id.buttonSubscriber).isEnabled());
        a.findViewById(R.id.buttonSubscriber).performClick();
        assertMessage(R.string.sig_in_subscribe);

        // Signed in at the last run, but the account was removed from the device since.
        AppRun.prefs().edit().putString("USER_account_name", FAN).commit();
        AccountManager.get(RuntimeEnvironment.getApplication())
                .removeAccountExplicitly(new Account(FAN, "com.google"));
        restart();
        assertEquals("", ViewImage.accountName);
        assertEquals(a.getString(R.string.sign_in),
                ((TextView) a.findViewById(R.id.TextViewNameBottom)).getText().toString());
    }

    // ---- subscribe, unsubscribe, check

    @Test
    public void subscribeButtonFollowsTheServer() throws Exception {
        signedIn(FAN);
        openAndPlayUpload();
        // The check finds the fan's subscription: nothing to subscribe to.
        AppRun.until(() -> !a.findViewById(R.id.buttonSubscriber).isEnabled());
        assertEquals("subFanComic01", ViewImage.subscriptionId);

        // Menu: browse, subscribed (remove), privacy, learn more.
        a.findViewById(R.id.TextViewRightMenu).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        menu.performItemClick(null, 1, 1);
        assertTrue(a.channelIcon.getBackground() instanceof AnimationDrawable);
        AppRun.until(() -> a.findViewById(R.id.buttonSubscriber).isEnabled());
        assertNull(a.channelIcon.getBackground());
        assertFalse(serverSubscribed(FAN));

        // The button is disabled at once on the click and stays disabled after the server records
        // the subscription.
        a.findViewById(R.id.buttonSubscriber).performClick();
        assertFalse(a.findViewById(R.id.buttonSubscriber).isEnabled());
        AppRun.until(() -> a.channelIcon.getBackground() == null);
        assertTrue(serverSubscribed(FAN));
        assertFalse(a.findViewById(R.id.buttonSubscriber).isEnabled());
    }

    @Test
    public void whenTheDailyLimitIsReachedTheSubscriptionIsKeptAndItsRemovalShowsTheLimit() throws Exception {
        signedIn(FAN);
        // The last run found the fan's subscription.
        AppRun.prefs().edit().putString("USER_SUBSCRIPTION_TO_CHANNEL", "subFanComic01").commit();
        // Launched directly instead of through openAndPlayUpload, so the daily limit can be
        // switched on before the row is played.
        a = run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25 && a.listView.getChildCount() > 2);
        run.server.setDailyLimitExceeded(true);
        // Playing a row checks the subscription.
        a.listView.getChildAt(2).findViewById(R.id.video_thumbnail).performClick();
        AppRun.until(() -> a.runningTasks == 0);
        assertEquals("subFanComic01", ViewImage.subscriptionId);

        // Keeping the previous dialog lets the wait below detect when a new alert appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.TextViewRightMenu).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertMessage(R.string.dailyLimitExceeded);
        // The failed removal keeps the subscription id unchanged.
        assertEquals("subFanComic01", ViewImage.subscriptionId);
    }

    // ---- like and dislike

    @Test
    public void likeTogglesTheRatingWithAToastAndASecondTapIsRefused() throws Exception {
        signedIn(TESTER);
        openAndPlayUpload();
        assertEquals("like", serverRating(TESTER));

        // The tester already likes it: the like is taken away.
        a.findViewById(R.id.ButtonLike).performClick();
        a.findViewById(R.id.ButtonLike).performClick();
        assertMessage(R.string.ilikethis);
        AppRun.until(() -> !a.isLikeTaskRunning());
        // The toast is a dialog whose left text names the icon and right text the outcome;
        // removing an existing like ends with the cancel text.
        assertToast(R.string.icon_like_norm, R.string.icon_confirm_cancel);
        assertEquals("none", serverRating(TESTER));

        // PlayOptions is the dislike action; with no rating left after the like was removed, it
        // sets dislike and confirms with the check text.
        a.findViewById(R.id.PlayOptions).performClick();
        a.findViewById(R.id.PlayOptions).performClick();
        assertMessage(R.string.idislikethis);
        AppRun.until(() -> !a.isLikeTaskRunning());
        assertToast(R.string.icon_dislike_norm, R.string.icon_confirm_check);
        assertEquals("dislike", serverRating(TESTER));
    }

    @Test
    public void ratingWhenTheDailyLimitIsReachedShowsTheLimit() throws Exception {
        signedIn(TESTER);
        openAndPlayUpload();
        run.server.setDailyLimitExceeded(true);
        a.findViewById(R.id.ButtonLike).performClick();
        AppRun.until(() -> !a.isLikeTaskRunning());
        assertMessage(R.string.dailyLimitExceeded);
        // The busy background on the channel icon is cleared even though the request failed.
        assertNull(a.channelIcon.getBackground());
    }

    // ---- helpers

    private void deviceAccount(String name) {
        // Adds a com.google account to the shadowed AccountManager so the app finds it on the
        // device.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(name, "com.google"));
    }

    /** The account is on the device and was chosen in a previous run. */
    private void signedIn(String name) throws Exception {
        deviceAccount(name);
        run = new AppRun().follow(AppRun.CHANNEL);
        // Uses the same key that the removal test writes for a previous run's account, so the
        // launch starts signed in.
        AppRun.prefs().edit().putString("USER_account_name", name).commit();
    }

    private void openAndPlayUpload() throws Exception {
        // Waits for 25 videos and at least three laid-out children, then taps the thumbnail of
        // child 2, and returns once currentVideoId matches the upload.
        a = run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        AppRun.until(() -> a.listView.getChildCount() > 2);
        a.listView.getChildAt(2).findViewById(R.id.video_thumbnail).performClick();
        AppRun.until(() -> UPLOAD.equals(ChannelInfoPanel.currentVideoId));
    }

    /** The app is closed and started again in a new process. */
    private void restart() throws Exception {
        // The old activity is fully destroyed; clearing currentVideoId keeps the wait in
        // openAndPlayUpload from matching the previous playback.
        run.controller.pause().stop().destroy();
        ChannelInfoPanel.currentVideoId = "";
        openAndPlayUpload();
    }

    private void choose(String name) {
        // Takes the intent the chooser click started and answers it with RESULT_OK and the account
        // name extra.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    private void assertMessage(int text) throws Exception {
        AppRun.until(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        // Containment instead of equality lets the dialog add text around the expected string,
        // which is printed if the check fails.
        assertTrue(shown, shown.contains(a.getString(text)));
        dialog.dismiss();
    }

    private void assertToast(int icon, int result) throws Exception {
        AppRun.until(() -> true);
        Dialog toast = ShadowDialog.getLatestDialog();
        // The left and right text views hold the icon name and the outcome text respectively.
        assertEquals(a.getString(icon), ((TextView) toast.findViewById(R.id.TextViewIzq)).getText().toString());
        assertEquals(a.getString(result), ((TextView) toast.findViewById(R.id.TextViewDer)).getText().toString());
    }

    private YouTube asUser(final String account) {
        // Every request carries a bearer header naming the account, so the server at the run's
        // root URL answers as that user, independent of the app's own state.
        return new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer standin:" + account))
                .setRootUrl(run.server.rootUrl()).build();
    }

    private String serverRating(String account) throws Exception {
        // Returns the account's rating of the upload as the server stores it, such as like,
        // dislike or none.
        return asUser(account).videos().getRating(UPLOAD).execute().getItems().get(0).getRating();
    }

    private boolean serverSubscribed(String account) throws Exception {
        // True when the account's own subscriptions, filtered to the followed channel, are not
        // empty.
        return !asUser(account).subscriptions().list("id").setMine(true).setForChannelId(AppRun.CHANNEL)
                .execute().getItems().isEmpty();
    }
}
