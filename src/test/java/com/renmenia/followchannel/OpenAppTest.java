package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    @Test
    public void savedChannelShowsItsHeaderAndNewestVideos() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25);
        assertEquals("Comic Corner", ViewImage.channelTitle);
    }
}
