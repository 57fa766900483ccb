/*
 * Refreshes one entry of ViewImage.videoList with fresh details for a video. replaceVideo skips
 * the work when the video is the last one loaded or the view is busy. Otherwise it takes
 * taskRunning, loads the details through YouTubeApi.loadVideoDetails and replaces the entry at
 * index while keeping its animation. onPostExecute redraws the list, fills the video info and
 * releases taskRunning.
 */
package com.renmenia.followchannel.tasks;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;

import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateInfoRightTask extends AsyncTask<Void, Integer, Boolean> {
    private String videoId;
    private int index;
    private ViewImage view;
    /**
     * Passed to loadVideoDetails with the id and the value 4.
     */
    private String etag;

    public UpdateInfoRightTask(ViewImage viewImage, String videoId, int index, String etag) {
        WeakReference<ViewImage> viewRef = new WeakReference<ViewImage>(viewImage);
        view = viewRef.get();
        this.videoId = videoId;
        this.index = index;
        this.etag = etag;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void updateProgress(Integer... progress) {
    }

    protected Boolean replaceVideo(Void... params) {

        // A request for the video that was last loaded returns false without a network call.
        if (view.lastLink != null) {
            if (view.lastLink.equals(videoId)) {
                return false;
            }
        }

        // When the view is busy the flag is not taken, so another task's taskRunning is left
        // alone.
        if (view.isBusy()) {
                return false;
        }
        view.taskRunning = true;

        List<VideoDetails> result = YouTubeApi.loadVideoDetails(videoId, 4, etag, view);

        // On a failed or empty load the flag is released and the list stays unchanged.
        if (result == null || result.isEmpty()) {
            view.taskRunning = false;
            return false;
        }


        view.lastLink = videoId;
        // index must still be a valid position in videoList when the load returns.
        AnimationDrawable animation = ViewImage.videoList.get(index).getAnimation();
        ViewImage.videoList.set(index, result.get(0));
        // Keep the previous animation on the replaced entry
        ViewImage.videoList.get(index).setAnimation(animation);
        ViewImage.clearList(result);
        return true;
    }

    @Override
    protected void onCancelled() {
        // stopTasks cancels every task, the one holding taskRunning too, and onPostExecute does
        // not run then.
        if (view != null) {
            view.taskRunning = false;
        }
    }

    protected void onPostExecute(Boolean success) {

        if (success) {
            if (view != null) {
                // The adapter is notified so the replaced row is redrawn with the new details.
                view.videoAdapter.notifyDataSetChanged();

                view.streamController.fillVideoInfo(videoId, null, "UpdateInfoRight");
            }
        }

        // Only a replacement still holds taskRunning here: the other paths cleared it already or
        // never took it, and another task may hold it.
        if (success && view != null) {
            view.taskRunning = false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return replaceVideo(params);
    }

}
