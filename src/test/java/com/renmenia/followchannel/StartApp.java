/*
 * Runs the app end to end under Robolectric so a person can look at it; nothing is asserted. It
 * follows the channel named by the "channel" system property, or AppRun.CHANNEL, launches the
 * activity, and waits until the video list has entries and then two more seconds. It prints the
 * channel title, the header text and each laid-out row's title. It then draws the whole window
 * into a bitmap and writes it as a PNG to the "screenshot" property's path. The finally block
 * closes the run whether a wait, a cast or the file write fails.
 */
package com.renmenia.followchannel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the YouTube stand-in server, launches ViewImage under
 * Robolectric pointed at it with the stand-in's channel saved, runs until the channel's videos
 * show, prints what the screen shows and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun().follow(System.getProperty("channel", AppRun.CHANNEL));
        try {
            ViewImage activity = run.launch();
            AppRun.until(() -> !ViewImage.videoList.isEmpty());
            // Two more seconds for the thumbnails to arrive and fade in.
            long until = System.currentTimeMillis() + 2000;
            AppRun.until(() -> System.currentTimeMillis() > until);

            System.out.println("Channel: " + ViewImage.channelTitle);
            System.out.println("Header: " + ((TextView) activity.findViewById(R.id.AllInfo)).getText());
            // Only rows the list has laid out are its children, so only the rows on screen print;
            // a child with no video_title view is skipped.
            for (int i = 0; i < activity.listView.getChildCount(); i++) {
                TextView title = (TextView) activity.listView.getChildAt(i).findViewById(R.id.video_title);
                if (title != null) System.out.println("Row: " + title.getText());
            }

            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels come out only because the class asks for Robolectric's NATIVE graphics
            // mode.
            root.draw(new Canvas(shot));
            String file = System.getProperty("screenshot", "target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            run.close();
        }
    }
}
