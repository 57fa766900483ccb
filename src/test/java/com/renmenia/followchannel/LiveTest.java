/*
 * Robolectric tests that drive the app through AppRun and check its live features: the live badge
 * and its dialog, paging of a channel's live videos, region and embedding refusals, reporting live
 * videos to Firebase, the curated live list, and the menu opened by tapping a link in a video
 * description. Each test first calls launch, which resets ViewImage's static lists and
 * YouTubeApi.nextPageToken and then waits for rows. The live lookup only runs when a row is
 * played, so tests call playFirstRow before they touch the badge. setUp empties the Firebase
 * database and tearDown closes the last run.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.firebase.database.FirebaseDatabase;
import com.renmenia.followchannel.preferences.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Live now, live recommendations, links in a description. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * The current app run. launch replaces it, and tearDown closes it, so at most one run is open
     * at a time.
     */
    private AppRun run;

    @Before
    public void setUp() {
        // Clears the database root, so the LiveChannels check can only pass on a write made by
        // this test.
        FirebaseDatabase.getInstance().getReference("/").setValue(null);
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before its first launch.
        if (run != null) run.close();
    }

    private StandInYouTubePlayer player() {
        // The cast relies on the test environment giving the activity a StandInYouTubePlayer; its
        // getVideoId is the last video the app loaded.
        return (StandInYouTubePlayer) run.activity.youTubePlayer;
    }

    private String text(int id) {
        return ((TextView) run.activity.findViewById(id)).getText().toString();
    }

    /**
     * Static form for rows of a dialog's list, which are not in the activity's view tree.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private TextView badge() {
        return (TextView) run.activity.findViewById(R.id.TextViewLiveNow);
    }

    private void launch(String channel) throws Exception {
        // Closes the previous run, so one test can launch several channels in turn.
        if (run != null) run.close();
        // As a new process starts.
        ViewImage.liveList = new ArrayList<>();
        // These fields are static and outlive the activity. Without the reset, the second launch
        // in aBlockedOrNotEmbeddableLiveVideoIsRefused would start with the first channel's live
        // list, saved list, loaded flag and page token.
        ViewImage.savedList = new ArrayList<>();
        ViewImage.liveChannelLoaded = false;
        YouTubeApi.nextPageToken = null;
        run = new AppRun().follow(channel);
        run.launch();
        // Waits for more than two laid-out rows, so row(0) and row(1) exist before callers tap
        // them.
        AppRun.until(() -> !ViewImage.videoList.isEmpty() && run.activity.listView.getChildCount() > 2);
    }

    /** Plays the first row, which also asks whether the channel is live now. */
    private void playFirstRow() throws Exception {
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        // launch set this flag to false, so only the lookup triggered by this play can make it
        // true.
        AppRun.until(() -> ViewImage.liveChannelLoaded);
    }

    /**
     * Waits for at least two children, so callers can read getChildAt(1) without getting null.
     */
    private static ListView list(Dialog dialog) throws Exception {
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        AppRun.until(() -> list.getChildCount() > 1);
        return list;
    }

    // ---- live now

    @Test
    public void theLiveBadgeListsTheChannelsLiveVideosAndARowPlaysOne() throws Exception {
        launch(AppRun.CHANNEL);
        playFirstRow();
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("Live", badge().getText().toString());

        badge().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = list(dialog);
        // Position 0 of the live dialog is not a video (the paging test counts 51 videos plus 2
        // rows), so the first live video sits at 1.
        View row = list.getChildAt(1);
        assertEquals("LIVE: Saturday Night Stand-up", text(row, R.id.TextViewChannelTitle));
        // The row shows the video's own thumbnail.
        ImageView image = (ImageView) row.findViewById(R.id.image);
        // The thumbnail loads asynchronously, so the row counts as loaded only once its drawable
        // becomes a bitmap.
        AppRun.until(() -> image.getDrawable() instanceof BitmapDrawable);

        list.performItemClick(row, 1, 1);
        assertEquals("ccLiveNow01", player().getVideoId());
        // Picking a live row also dismisses the dialog.
        assertFalse(dialog.isShowing());
        // The title view updates after the player loads the video, so the test waits for it.
        AppRun.until(() -> text(R.id.TextView_Title).equals("LIVE: Saturday Night Stand-up"));
    }

    @Test
    public void theLiveListPagesFiftyAtATime() throws Exception {
        launch("UCHarbourWebcams00000000");
        playFirstRow();
        badge().performClick();
        ListView list = list(ShadowDialog.getLatestDialog());
        // The first page stops at fifty, although this channel has more live videos.
        assertEquals(50, ViewImage.liveList.size());
        TextView more = (TextView) list.findViewWithTag("footerview");
        assertEquals(run.activity.getString(R.string.showmore), more.getText().toString());

        ((View) more.getParent()).performClick();
        // 51 videos plus the two extra rows gives 53, so the second page added exactly one video
        // and the footer switched to its end text.
        AppRun.until(() -> list.getAdapter().getCount() == 51 + 2);
        assertEquals(run.activity.getString(R.string.nomoreresults), more.getText().toString());
        // Scrolls to position 51 (the 51st video). getChildAt counts from the first visible row,
        // so that position is subtracted to reach the right child.
        list.setSelection(51);
        AppRun.until(() -> list.getLastVisiblePosition() == 52);
        assertEquals("Harbour cam 01", text(list.getChildAt(51 - list.getFirstVisiblePosition()),
                R.id.TextViewChannelTitle));
    }

    @Test
    public void aBlockedOrNotEmbeddableLiveVideoIsRefused() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the SIM country, which is the region the block check compares against.
        shadowOf(phone).setSimCountryIso("de");
        // Blocked in DE: no badge.
        launch("UCNewsLive24000000000000");
        playFirstRow();
        assertEquals(View.GONE, badge().getVisibility());

        // Not embeddable: the badge shows, but it cannot be tapped.
        launch("UCMusicLiveStage00000000");
        playFirstRow();
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertFalse(badge().isEnabled());
    }

    @Test
    public void theLiveVideosAreReportedUnderTheirChannel() throws Exception {
        launch(AppRun.CHANNEL);
        // Opening the big channel art switches the report on.
        run.activity.wallImage.performLongClick();
        // Closes the dialog that the long click opened, so the badge is not hidden behind it.
        ShadowDialog.getLatestDialog().dismiss();
        playFirstRow();
        // The report is written under the channel id and then the video id, with the video's title
        // as the value.
        AppRun.until(() -> "LIVE: Saturday Night Stand-up".equals(FirebaseDatabase.getInstance()
                .getReference("/LiveChannels/FollowChannel(24)/" + AppRun.CHANNEL + "/ccLiveNow01").getValue()));
    }

    // ---- live recommendations

    @Test
    public void theCuratedLiveVideosAreKeptWhileThePlaylistIsUnchangedAndARowPlaysOne() throws Exception {
        launch(AppRun.CHANNEL);
        View button = run.activity.findViewById(R.id.buttonLiveRecommendations);
        AppRun.until(() -> button.getVisibility() == View.VISIBLE);

        // The next start finds the playlist unchanged (304) and keeps the stored videos.
        run.controller.pause().stop().destroy();
        ViewImage.savedList = new ArrayList<>();
        run.launch();
        List<VideoItem> stored = ViewImage.savedList;
        assertEquals(3, stored.size());
        View again = run.activity.findViewById(R.id.buttonLiveRecommendations);
        AppRun.until(() -> again.getVisibility() == View.VISIBLE);
        // The same list object is still in place after the button shows, so nothing fetched later
        // replaced the stored videos.
        assertSame(stored, ViewImage.savedList);

        again.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = list(dialog);
        // Three curated videos plus one extra row at position 0.
        assertEquals(3 + 1, list.getAdapter().getCount());
        View row = list.getChildAt(2);
        assertEquals("Festival Main Stage", text(row, R.id.TextViewChannelTitle));
        ImageView image = (ImageView) row.findViewById(R.id.image);
        AppRun.until(() -> image.getDrawable() instanceof BitmapDrawable);

        list.performItemClick(row, 2, 2);
        assertEquals("muLiveNow01", player().getVideoId());
        assertFalse(dialog.isShowing());
        AppRun.until(() -> text(R.id.TextView_Title).equals("Festival Main Stage"));
        // The channel header shows the "live" string instead of the playing video's channel name.
        assertEquals(run.activity.getString(R.string.live), text(R.id.ChanelTitle));
    }

    // ---- links in a description

    /** Taps the description of row at the middle of the link that starts with start. */
    private void tapLink(int position, String start) throws Exception {
        // The row may not be laid out yet, for example right after the adapter refreshes.
        AppRun.until(() -> run.row(position) != null);
        TextView description = (TextView) run.row(position).findViewById(R.id.video_description);
        // A TextView has no Layout until it is measured, and positions are read from that Layout.
        AppRun.until(() -> description.getLayout() != null);
        Layout layout = description.getLayout();
        // Aims at the middle character of the link. For a start string of length 10, the offset is
        // its index plus 5.
        int offset = description.getText().toString().indexOf(start) + start.length() / 2;
        float x = description.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // The vertical midpoint of the line that holds that offset, shifted by the top padding,
        // just as x is shifted by the left padding.
        float y = description.getTotalPaddingTop() + (layout.getLineTop(layout.getLineForOffset(offset))
                + layout.getLineBottom(layout.getLineForOffset(offset))) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, sent straight to the TextView, make a
        // tap on that character.
        description.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkMenuPlaysAYouTubeLinkInTheAppAndOpensOthersInTheBrowser() throws Exception {
        launch(AppRun.CHANNEL);
        tapLink(1, "tickets.example.com");
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView links = list(menu);
        // The links of the lines above and below come too, each with its site's logo.
        assertEquals(3, links.getAdapter().getCount());
        assertEquals("http://youtu.be/ccUpload030", text(links.getChildAt(0), R.id.TextViewChannelTitle));
        // The triangle marks a link that plays in the app; the arrow marks one that opens in the
        // browser.
        assertEquals("▷", text(links.getChildAt(0), R.id.TextViewDescription));
        assertEquals("http://comicserver/", text(links.getChildAt(2), R.id.TextViewChannelTitle));
        assertEquals("↗", text(links.getChildAt(2), R.id.TextViewDescription));

        links.performItemClick(links.getChildAt(0), 0, 0);
        assertFalse(menu.isShowing());
        assertEquals("ccUpload030", player().getVideoId());
        AppRun.until(() -> text(R.id.TextView_Title).equals("Episode 1: The Office Printer"));
        // Its comments open too, though it is not among the stored videos: it has none.
        run.activity.listView.setSelection(0);
        AppRun.until(() -> run.activity.listView.getFirstVisiblePosition() == 0);
        View comments = run.activity.findViewById(R.id.ButtonComments);
        assertTrue(comments.isShown() && comments.isEnabled());
        comments.performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        TextView status = (TextView) shown.findViewById(R.id.TextView_Info_Updating);
        // Loading the comments ends with the no-more-results text, which shows that the request
        // ran and came back empty.
        AppRun.until(() -> status.getText().toString().equals(run.activity.getString(R.string.nomoreresults)));
        shown.dismiss();

        // A second menu after the first has been closed for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tapLink(1, "tickets.example.com");
        ListView again = list(ShadowDialog.getLatestDialog());
        // Entry 1 is a link that does not play in the app, so choosing it starts a view intent
        // instead of the player.
        again.performItemClick(again.getChildAt(1), 1, 1);
        Intent browser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://tickets.example.com", browser.getDataString());

        // Hosts that the menu cannot read, one with a port and one with an underscore, get the
        // plain link logo.
        ViewImage.videoList.get(2).setDescription("http://comicserver:8080\nhttp://comic_corner.example.com");
        // Refreshing the adapter rebinds the rows, so row 2 shows the new description before it is
        // tapped.
        run.activity.videoAdapter.refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tapLink(2, "comicserver:8080");
        ListView third = list(ShadowDialog.getLatestDialog());
        assertEquals("↗", text(third.getChildAt(0), R.id.TextViewDescription));
        assertEquals("↗", text(third.getChildAt(1), R.id.TextViewDescription));
        third.performItemClick(third.getChildAt(0), 0, 0);
        // The browser receives the link with its port kept, even though the menu could not read
        // the host.
        assertEquals("http://comicserver:8080", shadowOf(run.activity).getNextStartedActivity().getDataString());
    }
}
