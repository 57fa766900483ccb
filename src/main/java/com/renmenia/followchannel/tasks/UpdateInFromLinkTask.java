package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loads details for one link and hands the first result to streamController.updateItem.
 */
public class UpdateInFromLinkTask extends AsyncTask<Void, Integer, Boolean> {
    private final WeakReference<ViewImage> viewRef;
    private ViewImage view;
    private String link;

    public UpdateInFromLinkTask(ViewImage viewImage, String searchLink) {
        viewRef = new WeakReference<ViewImage>(viewImage);
        view = viewRef.get();
        link = searchLink;
    }

    @Override
    protected void onPreExecute() {
            view.setStatus("onPreExecute.UpdateInFromLink");
    }

    protected void updateProgress(Integer... progress) {
    }

    protected Boolean updateFromLink(Void... params) {

        // taskRunning is checked and set on the background thread and shared with
        // UpdateInfoRightTask.
        if (view.taskRunning) {
            return false;
        } else {
            view.taskRunning = true;

            // The list stays in static linkVideoList until onPostExecute reads its first item and
            // replaces it with an empty list.
            ViewImage.linkVideoList = YouTubeApi.loadVideoDetails(link, 5, null, view);

            if (ViewImage.linkVideoList==null) {
                view.taskRunning = false;
                return false;
            } else {
                if (ViewImage.linkVideoList.isEmpty()) {
                    view.taskRunning = false;
                    return false;
                }

            }

            // UpdateInfoRightTask skips any video id equal to lastLink.
            view.lastLink = link;
            return true;
        }
    }

    @Override
    protected void onCancelled() {
        // stopTasks cancels every task, the one holding taskRunning too, and onPostExecute does
        // not run then.
        view.taskRunning = false;
    }

    protected void onPostExecute(Boolean success) {
        view.setStatus("onPostExecute.UpdateInFromLink: " + link);
        if (success && view != null) {

            view.streamController.fillVideoInfo("", ViewImage.linkVideoList.get(0), "UpdateInFromLink");
            ViewImage.linkVideoList = new ArrayList<>();
            view.streamController.updateLayoutForMode();

            view.setStatus("onPostExecute.UpdateInFromLink 2: " + link);
        }
        // Only a success still holds taskRunning here: a failure cleared it already, and an early
        // return found it held by another task, whose flag stays.
        if (success) view.taskRunning = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updateFromLink(params);
    }

}
