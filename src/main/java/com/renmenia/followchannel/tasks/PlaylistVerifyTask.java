/*
 * Checks whether the live playlist named by R.string.liveplaylist has changed, using the playlist
 * etag saved as TAG_WorldLiveChannels. The background step returns the playlist's new etag, "Not
 * modified" or "Error". It may switch mode to Data_is_present after reloading the playlist into
 * VideoDatabase. onPostExecute then either saves the reloaded list and etag and shows the
 * recommendations button, or, when OnCreate found nothing changed, passes the saved video ids to
 * startVideoVerifyTask.
 */
package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.preferences.VideoItem;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlaylistVerifyTask extends AsyncTask<Void, Integer, String> {

    private final WeakReference<ViewImage> imageRef;
    private final ViewImage image;
    private String mode;
    public StringBuilder videoIds;

    public PlaylistVerifyTask(ViewImage imageActivity, String verificationMode) {
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        mode = verificationMode;
    }


    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute.Async_PlayList_VerificChanges");
    }

    @Override
    protected String doInBackground(Void... params) {

        String tag = VideoDatabase.getCommonVar("TAG_WorldLiveChannels");
        // With no saved etag, the first OnCreate run loads the playlist at once. A non-empty
        // database switches the mode to Data_is_present; an empty one or a failed load gives
        // Error.
        if (mode.equals("OnCreate") && tag == null) {

            boolean status = YouTubeApi.loadLivePlaylist(image);
            if (status) {

                if (VideoDatabase.getWorldVideos().isEmpty())
                    return "Error";
                else
                    mode = "Data_is_present";
            } else return "Error";
        }

        // The saved etag goes to buildYouTubeService as the etag argument, as in the other tasks,
        // and a 304 to the request below is treated as Not modified. On the first run the tag is
        // null.
        YouTube youtube = image.buildYouTubeService(tag,false);
        try {
            YouTube.PlaylistItems.List request = youtube.playlistItems().list("id");
            request.setPlaylistId(image.getResources().getString(R.string.liveplaylist));
            // Only the etag and a single item are requested, since the check needs nothing else.
            request.setFields("etag");
            request.setMaxResults(1L);

            PlaylistItemListResponse response = null;
                try {
                    response = request.execute();
                } catch (GoogleJsonResponseException e) {
                    if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_MODIFIED) {
                        // The video ids of savedList are joined with commas, for example
                        // three items give "x,y,z". videoIds is only filled on this path.
                        videoIds = new StringBuilder();
                        for (VideoItem item : ViewImage.savedList) {
                            if (!videoIds.toString().isEmpty())
                                videoIds.append(",").append(item.getVideoId());  //Comma is separator
                            else
                                videoIds.append(item.getVideoId());
                        }
                return "Not modified";
                    }
                    else return "Error";
                }
                // Mode is still OnCreate here only when a saved etag existed and a full response
                // came back, meaning the playlist changed. It is reloaded, and must yield videos
                // and a non-empty etag to become Data_is_present.
                if (mode.equals("OnCreate")) {

                    boolean status = YouTubeApi.loadLivePlaylist(image);
                    if (status) {

                        if (VideoDatabase.getWorldVideos().isEmpty())
                            return "Error";
                        else
                            if (response.getEtag() != null && !response.getEtag().isEmpty()) {
                                mode = "Data_is_present";
                            } else return "Error";
                    } else return "Error";
                }
            // This etag becomes the result. In Data_is_present mode, onPostExecute stores it as
            // the new TAG_WorldLiveChannels.
            return response.getEtag();

        } catch (IOException e) {
            return "Error";
        }
    }

    protected void updateProgress(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        image.setStatus("onPostExecute.Async_PlayList_VerificChanges");

        // In OnCreate mode only "Not modified" starts the reply task, which is the path where
        // videoIds was built. Modes other than OnCreate and Data_is_present do nothing.
        if (!result.equals("Error")) {

            if (mode.equals("OnCreate")) {
                if (result.equals("Not modified"))
                image.startVideoVerifyTask(videoIds.toString());
            } else
                if (mode.equals("Data_is_present")) {
                    // The memory and disk image cache is cleared before the reloaded list replaces
                    // savedList.
                    image.clearCacheByName("MemAndDiskCache");
                    System.gc();
                    image.setStatus("Async_PlayList_VerificChanges equals(Data_is_present)");
                    ViewImage.savedList = VideoDatabase.getWorldVideos();

                    VideoDatabase.saveCommonVar("TAG_WorldLiveChannels",result);
                    image.showLiveRecommendationsButton();
                }

        }

    }
}
