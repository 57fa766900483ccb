package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.renmenia.followchannel.PlaylistController;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Prepends videos published after the newest stored one. The result is true only when at least one
 * video was added.
 */
public class SearchNewVideosTask extends AsyncTask<Void, Integer, Boolean> {
    private ViewImage viewImage;
    private int position;
    private int newCount = 0;

    public SearchNewVideosTask(ViewImage imageActivity) {
        WeakReference<ViewImage> viewImageRef = new WeakReference<>(imageActivity);
        viewImage = viewImageRef.get();
    }

    @Override
    protected void onPreExecute() {
        viewImage.setStatus("onPreExecute.SearchNewVideos");
    }

    protected void updateProgress(Integer... progress) {
    }

    protected Boolean searchNew(Void... params) {
        if (ViewImage.channelId.equals("")) {
            return false;
        }
        viewImage.searchingNew = true;
        String publishedAfter;

        long count = VideoDatabase.countVideos();
        // With an empty database, ViewImage.videoLastDate is used as the publishedAfter value.
        if (count > 0) {
            publishedAfter = VideoDatabase.getNewestPublishedAt();
        } else {
            publishedAfter = ViewImage.videoLastDate;
        }

        if (YouTubeApi.hasNewVideos(publishedAfter, viewImage)) {
            List<VideoDetails> results = YouTubeApi.loadNewVideos(publishedAfter, viewImage);
            if (results != null && !results.isEmpty()) {
                newCount = results.size();

                if (ViewImage.countNewVideos) {
                    viewImage.pendingNewCount = viewImage.pendingNewCount  + newCount;
                }

                // Reversing and then inserting each at index 0 keeps the returned order. A, B, C
                // become the first three items as A, B, C. The list is changed on the UI thread,
                // where the adapter reads it, before onPostExecute, unless the task was cancelled.
                Collections.reverse(results);
                viewImage.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isCancelled()) return;
                        for (VideoDetails result : results) {
                            ViewImage.videoList.add(0, result);
                        }

                        if (ViewImage.shuffleMode) {
                            // extendOrder receives the results in reversed order.
                            PlaylistController.extendOrder(results);
                        }

                        ViewImage.clearList(results);
                    }
                });
                return true;
            } else {
                return false;
            }
        }

        return false;
    }



    protected void onPostExecute(Boolean res) {//Returns to main UI thread to change Text
        viewImage.setStatus("onPostExecute.SearchNewVideos");
         if (res) {
             // The selection moves down by newCount because the items were prepended. Without an
             // adapter the scroll target is newCount - 1.
             position = (viewImage.videoAdapter == null) ? -1 : viewImage.videoAdapter.getSelectedPosition();

             viewImage.listView.setSelection(position + newCount);
             // The playing row moves down with its video.
             if (viewImage.getSelectedPosition() != -1) viewImage.videoAdapter.setLastPosition(viewImage.getSelectedPosition() + newCount);
             viewImage.showNotification(ViewImage.videoList.get(0).getTitle(), ViewImage.videoList.get(0).getDescription().trim(), ViewImage.videoList.get(0).getThumbnailUrl());
             viewImage.streamController.refreshSteps();

             viewImage.videoAdapter.notifyDataSetChanged();
         }
        // Not reached on cancel, and never set when channelId is empty.
        viewImage.searchingNew = false;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return searchNew(params);
    }
}
