/*
 * Loads live videos through YouTubeApi.loadLiveVideos in one of two modes, picked by the
 * constructor. Dialog mode fills a live-video list for a dialog and updates its status text,
 * progress bar and more button. Signal mode uses no views; it either shows or hides the go-live
 * button, or scrolls to the bottom. Both modes load the page in YouTubeApi.nextPageToken and set
 * ViewImage.liveChannelLoaded when done.
 */
package com.renmenia.followchannel.tasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.LiveWorldAdapter;

import java.lang.ref.WeakReference;

public class LiveChannelTask extends AsyncTask<Void, Integer, Boolean> {

    private final WeakReference<ViewImage> imageRef;
    private final ViewImage image;
    private ProgressBar progressBar;
    private LiveWorldAdapter adapter;
    private Dialog dialog;
    /**
     * Starts true and is cleared only when the single live video found in signal mode is reported
     * as not embeddable.
     */
    private boolean embeddable = true;
    private TextView statusView;
    private View actionView;
    private boolean signalMode;
    private String signalType;

    public LiveChannelTask(ViewImage imageActivity, Dialog searchDialog, String dialogTag,
                           TextView status, ProgressBar progress, View button,
                           LiveWorldAdapter liveAdapter) {
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        statusView = status;
        progressBar = progress;
        actionView = button;
        adapter = liveAdapter;
        dialog = searchDialog;
        signalMode = false;
    }

    /**
     * Signal mode leaves every view field null, so onPostExecute must return before the
     * dialog-mode code touches them.
     */
    public LiveChannelTask(ViewImage imageActivity, String signalTypeParam) {
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        signalType = signalTypeParam;
        signalMode = true;
    }

    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute.Async_LiveChannel_Get");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean value;
        if (signalMode) {
            value = YouTubeApi.loadLiveVideos(YouTubeApi.nextPageToken, image,signalType);
            // The region check runs only when exactly one live video was loaded. Example: one
            // video with the result true_noembeddable gives true with embeddable false, and one
            // with false gives false. Two or more videos return the load result unchecked.
            if (value && ViewImage.liveList.size() == 1) {
                String result = YouTubeApi.checkVideoRegion(ViewImage.liveList.get(0).getVideoId(), null, image);
                if (!result.equals("false")) {
                    if (result.equals("true_noembeddable")) {
                        embeddable =false;
                    }
                    return true;
                }
                else return false;
            } else return value;

        }

        YouTubeApi.searchDialog = dialog;
        return YouTubeApi.loadLiveVideos(YouTubeApi.nextPageToken, image, "Show_dialog");
    }


    protected void updateProgress(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        image.setStatus("onPostExecute.Async_LiveChannel_Get");
        // The loaded flag is set in both modes, whatever the result.
        ViewImage.liveChannelLoaded = true;

        if (signalMode) {
            if (signalType.equals("Live_Signal")) {

                if (result) {
                    image.showLiveNowButton(embeddable);  //the channel has Live, add GoLive
                    image.sendEvent("control","Live_Signal OK: "+ ViewImage.channelId);
                } else {
                    image.hideLiveNowButton(); //the channel hasn`t Live, hide GoLive
                    image.sendEvent("control","NO Live_Signal: "+ ViewImage.channelId);
                }
            }
            else {
                // Any signal type other than Live_Signal only scrolls to the bottom, and only on
                // success.
                if (result)
                image.scrollToBottom();
            }
            return;
        }


        progressBar.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        if (result) {
            // A non-empty next page token enables the more button. An empty or null token leaves
            // the button as it is and shows no-more-results.
            if (YouTubeApi.nextPageToken != null && !YouTubeApi.nextPageToken.equals("")) {
                statusView.setText(image.getResources().getString(R.string.showmore));
                actionView.setEnabled(true);
            } else {
                statusView.setText(image.getResources().getString(R.string.nomoreresults));
            }
            adapter.refresh();
        } else {
            image.showMessageDialog(R.string.icon_confirm_cancel,image.getResources().getString(R.string.anerroroccurred),"RED");
            actionView.setEnabled(true);
        }
    }
}
