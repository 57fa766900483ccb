/*
 * Loads the current channel's data in the background through YouTubeApi.loadChannelInfo and passes
 * the string result to the UI when done. With the Daily_update action the channel panel is
 * refreshed directly. Any other action hands the result and action to
 * ViewImage.handleChannelResult.
 */
package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;

import java.lang.ref.WeakReference;

public class ChannelDataTask extends AsyncTask<Void, Integer, String> {

    final ViewImage image;
    private String action;
    private final WeakReference<ViewImage> imageRef;

    public ChannelDataTask(ViewImage imageActivity, String action) {
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        this.action = action;
    }


    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute.GetChannelData");
    }

    @Override
    protected String doInBackground(Void... params) {

        return YouTubeApi.loadChannelInfo(null, image);
    }

    protected void updateProgress(Integer... values) { }

    @Override
    protected void onPostExecute(String result) {
        // In Daily_update mode, "OK" refreshes the channel header and any other result shows its
        // offline state.
        if (action.equals("Daily_update")) { //daily mode
            // result must not be null here, because equals is called on it.
            if (result.equals("OK")) {
                image.streamController.fillChannelInfo();
                image.streamController.showDescription();

            } else {
                image.streamController.showChannelState(true);
            }

            // In Daily_update mode the wall image is reloaded whenever a wall image URL is stored,
            // whether or not the load succeeded.
            if (!ViewImage.wallImageUrl.equals("")) {
                image.reloadWallImage();
            }
        }
        else {
            image.setStatus("onPostExecute.GetChannelData");
            image.handleChannelResult("GetChannelData",result,action);
        }
    }
}
