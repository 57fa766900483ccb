/*
 * Loads the next batch of older channel videos when the list footer asks for more and appends them
 * to ViewImage.videoList. searchMore asks YouTubeApi.loadOlderVideos for videos published before
 * the oldest stored one. It posts a Runnable to the UI thread that appends them and extends the
 * shuffle order, then returns a status string. onPostExecute turns that string into footer text.
 * loadingMore is set at the start and cleared in onPostExecute.
 */
package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.renmenia.followchannel.PlaylistController;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchMoreVideosTask extends AsyncTask<Void, Integer, String> {
    final ViewImage view;
    final WeakReference<ViewImage> viewRef;
    final ViewImage viewImage;
    /**
     * Filled on the background thread and read by the UI Runnable, which empties it once the
     * videos are copied.
     */
    private List<VideoDetails> results;

    public SearchMoreVideosTask(ViewImage imageActivity) {
        view = imageActivity;
        viewRef = new WeakReference<>(imageActivity);
        viewImage = viewRef.get();

    }

    @Override
    protected void onPreExecute() {
        viewImage.setStatus("onPreExecute.SearchMoreVideos");
        // The footer spinner shows before any work starts.
        view.showFooterSpinner();
    }

    protected void updateProgress(Integer ... progress) {
    }

    protected String searchMore(Void... params) {
        // loadingMore is cleared in onPostExecute; onCancelled leaves it to ViewImage.stopTasks.
        view.loadingMore = true;
        // An empty list means there is no oldest date to page from, so no request is made.
        if (ViewImage.videoList.isEmpty()) {
            // No Public videos
            return "No_Public_Videos";
        } else {

            results = YouTubeApi.loadOlderVideos(VideoDatabase.getOldestPublishedAt(), view);

            if (results != null && !results.isEmpty()) {
                // dailyCount grows by the number of videos loaded in this batch.
                ViewImage.dailyCount = ViewImage.dailyCount + results.size();
                // The list is changed on the UI thread, where the adapter reads it, before
                // onPostExecute, unless the search was cancelled by then.
                view.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isCancelled()) return;
                        // Indexes continue from the old list size; with 10 videos and 3 results,
                        // playOrder receives 10, 11 and 12.
                        int curPos = ViewImage.videoList.size();
                        for (VideoDetails result : results) {
                            ViewImage.videoList.add(result);
                            if (ViewImage.shuffleMode) {
                                 PlaylistController.playOrder.add(curPos);
                            }
                            curPos++;
                        }

                        results.clear();
                    }
                });
                if (isCancelled()) {
                    return "Canceled";
                } else {
                    return "Ok_Results";
                }
            } else {
                return isCancelled() ? "Canceled" : "No_Results";
            }
        }
    }

    protected void onPostExecute(String res) {//Returns to main UI thread to change Text
        viewImage.setStatus("onPostExecute.SearchMoreVideos");
        if (res.equals("No_Results")) {
            // Counts above one use the plural string; a single video uses the singular one.
            if (ViewImage.videoList.size() > 1) {
                view.setFooterText(view.getResources().getString(R.string.results, String.valueOf(ViewImage.videoList.size())));
            } else {
                view.setFooterText(view.getResources().getString(R.string.result, String.valueOf(ViewImage.videoList.size())));
            }
        } else if (res.equals("Ok_Results")) {
            view.streamController.refreshSteps();
            // With no next page token the footer shows the total count. Otherwise it offers "show
            // more".
            if (ViewImage.videosNextPageToken == null) {
                ViewImage.videosNextPageToken = null;
                if (ViewImage.videoList.size() > 1) {
                    view.setFooterText(view.getResources().getString(R.string.results, String.valueOf(ViewImage.videoList.size())));
                } else {
                    view.setFooterText(view.getResources().getString(R.string.result, String.valueOf(ViewImage.videoList.size())));
                }

            } else {
                view.setFooterTextEnabled(view.getResources().getString(R.string.showmore));
            }
        } else if (res.equals("No_Public_Videos")) {
                view.setFooterTextEnabled(view.getResources().getString(R.string.nopublicvideos));
        }

        // Cleared for every result string, including unmatched ones such as "Canceled".
        view.loadingMore = false;

    }

    @Override
    protected void onCancelled() {
        // A cancelled load puts "show more" back so the user can try again.
        view.setFooterTextEnabled(view.getResources().getString(R.string.showmore));
    }

    @Override
    protected String doInBackground(Void... params) {
        return searchMore(params);
    }
}
