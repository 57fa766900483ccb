/*
 * Rebuilds the local video store for ViewImage.channelId from the YouTube Data API on a background
 * thread. fetchVideos first runs a search for the channel's newest video ids, then fetches
 * snippet, statistics and content details for all of them in one videos.list call, turns each
 * Video into a VideoDetails and inserts it into VideoDatabase. Old rows, image caches and the
 * notification are cleared only when the first new entry is ready, or when the search finds
 * nothing. The "OK" or "NO_OK" result reaches ViewImage.handleChannelResult on the UI thread
 * together with the action given at construction.
 */
package com.renmenia.followchannel.tasks;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetChannelVideosTask extends AsyncTask<Void, Integer, String> {
    final ViewImage image;
    final WeakReference<ViewImage> imageRef;
    /**
     * Passed unchanged to handleChannelResult so the activity can tell what started the fetch.
     */
    private String action;

    public GetChannelVideosTask(ViewImage imageActivity, String action) {
        imageRef = new WeakReference<>(imageActivity);
        image = imageRef.get();
        this.action = action;

    }

    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute.GetChannelVideos");
    }

    protected String fetchVideos(Void... params) {
        // Reset at the start and set again only when the search reports no further page, so any
        // failure leaves it false.
        ViewImage.allVideosDownloaded = false;
        try {
            YouTube yt = image.buildYouTubeService(null, false);
            // Define the API request for retrieving search results.
            YouTube.Search.List search = yt.search().list("snippet");
            // The field mask keeps only the page token, ids, dates and titles; only the ids and
            // the token are read below.
            search.setFields("nextPageToken,items(id,snippet(publishedAt,title))");
            search.setChannelId(ViewImage.channelId);
            // A single page is requested, so at most 25 ids go into the one videos.list call that
            // follows.
            search.setMaxResults(25L);
            search.setType("video");
            search.setOrder("date"); // Set order Date

            // The selected account name is sent as quotaUser only when a credential with an
            // account exists; otherwise the request goes without it.
            if (image.credential != null && image.credential.getSelectedAccountName() != null) {
                search.setQuotaUser(image.credential.getSelectedAccountName());
            }

            SearchListResponse searchResponse = search.execute();
           // A null token, or one shorter than 3 characters, counts as the last page; for example
           // a null token sets allVideosDownloaded to true.
           if (searchResponse.getNextPageToken() == null || searchResponse.getNextPageToken().length() < 3) {
                ViewImage.allVideosDownloaded = true;
            }
            List<SearchResult> searchResultList = searchResponse.getItems();
            // A channel with no videos wipes the stored videos and still reports "OK", so the UI
            // sees success with an empty list.
            if (searchResultList.size() == 0) {
                VideoDatabase.deleteVideos();
                image.clearImageCaches();
                image.cancelNotification();
                return "OK";
            } else {

// Reformat into comma separated string.
                StringBuilder vidIds = new StringBuilder();

                // With one result the id is appended directly, giving the same string the loop
                // would build.
                if (searchResultList.size()==1) {
                    vidIds.append(searchResponse.getItems().get(0).getId().getVideoId());
                } else {

                    // A comma is added only once the builder holds text, so ids a, b, c become
                    // "a,b,c" with no leading comma.
                    for (SearchResult result : searchResultList) {
                        vidIds.append(vidIds.toString().isEmpty() ? result.getId().getVideoId() : "," + result.getId().getVideoId());
                    }
                }

                // Reached only if the appended ids produced no text; handled like an empty search.
                if (vidIds.toString().isEmpty()) {
                    VideoDatabase.deleteVideos();
                    image.clearImageCaches();
                    image.cancelNotification();
                    return "OK";
                }

                YouTube yt2 = image.buildYouTubeService(null, false);
                YouTube.Videos.List videoRequest = yt2.videos().list("snippet,statistics,contentDetails");
                // The description, thumbnails, statistics, duration and definition requested here
                // are all read when the entries are built below.
                videoRequest.setFields("etag, items(id,etag,snippet(publishedAt,title,description,thumbnails),statistics,contentDetails(duration,definition))");
                videoRequest.setId(vidIds.toString());

                VideoListResponse listResponse = videoRequest.execute();

                // On a null response nothing is deleted, so the stored videos stay as they were.
                if (listResponse == null) {
                    return "NO_OK";
                }

                // The etag of the whole response is stored on every entry through setEtag.
                String etag = listResponse.getEtag();
                List<Video> videoResponseList = listResponse.getItems();
                List<VideoDetails> videoDetailsList = new ArrayList<>();

                // Add results to list
                for (Video item : videoResponseList) {
                    VideoDetails entry = new VideoDetails();
                    entry.setVideoId(item.getId());
                    entry.setTitle(item.getSnippet().getTitle());
                    // The publish date is kept as the DateTime's string form; the same string
                    // feeds getTimeAgo and buildStatsSpannable below.
                    entry.setPublishedAt(item.getSnippet().getPublishedAt().toString());

                    entry.setEtag(etag);
                    // Only the first item of the list response sets videoLastDate.
                    if (videoResponseList.indexOf(item) == 0) {
                        // videoLastDate receives the first list item's publish date;
                        // SearchNewVideosTask uses it as publishedAfter when the database is
                        // empty.
                        ViewImage.videoLastDate = videoResponseList.get(0).getSnippet().getPublishedAt().toString();
                    }
                    entry.setDescription(item.getSnippet().getDescription());
                    // The low-resolution URL is read from the medium thumbnail with no containsKey
                    // check.
                    entry.setThumbnailLowUrl(item.getSnippet().getThumbnails().getMedium().getUrl());
                    // Falls back from standard to high, medium and default, then to an empty
                    // string; a video with only medium and default thumbnails gets the medium URL.
                    entry.setThumbnailBigUrl((item.getSnippet().getThumbnails().containsKey("standard")) ? item.getSnippet().getThumbnails().getStandard().getUrl() : (item.getSnippet().getThumbnails().containsKey("high")) ? item.getSnippet().getThumbnails().getHigh().getUrl() : (item.getSnippet().getThumbnails().containsKey("medium")) ? item.getSnippet().getThumbnails().getMedium().getUrl() : (item.getSnippet().getThumbnails().containsKey("default")) ? item.getSnippet().getThumbnails().getDefault().getUrl() : "");
                    // Missing default and maxres thumbnails are stored as the literal "empty", not
                    // as an empty string.
                    entry.setThumbnailUrl((item.getSnippet().getThumbnails().containsKey("default")) ? item.getSnippet().getThumbnails().getDefault().getUrl() : "empty");
                    entry.setThumbnailMaxresUrl((item.getSnippet().getThumbnails().containsKey("maxres")) ? item.getSnippet().getThumbnails().getMaxres().getUrl() : "empty");

                    // Statistics might not have been set on some videos
                    String likeCount = "...";
                    String dislikeCount = "...";
                    String commentCount = "...";
                    String viewCount = "...";
                    if (item.getStatistics() != null) {
                        likeCount = (item.getStatistics().getLikeCount() != null) ? item.getStatistics().getLikeCount().toString() : "0";
                        dislikeCount = (item.getStatistics().getDislikeCount() != null) ? item.getStatistics().getDislikeCount().toString() : "0";
                        commentCount = (item.getStatistics().getCommentCount() != null) ? item.getStatistics().getCommentCount().toString() : "0";
                        viewCount = (item.getStatistics().getViewCount() != null) ? item.getStatistics().getViewCount().toString() : "0";
                    }
                    // A missing duration becomes "0" before it is stored and passed to
                    // formatIsoDuration.
                    String duration = (item.getContentDetails().getDuration() != null) ? item.getContentDetails().getDuration() : "0";
                    entry.setViewCount(viewCount);
                    entry.setLikeCount(likeCount);
                    entry.setDislikeCount(dislikeCount);
                    entry.setCommentCount(commentCount);
                    entry.setDuration(duration);
                    // Entries start with no animation; UpdateInfoRightTask carries an existing
                    // animation over when it replaces an entry.
                    entry.setAnimation(null);
                    entry.setDefinition(item.getContentDetails().getDefinition());
                    entry.setTimeAgo(ChannelViewHelper.getTimeAgo(image.getApplicationContext(), item.getSnippet().getPublishedAt().toString()));
                    entry.setStyledText( ChannelViewHelper.buildStatsSpannable(image.getApplicationContext(), item.getSnippet().getPublishedAt().toString(), viewCount, likeCount, dislikeCount, commentCount) );
                    entry.setFormattedDuration( ChannelViewHelper.formatIsoDuration(duration) );
                    videoDetailsList.add(entry);

                    // The wipe happens once, right after the first entry is built and before its
                    // insert, so a failure while building that entry keeps the old data, and an
                    // empty item list deletes nothing yet still returns "OK".
                    if (videoDetailsList.size() == 1) {
                        // Delete db on first returned result in fetchVideos
                        VideoDatabase.deleteVideos();
                        image.clearImageCaches();
                        image.cancelNotification();
                    }
                    VideoDatabase.insertVideo(entry);
                }
                return "OK";
            }

        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            image.showPlayServicesError(availabilityException.getConnectionStatusCode());
            return "NO_OK";
        } catch (final GoogleJsonResponseException gException) {

            // Only a 403 whose first error reason is dailyLimitExceeded shows a dialog; any other
            // API error returns "NO_OK" without a message.
            if (gException.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && gException.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                image.showMessageDialog(R.string.icon_confirm_cancel, image.getResources().getString(R.string.dailyLimitExceeded), "RED");
            }

            return "NO_OK";
        } catch (IOException ee) {
            // Other network and I/O failures also return "NO_OK", with the database untouched
            // unless the wipe had already run.
            return "NO_OK";
        }
    }

    protected void reportResult(String msg) {
        image.setStatus("onPostExecute.GetChannelVideos");
        image.setStatus("onPostExecute.GetChannelVideos");
        image.handleChannelResult("GetChannelVideos", msg, action);
    }

    @Override
    protected void onCancelled() {
        // On cancel onPostExecute does not run, so this is the only place this task clears
        // fetchingVideos.
        ViewImage.fetchingVideos = false;
    }

    @Override
    protected void onPostExecute(String res) {//Returns to main UI thread
        // Runs on the UI thread, so reportResult may update views directly.
        reportResult(res);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchVideos(params);
    }
}
