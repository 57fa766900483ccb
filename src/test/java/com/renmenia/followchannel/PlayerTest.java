/*
 * Robolectric tests for the player: the channel trailer, play-up, shuffle and play-down runs
 * started from a row's play options, swipes between fullscreen, normal and minimized sizes, and
 * the playing row's state animation. open launches a channel, waits for its exact video count and
 * keeps the activity and its StandInYouTubePlayer. The test then drives the player's end, fail,
 * buffer and fullscreen callbacks. After each action, idle advances the main looper 600 ms so
 * posted work and the click debounce run. resetPlayerState clears ViewImage's static modes and
 * list and ChannelInfoPanel.currentVideoId, because they outlive each test's activity.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.renmenia.followchannel.animation.FrameAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The player: trailer, play runs, fullscreen and gestures, the playing row's animation. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private AppRun run;
    /**
     * The activity returned by the latest launch, whose views and fields the tests read.
     */
    private ViewImage a;
    private StandInYouTubePlayer player;

    @Before
    public void resetPlayerState() {
        // These are static, so a run or fullscreen flag left by an earlier test would change how
        // this one starts.
        ViewImage.videoList = new ArrayList<>();
        ChannelInfoPanel.currentVideoId = "";
        ViewImage.playUpMode = ViewImage.shuffleMode = ViewImage.playDownMode = false;
        ViewImage.isFullscreen = ViewImage.minimized = ViewImage.introPlaying = false;
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    // ---- Channel trailer ----

    @Test
    public void tappingTheWallImagePlaysTheTrailerAndItsSkipTextReturnsToTheChannel() throws Exception {
        open(AppRun.CHANNEL, 25);
        a.wallImage.performClick();
        // The trailer shows the skip text and hides the wall image while it plays.
        idle();
        View skip = a.findViewById(R.id.IntroSkip);
        assertEquals("ccTrailer01", player.getVideoId());
        assertTrue(player.isPlaying() && skip.isShown() && !a.wallImage.isShown());
        skip.performClick();
        idle();
        assertFalse(player.isPlaying() || skip.isShown());
        assertTrue(a.wallImage.isShown());
    }

    @Test
    public void theTrailerEndingOrFailingAlsoReturnsToTheChannel() throws Exception {
        open(AppRun.CHANNEL, 25);
        a.wallImage.performClick();
        idle();
        player.endVideo();
        idle();
        // The trailer ending or failing clears introPlaying and the skip text, and the wall image
        // is shown again.
        assertFalse(ViewImage.introPlaying || a.findViewById(R.id.IntroSkip).isShown());
        assertTrue(a.wallImage.isShown());
        a.wallImage.performClick();
        idle();
        player.fail(ErrorReason.NOT_PLAYABLE);
        idle();
        assertFalse(ViewImage.introPlaying || a.findViewById(R.id.IntroSkip).isShown());
        assertTrue(a.wallImage.isShown());
    }

    // ---- Play options and runs ----

    @Test
    public void playDownPlaysTheNextRowAtEachEndAndCountsTheRunAtItsEnd() throws Exception {
        open(AppRun.CHANNEL, 25);
        // Entry 2 (play down) from row 23 plays 23 and then 24. Ending 24, the last row, ends the
        // run, and the bubble counts the 2 videos played.
        playOption(23, 2);
        assertEquals(id(23), player.getVideoId());
        player.endVideo();
        idle();
        assertEquals(id(24), player.getVideoId());
        player.endVideo();
        idle();
        assertTrue(bubble().startsWith("2 "));
        assertFalse(ViewImage.playDownMode);
    }

    @Test
    public void playUpAndShuffleRunsPlayOnAndCountTheirVideos() throws Exception {
        open(AppRun.CHANNEL, 25);
        // Entry 0 (play up) from row 1 plays row 1, and its end plays row 0.
        playOption(1, 0);
        player.endVideo();
        idle();
        assertEquals(id(0), player.getVideoId());
        // The run's end in fullscreen leaves it first and shows the count after.
        swipe(a.playerFragment.getView(), 300);
        assertTrue(ViewImage.isFullscreen);
        player.endVideo();
        idle();
        assertFalse(ViewImage.isFullscreen || ViewImage.playUpMode);
        assertTrue(bubble().startsWith("2 "));

        playOption(0, 1);
        Set<String> played = new HashSet<>();
        played.add(player.getVideoId());
        // Ends 24 more videos and waits for each new id. 25 distinct ids show that shuffle plays
        // every row once before the run ends.
        for (int i = 1; i < 25; i++) {
            String last = player.getVideoId();
            player.endVideo();
            AppRun.until(() -> !player.getVideoId().equals(last));
            played.add(player.getVideoId());
        }
        assertEquals(25, played.size());
        player.endVideo();
        idle();
        assertTrue(bubble().startsWith("25 "));
        assertFalse(ViewImage.shuffleMode);
    }

    @Test
    public void greyedEntriesDoNothingAndResetShowsOnlyDuringARunAndEndsIt() throws Exception {
        open(AppRun.CHANNEL, 25);
        // The menu holds 3 entries outside a run. Play up from the top row is greyed, so nothing
        // starts and no video loads.
        assertEquals(3, playOption(0, 0));
        assertFalse(ViewImage.playUpMode);
        assertEquals(null, player.getVideoId());
        playOption(0, 2);
        // During a run the menu holds a fourth entry, reset, which ends the run; the video that
        // then ends is not followed by another.
        assertEquals(4, playOption(5, 3));
        assertFalse(ViewImage.playDownMode);
        player.endVideo();
        idle();
        assertEquals(id(0), player.getVideoId());
    }

    @Test
    public void withFewerThanFourVideosEveryPlayOptionIsDisabled() throws Exception {
        open("UCNewsLive24000000000000", 2);
        // With only 2 videos, none of the three entries starts a run or loads a video.
        for (int entry = 0; entry < 3; entry++) playOption(0, entry);
        assertFalse(ViewImage.playUpMode || ViewImage.shuffleMode || ViewImage.playDownMode);
        assertEquals(null, player.getVideoId());
    }

    @Test
    public void anErrorMovesTheRunOnAndANetworkErrorEndsItShowingItsOwnState() throws Exception {
        open(AppRun.CHANNEL, 25);
        playOption(0, 2);
        player.fail(ErrorReason.NOT_PLAYABLE);
        // Taken right after the failure and before idle, so it is row 0's error animation; the run
        // then moves on to row 1.
        AnimationDrawable error = ViewImage.videoList.get(0).getAnimation();
        idle();
        assertEquals(id(1), player.getVideoId());
        player.fail(ErrorReason.NETWORK_ERROR);
        idle();
        assertFalse(ViewImage.playDownMode);
        // A network error ends the run and gives row 1 a single-frame state that differs from the
        // error animation; the next end plays nothing new.
        assertTrue(error != null && error != shown(1));
        assertEquals(1, shown(1).getNumberOfFrames());
        player.endVideo();
        idle();
        assertEquals(id(1), player.getVideoId());
    }

    // ---- Fullscreen and gestures ----

    @Test
    public void swipesOnThePlayerSwitchFullscreenAndMinimizeAndMaximizeIt() throws Exception {
        open(AppRun.CHANNEL, 25);
        View frame = a.playerFragment.getView();
        // Swiping right enters fullscreen and hides the header. Swiping left leaves fullscreen,
        // and swiping left again minimizes the player to thumbWidth.
        swipe(frame, 300);
        assertTrue(ViewImage.isFullscreen);
        assertFalse(a.findViewById(R.id.head_layout).isShown());
        swipe(frame, -300);
        assertFalse(ViewImage.isFullscreen);
        assertTrue(a.findViewById(R.id.head_layout).isShown());
        swipe(frame, -300);
        assertTrue(ViewImage.minimized);
        assertEquals(ViewImage.thumbWidth, a.findViewById(R.id.relleno).getWidth());
        // A mostly vertical drag that drifts right is no swipe, whatever the last one was.
        swipe(frame, 70 * ViewImage.density, 140 * ViewImage.density);
        assertTrue(ViewImage.minimized);
        // The player's own fullscreen button, then a swipe: back to the minimized size.
        player.setFullscreen(true);
        idle();
        assertTrue(ViewImage.isFullscreen);
        // Leaving fullscreen that the player itself entered goes back to the minimized size. The
        // next right swipe restores playerWidth.
        swipe(frame, 300);
        assertFalse(ViewImage.isFullscreen);
        assertTrue(ViewImage.minimized);
        assertEquals(ViewImage.thumbWidth, a.findViewById(R.id.relleno).getWidth());
        swipe(frame, 300);
        assertFalse(ViewImage.minimized || ViewImage.isFullscreen);
        assertEquals(ViewImage.playerWidth, a.findViewById(R.id.relleno).getWidth());
    }

    @Test
    public void swipesOnARowMinimizeThePlayerAndMaximizeItOnlyWhilePlaying() throws Exception {
        open(AppRun.CHANNEL, 25);
        // A left swipe on a row minimizes the player. A right swipe only maximizes it once a row
        // is playing.
        swipe(run.row(0).findViewById(R.id.video_thumbnail), -300);
        assertTrue(ViewImage.minimized);
        swipe(run.row(0).findViewById(R.id.video_thumbnail), 300);
        assertTrue(ViewImage.minimized);
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        idle();
        swipe(run.row(0).findViewById(R.id.video_thumbnail), 300);
        assertFalse(ViewImage.minimized);
    }

    // ---- The playing row's animation ----

    @Test
    public void thePlayingRowsAnimationFollowsThePlayersStates() throws Exception {
        open(AppRun.CHANNEL, 25);
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        idle();
        AnimationDrawable play = shown(0);
        // The play animation has 2 frames, and its first frame lasts 25 ms.
        assertEquals(2, play.getNumberOfFrames());
        assertEquals(25, play.getDuration(0));
        // Frames are cut from raw/camera two thirds of the header size wide.
        assertEquals(ViewImage.headerSize - ViewImage.headerSize / 3,
                ((BitmapDrawable) play.getFrame(0)).getBitmap().getWidth());
        player.buffer(true);
        idle();
        // While buffering, the second frame lasts 400 ms. When buffering ends, the same play
        // drawable object returns.
        assertEquals(400, shown(0).getDuration(1));
        player.buffer(false);
        idle();
        assertSame(play, shown(0));
        // Tapping the playing row pauses it, which shows a one-frame animation. Ending the video
        // shows a different stop drawable.
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        idle();
        AnimationDrawable pause = shown(0);
        assertEquals(1, pause.getNumberOfFrames());
        player.endVideo();
        idle();
        AnimationDrawable stop = shown(0);
        assertNotSame(pause, stop);
        // Playing again reuses the first play drawable, and an error shows a drawable different
        // from all three.
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        idle();
        assertSame(play, shown(0));
        player.fail(ErrorReason.NOT_PLAYABLE);
        idle();
        AnimationDrawable error = shown(0);
        assertTrue(error != pause && error != stop && error != play);
    }

    @Test
    public void aRowPlayedAfterAStopShowsItsOwnStateAndARowLeftWithoutAnimationIsLeftCleanly() throws Exception {
        open(AppRun.CHANNEL, 25);
        // frameAnimator is private, so the test reads it by reflection to call the animator
        // directly.
        java.lang.reflect.Field field = ViewImage.class.getDeclaredField("frameAnimator");
        field.setAccessible(true);
        FrameAnimator animator = (FrameAnimator) field.get(a);
        run.row(0).findViewById(R.id.video_thumbnail).performClick();
        idle();
        player.endVideo();
        idle();
        // A tap on another row selects it before the player answers (ChannelInfoPanel.playVideo).
        animator.onPlayClick(run.row(1).findViewById(R.id.video_thumbnail));
        // Selecting the row puts a one-frame state on it at once.
        assertEquals(1, ViewImage.videoList.get(1).getAnimation().getNumberOfFrames());

        // A state name it doesn't know leaves the row without animation.
        animator.setState("NONE");
        run.row(2).findViewById(R.id.video_thumbnail).performClick();
        idle();
        assertEquals(id(2), player.getVideoId());
        // Playing a row after an unknown state still gives it an animation.
        assertTrue(ViewImage.videoList.get(2).getAnimation() != null);
        animator.setState("NONE");
        animator.stopCurrent();
        // Stopping while the state is unknown still clears the selection.
        assertFalse(animator.hasSelection());
    }

    // ---- Helpers ----

    private void open(String channel, int videos) throws Exception {
        run = new AppRun().follow(channel);
        a = run.launch();
        // Waits for exactly the given count, so the caller must pass the channel's first-page
        // size.
        AppRun.until(() -> ViewImage.videoList.size() == videos);
        player = (StandInYouTubePlayer) a.youTubePlayer;
    }

    /** Runs the main looper for 600 ms: layout, posted work and the click debounce. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private String id(int position) {
        return ViewImage.videoList.get(position).getVideoId();
    }

    /** Taps the row's play options and then entry; returns how many entries the menu held. */
    private int playOption(int position, int entry) throws Exception {
        run.row(position).findViewById(R.id.PlayOptions).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The count is read before the click, since picking an entry closes the menu.
        int entries = menu.getCount();
        menu.performItemClick(null, entry, entry);
        idle();
        return entries;
    }

    private AnimationDrawable shown(int position) throws Exception {
        // The row's state animation is the background of its play_animation view.
        return (AnimationDrawable) run.row(position).findViewById(R.id.play_animation).getBackground();
    }

    private String bubble() {
        // The count bubble is the latest dialog; its title text starts with the number of videos
        // played.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewChannelTitle)).getText().toString();
    }

    private static void swipe(View view, float dx) {
        swipe(view, dx, 0);
    }

    /**
     * Presses at the view's center, moves by (dx, dy) 50 ms later and lifts at that point at 100
     * ms. A dx of 300 makes a 300 px swipe to the right. idle then lets the gesture's result
     * settle.
     */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }
}
