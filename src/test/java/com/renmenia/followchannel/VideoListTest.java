/*
 * Robolectric tests of the video list screen that drive it as a user would: tapping thumbnails,
 * clicking the footer for older pages, pulling to refresh, firing the scheduled alarm, and
 * pressing the step and mark buttons of the info row. Each test starts the app through AppRun and
 * reads the results from the static state on ViewImage and ChannelInfoPanel, which outlives a test
 * in one JVM; setUp resets that state and tearDown closes the run. The forget helper stages new
 * videos by deleting rows from the app's SQLite table and list, so a later page, pull or alarm
 * finds them again. The later helper advances the main looper's clock, and arriving checks that
 * the list stays consistent while a load is half done.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.renmenia.followchannel.preferences.VideoDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The video list: play a row, older videos, pull to refresh, the new-video alarm, step and jump. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * Set by open(); tearDown closes it only when a test got that far.
     */
    private AppRun run;
    private ViewImage a;

    /** A new process: no etag or playing video left by an earlier test in this JVM. */
    @Before
    public void setUp() {
        ViewImage.searchEtag = null;
        ChannelInfoPanel.currentVideoId = "";
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    private void open(String channel) throws Exception {
        run = new AppRun().follow(channel);
        a = run.launch();
    }

    private void open() throws Exception {
        open(AppRun.CHANNEL);
        // The first page of the AppRun.CHANNEL channel holds 25 videos: index 0 is ccLiveNow01 and
        // indexes 1 to 24 are ccUpload001 to ccUpload024, as the tests below read them.
        AppRun.until(() -> ViewImage.videoList.size() == 25);
    }

    private static void later(int millis) {
        // Runs every main-looper task that falls due within the given time, moving the looper's
        // clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a row's thumbnail, once the last tap's 500 ms are over. */
    private void tap(int position) throws Exception {
        // Without this wait, back-to-back taps on one row would fall inside 500 ms of each other;
        // tappingARowPlaysIt... needs each tap to count, so that play, pause and play alternate.
        later(600);
        run.row(position).findViewById(R.id.video_thumbnail).performClick();
    }

    /** Presses a button of the info row, scrolled into view at the top of the list; it must be on. */
    private void press(int id) throws Exception {
        a.listView.setSelection(0);
        // Gives the list a pass to lay out the header before the check.
        later(100);
        assertTrue(header(id).isEnabled());
        header(id).performClick();
        // Lets what the click posted to the main looper run before the caller checks its effect.
        later(400);
    }

    /** A view of the info row, the list's header, whether or not it is scrolled into view. */
    private View header(int id) {
        // For a header position, HeaderViewListAdapter returns the header view object itself, not
        // a fresh inflation, so its text and enabled state are the live ones even off screen.
        return ((HeaderViewListAdapter) a.listView.getAdapter()).getView(0, null, a.listView).findViewById(id);
    }

    private String info(int id) {
        return ((TextView) header(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String playing() {
        return ((StandInYouTubePlayer) a.youTubePlayer).getVideoId();
    }

    /** Takes videos out of the app's database and list, as if they had not been loaded yet. */
    private void forget(List<VideoDetails> gone) {
        // Opens the same database file and table the app uses, so the next load sees these videos
        // as missing.
        SQLiteDatabase db = a.openOrCreateDatabase("Ddg_idenific", Context.MODE_PRIVATE, null);
        // The copy matters because gone is usually a subList of videoList itself; removing from
        // videoList while iterating that view would throw ConcurrentModificationException.
        for (VideoDetails v : new ArrayList<>(gone)) {
            db.delete("videos_info", "videoid = ?", new String[]{v.getVideoId()});
            ViewImage.videoList.remove(v);
        }
        db.close();
        // Brings the adapter in line with the shortened list before the next layout.
        a.videoAdapter.refresh();
    }

    /** Pulls the list down from its top until the refresh spinner has settled. */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = startPull();
        AppRun.until(() -> !layout.isRefreshing());
    }

    /** Pulls the list down from its top and lets go: the refresh starts. */
    private SwipeRefreshLayout startPull() throws Exception {
        SwipeRefreshLayout layout = a.findViewById(R.id.swipeRefresh);
        a.listView.setSelection(0);
        later(100);
        // The gesture presses at y=50, moves 20 times by 30 px every 10 ms, and lifts at y=650
        // after 300 ms, a 600 px drag down from the list's top.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 20; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 50 + i * 30, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 650, 0));
        // Fails at once if the drag did not start a refresh, rather than later in a wait.
        assertTrue(layout.isRefreshing());
        // The spinner's move ends in a draw pass, which Robolectric does not run: end it as a frame would.
        later(500);
        // onAnimationEnd is protected on View, so it can only be called by reflection; it is
        // invoked on the layout's last child.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(layout.getChildAt(layout.getChildCount() - 1));
        return layout;
    }

    /**
     * Waits, without running the screen, until the videos being loaded have reached the list
     * (size changed) or the screen has work waiting. Till the screen takes them in, the list's view
     * and its adapter must count the same rows: a layout in between would throw.
     */
    private void arriving(int size) throws Exception {
        // Runs what is already queued, then only sleeps, so the screen does no layout while the
        // load is under way.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 10 ms for at most 500 rounds, about 5 s; for example, arriving(23) after two
        // videos were forgotten returns once the list is no longer 23 long or the looper has work.
        for (int i = 0; i < 500 && ViewImage.videoList.size() == size && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertEquals(a.listView.getAdapter().getCount(), a.listView.getCount());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // ---- play a row ----

    @Test
    public void tappingARowPlaysItShowsItsOwnInfoAndRefreshesItsStats() throws Exception {
        open();
        View row = run.row(1);
        // Row 1 of the first page is ccUpload001, shown with its stored duration and view count.
        assertEquals("Episode 30: Grandma Plays Online", text(row, R.id.video_title));
        assertEquals("00:04:13", text(row, R.id.duration_TextView));
        assertTrue(text(row, R.id.TextView_Video_available).contains("1137 views"));
        // The stored stats are out of date; the server's come in after the tap.
        SQLiteDatabase db = a.openOrCreateDatabase("Ddg_idenific", Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE videos_info SET viewcount = '5' WHERE videoid = ?", new Object[]{"ccUpload001"});
        db.close();

        tap(1);
        assertEquals("ccUpload001", playing());
        assertTrue(a.youTubePlayer.isPlaying());
        assertEquals("Episode 30: Grandma Plays Online", info(R.id.TextView_Title));
        assertTrue(info(R.id.TextView_Video_available).contains("June 1, 2024"));
        assertTrue(info(R.id.TextView_Video_available).contains("5 views"));
        AppRun.until(() -> info(R.id.TextView_Video_available).contains("1137 views"));

        // A tap on the row already playing pauses it, and the next tap resumes the same video
        // rather than starting another.
        tap(1);
        assertFalse(a.youTubePlayer.isPlaying());
        tap(1);
        assertTrue(a.youTubePlayer.isPlaying());
        assertEquals("ccUpload001", playing());
    }

    // ---- older videos ----

    @Test
    public void olderVideosLoadPageByPageAtTheEndOfTheList() throws Exception {
        open();
        // Keeps only ccLiveNow01 and ccUpload001, so the page the footer loads must start at
        // ccUpload002.
        forget(ViewImage.videoList.subList(2, 25));
        run.row(1);
        a.footerText.performClick();
        arriving(2);
        // 27 is the 2 kept videos plus a full page of 25, which is ccUpload002 to ccUpload026 at
        // indexes 2 to 26.
        AppRun.until(() -> ViewImage.videoList.size() == 27 && !a.loadingMore);
        assertEquals("ccUpload002", ViewImage.videoList.get(2).getVideoId());
        // The server has more: the footer offers them.
        assertEquals(a.getString(R.string.showmore), a.footerText.getText().toString());
        assertTrue(a.footerText.isEnabled());

        run.row(26);
        a.footerText.performClick();
        // 31 is 27 plus the last 4 uploads, up to ccUpload030; with nothing left, the footer shows
        // the total and turns off.
        AppRun.until(() -> ViewImage.videoList.size() == 31 && !a.loadingMore);
        assertEquals("ccUpload030", ViewImage.videoList.get(30).getVideoId());
        assertEquals("31 videos", a.footerText.getText().toString());
        assertFalse(a.footerText.isEnabled());
    }

    @Test
    public void theDailyCountStopsOlderVideosWithItsMessage() throws Exception {
        // Stores a count of 1000 with today's day of the year, so the footer click is refused: the
        // list stays at 25 and the daily-limit message is shown.
        AppRun.prefs().edit().putInt("VideosDownloadToday", 1000)
                .putString("TodayIs", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR))).commit();
        open();
        run.row(24);
        a.footerText.performClick();
        // Gives the refused load time to run and post its message.
        later(1000);
        assertEquals(25, ViewImage.videoList.size());
        assertEquals(a.getString(R.string.dailyLimitExceeded), AppRun.message());
    }

    // ---- pull to refresh ----

    @Test
    public void pullToRefreshAddsNewVideosOnTopWithANotification() throws Exception {
        open();
        // With nothing new on the server, a pull leaves the 25 videos and posts no notification.
        pull();
        assertEquals(25, ViewImage.videoList.size());
        assertEquals(0, notifications().size());

        // Drops ccLiveNow01 and ccUpload001; the pull must put them back at indexes 0 and 1, not
        // at the end.
        forget(ViewImage.videoList.subList(0, 2));
        SwipeRefreshLayout layout = startPull();
        // Checks the list stays consistent between the arrival of the 2 videos and the screen
        // taking them in.
        arriving(23);
        AppRun.until(() -> !layout.isRefreshing());
        assertEquals(25, ViewImage.videoList.size());
        assertEquals("ccLiveNow01", ViewImage.videoList.get(0).getVideoId());
        assertEquals("ccUpload001", ViewImage.videoList.get(1).getVideoId());
        assertEquals("LIVE: Saturday Night Stand-up", text(run.row(0), R.id.video_title));
        // The notification's title is the newest video's title, the live one now at the top.
        Notification note = notifications().getAllNotifications().get(0);
        assertEquals("LIVE: Saturday Night Stand-up", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theRowPlayingStaysMarkedWhenNewVideosArriveOnTop() throws Exception {
        open();
        // After this, row 0 is ccUpload002; the pull then adds two videos above it, which moves it
        // to index 2.
        forget(ViewImage.videoList.subList(0, 2));
        tap(0);
        assertEquals("ccUpload002", playing());
        pull();
        press(R.id.mark);
        // The mark scrolls to the playing row at its new index, 2, offset by the list's header
        // count.
        assertEquals(2 + a.listView.getHeaderViewsCount(), a.listView.getFirstVisiblePosition());
        press(R.id.step_forward);
        // Stepping forward from index 2 plays ccUpload003, so the playing position followed the
        // shift and was not left at 0.
        assertEquals("ccUpload003", playing());
    }

    @Test
    public void pullingAnEmptyChannelFindsNothing() throws Exception {
        // A channel id with no public videos: the footer shows the nopublicvideos text, and a pull
        // adds none.
        open("UCComicSketchClub0000000");
        AppRun.until(() -> a.footerText.getText().toString().equals(a.getString(R.string.nopublicvideos)));
        pull();
        assertEquals(0, ViewImage.videoList.size());
    }

    @Test
    public void switchingTheChannelWhileAPageAndAPullLoadLeavesBothWorking() throws Exception {
        open();
        // Opens the menu, chooses its first item, and searches for "News" in the dialog that
        // opens; the test waits until search results are pending.
        a.findViewById(R.id.TextViewRightMenu).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        OpenAppTest.search(picker, "News");
        AppRun.until(() -> !ViewImage.pendingList.isEmpty());

        // The page and the pull are under way, no answer handed to the screen yet, when another
        // channel is picked.
        run.row(24);
        // Starts a pull and a page load together on the first channel.
        SwipeRefreshLayout layout = startPull();
        a.footerText.performClick();
        // Waits at most about 5 s until the page has changed the list and the app reports a search
        // under way; only then is the other channel picked.
        for (int i = 0; i < 500 && (ViewImage.videoList.size() == 25 || !a.searchingNew); i++) Thread.sleep(10);
        OpenAppTest.pick(picker, "News Live 24");
        // The new channel "News Live 24" has 2 videos; the spinner of the pull that was cut off
        // must be stopped.
        AppRun.until(() -> ViewImage.videoList.size() == 2);
        assertFalse(layout.isRefreshing());

        run.row(1);
        a.footerText.performClick();
        // After the switch, paging still works: the footer reports the total of 2 with nothing
        // more to load.
        AppRun.until(() -> a.footerText.getText().toString().equals("2 videos"));
        forget(ViewImage.videoList.subList(0, 1));
        // A pull on the new channel also still works: it restores the forgotten video, and the
        // list is back to 2.
        pull();
        assertEquals(2, ViewImage.videoList.size());
    }

    // ---- the alarm ----

    @Test
    public void theAlarmLooksForNewVideosWhileAChannelIsSet() throws Exception {
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // Opening a channel schedules exactly one alarm, repeating every fifteen minutes.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        forget(ViewImage.videoList.subList(0, 2));
        // Firing the alarm with two videos forgotten brings them back on top and posts one
        // notification.
        alarms.fireAlarm(alarm);
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        assertEquals("ccLiveNow01", ViewImage.videoList.get(0).getVideoId());
        assertEquals(1, notifications().size());

        // With no channel set, firing the alarm must leave nothing scheduled.
        a.resetChannel();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        later(100);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    // ---- step and jump ----

    @Test
    public void theStepsPlayTheNeighboursAndTheMarkJumpsToThePlayingRow() throws Exception {
        open();
        tap(0);
        // Row 0 is the first video, so step back starts off disabled.
        assertFalse(header(R.id.step_back).isEnabled());
        press(R.id.step_forward);
        assertEquals("ccUpload001", playing());
        press(R.id.step_forward);
        assertEquals("ccUpload002", playing());
        press(R.id.step_back);
        assertEquals("ccUpload001", playing());
        assertEquals("Episode 30: Grandma Plays Online", info(R.id.TextView_Title));
        press(R.id.mark);
        // The mark scrolls to ccUpload001 at index 1, plus the header count.
        assertEquals(1 + a.listView.getHeaderViewsCount(), a.listView.getFirstVisiblePosition());

        tap(24);
        assertEquals("ccUpload024", playing());
        // Row 24 is the last of the 25, so step forward turns off.
        assertFalse(header(R.id.step_forward).isEnabled());
    }
}
