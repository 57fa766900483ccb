/*
 * Sets up one end-to-end run of the app under Robolectric against a YouTubeStandInServer. The
 * constructor clears the static state that ViewImage and VideoDatabase keep between runs, starts
 * the server and stores its root URL in the app's preferences under ViewImage.API_ROOT_URL. follow
 * can then save a followed channel, and launch builds ViewImage. The static until drives the main
 * looper until a test's condition holds. row and message read what is on screen, and close must be
 * called at the end to take down the activity and stop the server.
 */
package com.renmenia.followchannel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renmenia.followchannel.adapters.VideoDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import youtube.server.YouTubeStandInServer;

/**
 * Test helper: starts the YouTube stand-in server, points the app at it, launches ViewImage and
 * runs the main looper until a condition holds.
 */
public class AppRun {
    public static final String CHANNEL = "UCComicCorner00000000000";

    public final YouTubeStandInServer server;
    public ActivityController<ViewImage> controller;
    public ViewImage activity;

    public AppRun() throws Exception {
        // Statics outlive an activity (and a test): a new run starts as a new process would.
        ViewImage.channelId = "";
        ViewImage.accountName = "";
        ViewImage.videoList = new java.util.ArrayList<>();
        // VideoDatabase keeps its helper in a static field, so it is cleared by reflection;
        // otherwise the next launch would find the helper left by an earlier run.
        Field helper = VideoDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        server = YouTubeStandInServer.start(0);
        // commit writes synchronously, so the server's root URL is saved before launch builds the
        // activity.
        prefs().edit().putString(ViewImage.API_ROOT_URL, server.rootUrl()).commit();
    }

    /**
     * Every write in this class goes to this one named preference file, so its values are what the
     * launched activity sees as saved state.
     */
    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("youtubeexamplePrefs", Context.MODE_PRIVATE);
    }

    /** Saves channel as the followed one, as a previous run would have. */
    public AppRun follow(String channel) {
        prefs().edit().putString("CHANNEL_ID", channel).commit();
        return this;
    }

    public ViewImage launch() {
        // setup takes the activity through create, start, resume and becoming visible, so listView
        // exists when this returns; the loading it starts still has to be waited for with until.
        controller = Robolectric.buildActivity(ViewImage.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Runs the main looper, moving the clock on 100 ms a step so that delayed work runs too, until
     * done holds; for up to 20 s of real time.
     */
    public static void until(Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, while idleFor moves only the looper's clock, so a
        // condition that never holds fails after about 20 s. The 20 ms sleep gives the server and
        // background threads real time to answer between steps.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Scrolls the video list to videoList position and returns its row. */
    public View row(int position) throws Exception {
        ListView list = activity.listView;
        // videoList positions do not count header rows, so position maps to adapter index position
        // plus getHeaderViewsCount(); with one header, position 2 is index 3.
        int index = position + list.getHeaderViewsCount();
        list.setSelection(index);
        until(() -> list.getFirstVisiblePosition() <= index && index <= list.getLastVisiblePosition());
        // getChildAt counts from the first visible row, so the adapter index is shifted by
        // getFirstVisiblePosition().
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /** The text of the latest message dialog (showMessageDialog), after its icon; "" if none. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message's first character is its icon, so substring(1) drops it and trim removes the
        // space after it.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString().substring(1).trim();
    }

    public void close() {
        // controller is still null if launch was never called, and then only the server is
        // stopped.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }
}
