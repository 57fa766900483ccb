/*
 * Robolectric tests for starting the app: opening with a followed channel and then offline,
 * picking the first channel from the picker, switching channels from the menu, and the header's
 * text, flag, daily refresh and error states. Each test builds an AppRun, launches it and waits
 * with AppRun.until on ViewImage's static lists before it acts. Restarts are simulated by pausing,
 * stopping and destroying the controller and then launching again. search and pick work on the
 * picker dialog: pick finds the title in ViewImage.pendingList and clicks the matching list
 * position.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmenia.followchannel.adapters.VideoDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Open the app, pick and switch the channel, the channel header. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    /**
     * Closed in tearDown; it stays null if a test fails before building it.
     */
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    private String text(int id) {
        return ((TextView) run.activity.findViewById(id)).getText().toString();
    }

    /** Types a query into the channel picker and runs its search. */
    static void search(Dialog picker, String query) {
        ((EditText) picker.findViewById(R.id.editTextResult)).setText(query);
        picker.findViewById(R.id.buttonPublish).performClick();
    }

    /**
     * The picker's list has one row ahead of the results, so result i is clicked at position i +
     * 1; a result found at index 0 is clicked at 1. A missing title throws with its name so the
     * failure is clear.
     */
    static void pick(Dialog picker, String title) {
        ListView list = (ListView) picker.findViewById(R.id.listView1);
        for (int i = 0; i < ViewImage.pendingList.size(); i++) {
            if (ViewImage.pendingList.get(i).getTitle().equals(title)) {
                // A null view is enough here, since the click only needs the position.
                list.performItemClick(null, i + 1, i + 1);
                return;
            }
        }
        throw new AssertionError(title + " not found");
    }

    @Test
    public void savedChannelShowsHeaderAndNewestVideosThenComesBackOffline() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        // The first page of a channel holds 25 videos.
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        // The splash showed, and is gone now that the channel is loaded.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        assertTrue(splash.findViewById(R.id.TextViewIzq) != null && !splash.isShowing());
        assertEquals(View.VISIBLE, run.activity.mainLayout.getVisibility());

        assertEquals("Comic Corner", text(R.id.ChanelTitle));
        assertEquals("Comic sketches and stand-up, every Saturday.", text(R.id.TextView_Title));
        String info = text(R.id.AllInfo);
        assertTrue(info, info.contains("2/3/14") && info.contains("2000000") && info.contains("31"));
        assertTrue(text(R.id.Info_TextView).contains("15400"));
        // Every loaded video was also stored in the database, which is what the offline restart
        // reads back.
        assertEquals(25, VideoDatabase.countVideos());
        assertEquals("LIVE: Saturday Night Stand-up", ViewImage.videoList.get(0).getTitle());

        // Next start, and the server is gone.
        run.controller.pause().stop().destroy();
        // With the server stopped, the header falls back to the dedicated_channel string while the
        // 25 stored videos and the stored info still show.
        run.server.stop();
        run.launch();
        AppRun.until(() -> text(R.id.ChanelTitle).equals(run.activity.getString(R.string.dedicated_channel)));
        assertEquals(25, ViewImage.videoList.size());
        assertTrue(text(R.id.AllInfo).contains("2000000"));
    }

    @Test
    public void firstLaunchPicksAChannelFromTheComicShortcutWithPaging() throws Exception {
        run = new AppRun();
        run.launch();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.textView_auto).performClick();
        // The shortcut's first page gives 25 channels, and one more page adds 4, for 29.
        AppRun.until(() -> ViewImage.pendingList.size() == 25);

        TextView more = (TextView) picker.getWindow().getDecorView().findViewWithTag("footerview");
        assertEquals(run.activity.getString(R.string.showmore), more.getText().toString());
        ((View) more.getParent()).performClick();
        AppRun.until(() -> ViewImage.pendingList.size() == 29);

        pick(picker, "Comic Corner");
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        assertEquals(AppRun.CHANNEL, ViewImage.channelId);
        assertEquals("Comic Corner", text(R.id.ChanelTitle));
        assertEquals("Comic sketches and stand-up, every Saturday.", text(R.id.TextView_Title));
    }

    @Test
    public void cancellingTheFirstLaunchPickerLeavesTheApp() throws Exception {
        run = new AppRun();
        run.launch();
        ShadowDialog.getLatestDialog().cancel();
        // With no channel picked, cancelling the picker finishes the activity.
        AppRun.until(() -> run.activity.isFinishing());
    }

    @Test
    public void browsingFromTheMenuSwitchesTheChannel() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);

        run.activity.findViewById(R.id.TextViewRightMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.listView1);
        // Menu entry 0 opens the channel picker.
        items.performItemClick(null, 0, 0);
        Dialog picker = ShadowDialog.getLatestDialog();

        // A blank query starts no search.
        search(picker, "   ");
        AppRun.until(() -> true);
        assertTrue(ViewImage.pendingList.isEmpty());
        assertTrue(picker.findViewById(R.id.buttonPublish).isEnabled());

        search(picker, "News");
        AppRun.until(() -> !ViewImage.pendingList.isEmpty());
        pick(picker, "News Live 24");
        // This channel has 2 videos, so reaching that size shows the switch is complete.
        AppRun.until(() -> ViewImage.videoList.size() == 2);
        assertEquals("News Live 24", text(R.id.ChanelTitle));
        assertEquals("UCNewsLive24000000000000", ViewImage.channelId);
        assertEquals("Round-the-clock news.", text(R.id.TextView_Title));
    }

    @Test
    public void theFlagOfTheChannelNamesItsCountry() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        playRow(0);
        ImageView flag = (ImageView) run.activity.findViewById(R.id.imageViewCountryFlag);
        flag.performClick();
        // Tapping the flag shows the country's name as a message.
        assertEquals("United States", AppRun.message());
    }

    @Test
    public void aChannelWithoutCountryShowsTheGenericFlagWithoutName() throws Exception {
        run = new AppRun().follow("UCMusicLiveStage00000000");
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 2);
        playRow(0);
        // Without a country, the flag has no click listener at all.
        assertFalse(run.activity.findViewById(R.id.imageViewCountryFlag).hasOnClickListeners());
    }

    private void playRow(int row) throws Exception {
        run.row(row).findViewById(R.id.video_thumbnail).performClick();
        // The flag view only appears once a video is playing.
        AppRun.until(() -> run.activity.findViewById(R.id.imageViewCountryFlag) != null);
    }

    @Test
    public void theDailyUpdateRefreshesHeaderDescriptionAndWallImage() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        run.controller.pause().stop().destroy();
        // Writes a stale title and description and a blank banner URL, with commit so they are on
        // disk before the next launch reads them.
        AppRun.prefs().edit().putString("channelTitle", "Old title").putString("description", "Old description")
                .putString("bannertvlowimageurl", "").commit();

        // The stored header says "Old title": only the server can bring the channel's own back.
        run.launch();
        // Waits for the title and for a non-empty wall image URL, since both come back from the
        // server.
        AppRun.until(() -> text(R.id.ChanelTitle).equals("Comic Corner") && !ViewImage.wallImageUrl.equals(""));
        assertEquals("Comic sketches and stand-up, every Saturday.", text(R.id.TextView_Title));
        assertTrue(ViewImage.wallImageUrl.contains("/img/banner/" + AppRun.CHANNEL));
    }

    @Test
    public void minimizingThePlayerMakesTheInfoRowCompact() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        playRow(0);
        View steps = run.activity.findViewById(R.id.LinearLayoutStep);
        // VALUE 1 hides the step row and VALUE 2 shows it again.
        run.activity.sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 1));
        AppRun.until(() -> steps.getVisibility() == View.GONE);
        run.activity.sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 2));
        AppRun.until(() -> steps.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aChannelWithoutVideosSaysSo() throws Exception {
        run = new AppRun().follow("UCComicVault000000000000");
        run.launch();
        // An empty channel leaves the list empty and puts the no-public-videos text in the footer.
        AppRun.until(() -> run.activity.getString(R.string.nopublicvideos).equals(run.activity.footerText.getText().toString()));
        assertTrue(ViewImage.videoList.isEmpty());
    }

    @Test
    public void theDailyLimitFromTheServerShowsItsMessage() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.server.setDailyLimitExceeded(true);
        run.launch();
        AppRun.until(() -> AppRun.message().contains(run.activity.getString(R.string.dailyLimitExceeded)));
        // After the daily limit message, the header falls back to the default channel title.
        AppRun.until(() -> text(R.id.ChanelTitle).equals(run.activity.getString(R.string.dedicated_channel)));
    }
}
