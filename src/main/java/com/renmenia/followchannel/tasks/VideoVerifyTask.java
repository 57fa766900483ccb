/*
 * Re-checks the live videos of the saved list, given as comma-separated ids, and reloads the live
 * playlist when any of them has stopped being live. The background step returns "nochanges" when
 * all are still live, the playlist's fresh etag after a successful reload, or "Error".
 * onPostExecute stores the reloaded list and the etag when one came back, and shows the
 * recommendations button in every non-error case.
 */
package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.VideoDatabase;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class VideoVerifyTask extends AsyncTask<Void, Integer, String> {

    private final WeakReference<ViewImage> imageRef;
    final ViewImage image;
    private String videoIds;
    private String lastResult = "";

    public VideoVerifyTask(ViewImage imageActivity, String ids) {
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        videoIds = ids;
    }

    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute.Async_Video_VerificChanges");
    }

    @Override
    protected String doInBackground(Void... params) {

        YouTube youtube = image.buildYouTubeService(null,false);

        try {

            YouTube.Videos.List request;

            request = youtube.videos().list("snippet");
            //fields for the request
            request.setFields("items(snippet(liveBroadcastContent))");
                request.setId(videoIds);
                // At most 50 items are requested in one call, and no further page is fetched.
                request.setMaxResults(50L);


            VideoListResponse response = null;
            try {
                response = request.execute();
            } catch (GoogleJsonResponseException e) {
                // A 403 whose first error reason is dailyLimitExceeded also shows an error dialog.
                // Every JSON error returns Error.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                    if (e.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                        image.showMessageDialog(R.string.icon_confirm_cancel, image.getResources().getString(R.string.dailyLimitExceeded), "RED");
                    }
                }
                return "Error";
            }
            List<Video> items = response.getItems();

            // An empty item list leaves anyNotLive false and gives "nochanges".
            lastResult ="";
                // set when any of the videos is no longer live
                boolean anyNotLive=false;
                for (Video video : items) {
                    // Any value other than live, for example upcoming or none, counts as not live.
                    // Example: for ids a,b where b reports none, anyNotLive is set and the reload
                    // runs.
                    if (!video.getSnippet().getLiveBroadcastContent().equals("live")) {
                        anyNotLive=true;
                    }
                }
            if (anyNotLive){
                    // The reload fills VideoDatabase. An empty result or a failed load returns
                    // Error.
                    boolean status = YouTubeApi.loadLivePlaylist(image);
                    if (status) {

                        if (VideoDatabase.getWorldVideos().isEmpty())
                            return "Error";
                        else {
                            // A fresh service without an etag fetches the playlist etag that
                            // onPostExecute saves as TAG_WorldLiveChannels.
                            YouTube playlistService = image.buildYouTubeService(null,false);
                            YouTube.PlaylistItems.List playlistRequest = playlistService.playlistItems().list("id");
                            playlistRequest.setPlaylistId(image.getResources().getString(R.string.liveplaylist));
                            playlistRequest.setFields("etag");
                            playlistRequest.setMaxResults(1L);

                            PlaylistItemListResponse playlistResponse = null;
                                try {
                                    playlistResponse = playlistRequest.execute();
                                } catch (GoogleJsonResponseException e) {
                                    // Only JSON errors are caught here. Other IOExceptions reach
                                    // the outer catch and also give Error.
                                    return "Error";
                                }
                            return playlistResponse.getEtag();
                        }


                    } else return "Error";
                } else
                {
                    return "nochanges";
                }


        } catch (IOException e) {
            return "Error";
        }
    }

    protected void updateProgress(Integer... values) { }

    @Override
    protected void onPostExecute(String result) {
        image.setStatus("onPostExecute.Async_Video_VerificChanges");

        if (!result.equals("Error")) {
            // nochanges keeps savedList and the saved etag as they are, but the button is still
            // shown.
            if (!result.equals("nochanges")) {
                ViewImage.savedList = VideoDatabase.getWorldVideos();
                VideoDatabase.saveCommonVar("TAG_WorldLiveChannels",result);
            }
            image.showLiveRecommendationsButton();
        }
    }

}
