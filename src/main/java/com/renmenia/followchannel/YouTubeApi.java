/*
 * Wraps YouTube Data API calls for the ViewImage activity. It builds a client for each call
 * through activity.buildYouTubeService and writes most results into static fields on ViewImage or
 * into VideoDatabase, so callers read outcomes there rather than from return values.
 * loadChannelInfo fills the channel fields that the other searches depend on, above all
 * ViewImage.channelId's title, etag and uploads playlist. loadNewVideos and loadOlderVideos turn
 * date-bounded searches into a comma-separated id string and hand it to loadVideoDetails, whose
 * mode decides how the database is changed. loadLivePlaylist feeds processVideoChannels, which
 * runs loadChannelLiveVideos once per channel in response order. Outcomes come back as Booleans,
 * status strings or null lists, and network failures are mostly caught and mapped to those values.
 */
package com.renmenia.followchannel;

import android.app.Dialog;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatistics;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.preferences.ChannelInfo;
import com.renmenia.followchannel.preferences.VideoDetails;
import com.renmenia.followchannel.preferences.VideoItem;
import com.renmenia.followchannel.cache.ChannelViewHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member used by the app is static, so all state lives in the two fields below and in
 * ViewImage's static fields; concurrent calls share and overwrite that state.
 */
public class YouTubeApi {
    /**
     * Written only by loadLiveVideos: it holds the token for the next page of live results, or
     * null after the last page, and a caller passes it back as pageToken to continue.
     */
    public static String nextPageToken = null;

    /**
     * Assigned outside this file; searchChannels compares it by identity with its own dialog
     * argument to tell whether a search is still current.
     */
    public static Dialog searchDialog = null;

    // Shift the given date by the given number of seconds
    private static DateTime offsetDateTime(int offsetSeconds, String publishedAt) {
        // Parsing and formatting use the same formatter and default zone, so the zone cancels out
        // and only the offset changes the text. The input must match the pattern exactly,
        // milliseconds included. For example, with offsetSeconds 1, "…T10:00:05.000Z" becomes
        // "…T10:00:06.000Z", and with -1 it becomes "…T10:00:04.000Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(publishedAt);
        } catch (ParseException ignored) {}
        long time = date.getTime(); //get the time in milliseconds
        // The offset is multiplied in int before it is added to the long time, so each second adds
        // 1000 ms; with an offset of 1, the time 10:00:05.000 becomes 10:00:06.000.
        Date newDate = new Date(time + (1000 * offsetSeconds));
        // The DateTime is built from the formatted text rather than from the Date, so the value
        // sent to the API is that string parsed as an RFC 3339 time.
        return new DateTime(sdf.format(newDate));
    }

    // Load live videos
    public static Boolean loadLiveVideos(String pageToken, ViewImage activity, String mode) {
        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(null, false);

        // GoogleJsonResponseException is a subclass of IOException, so API errors reach the inner
        // catch and only other I/O failures reach the outer one that clears liveSearchOk.
        try {
            // Live search list
            YouTube.Search.List search = youtube.search().list("id,snippet");
            // Set search parameters
            search.setFields("nextPageToken,items(id,snippet(publishedAt,channelId,title,thumbnails(default(url))))");
            search.setChannelId(ViewImage.channelId);
            search.setEventType("live");
            // Up to 50 results per page, which is the most one search request returns; later pages
            // come through nextPageToken.
            search.setMaxResults(50L);
            search.setType("video");
            // When an account is signed in, its name is sent as quotaUser so that usage is counted
            // per user; otherwise the field is left unset.
            if (activity.credential != null && activity.credential.getSelectedAccountName() != null)
                search.setQuotaUser(activity.credential.getSelectedAccountName());

            // A null token asks for the first page; passing the stored nextPageToken asks for the
            // following one.
            if (pageToken != null) {
                search.setPageToken(pageToken);
            }

            // Execute search
            SearchListResponse sResponse = null;

            try {
                sResponse = search.execute();
            } catch (GoogleJsonResponseException e) {
                // Mode "ONLY_get_data" makes an API error silent; any other mode shows the message
                // of the first error detail in a red dialog.
                if (!mode.equals("ONLY_get_data")) {
                    activity.showMessageDialog(R.string.icon_confirm_cancel, e.getDetails().getErrors().get(0).getMessage(), "RED");
                }
                return false;
            }

            if (sResponse == null) {
                return false;
            }

            List<SearchResult> searchResultList = sResponse.getItems();

            // An empty page replaces a non-empty liveList with a new empty list and returns false,
            // so "no live videos" and "request failed" look the same to the caller.
            if (searchResultList.size() == 0) {
                if (!ViewImage.liveList.isEmpty()) {
                    ViewImage.liveList = new ArrayList<>();
                }
                return false;
            } else {
                // nextPageToken is overwritten on every non-empty page, so it always refers to the
                // page just read.
                if (sResponse.getNextPageToken() != null) {
                    nextPageToken = sResponse.getNextPageToken();
                } else {
                    nextPageToken = null;
                }

                // Results without thumbnails are skipped. The rest are appended to liveList, so
                // consecutive pages add to the list rather than replacing it.
                for (SearchResult searchResult : searchResultList) {
                    if (searchResult.getSnippet().getThumbnails() == null) {
                        continue;
                    }

                    VideoItem videoItem = new VideoItem();
                    videoItem.setTitle(searchResult.getSnippet().getTitle());
                    videoItem.setVideoId(searchResult.getId().getVideoId());
                    // publishedAt is stored as the DateTime's text form, the same form that
                    // loadNewVideos and loadOlderVideos later compare against and offset.
                    videoItem.setPublishedAt(searchResult.getSnippet().getPublishedAt().toString());
                    videoItem.setChannelId(searchResult.getSnippet().getChannelId());
                    videoItem.setThumbnailUrl(searchResult.getSnippet().getThumbnails().getDefault().getUrl());

                    ViewImage.liveList.add(videoItem);
                }
            }
        } catch (IOException e) {
            // Only a non-API I/O failure clears liveSearchOk; an API error returns false and
            // leaves it unchanged.
            ViewImage.liveSearchOk = false;
            return false;
        }
        return true;
    }

    // Load live videos inside of loadVideoChannels
    private static Boolean loadChannelLiveVideos(String channelId, String quotaUser, ViewImage activity, int channelPos) {
        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(null, false);

        try {
            // Live search list
            YouTube.Search.List search = youtube.search().list("id,snippet");
            // Set search parameters
            search.setFields("items(id(videoId),snippet(title,publishedAt,channelId,thumbnails(medium(url))))");
            search.setChannelId(channelId);
            search.setEventType("live");
            search.setMaxResults(25L);
            search.setType("video");
            if (activity.credential != null && activity.credential.getSelectedAccountName() != null)
                search.setQuotaUser(activity.credential.getSelectedAccountName());

            SearchListResponse searchResponse;

            try {
                searchResponse = search.execute();
            } catch (GoogleJsonResponseException e) {
                // API errors are swallowed here with no dialog; the false result stops
                // processVideoChannels at this channel.
                return false;
            }

            // The raw response is saved under channelPos, the index that processVideoChannels
            // assigns to this channel, so stored results follow the order of the video list.
            if (searchResponse == null) {
                return false;
            }

            // Save results
            VideoDatabase.saveSearchResults(searchResponse, channelPos, activity);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns "false" when region rules exclude ViewImage.countryCode, "true_noembeddable" when
     * the video is allowed but not embeddable, and "true" otherwise. Only the first item is
     * examined, and an empty item list counts as available.
     */
    private static String checkVideoAvailability(VideoListResponse vResponse) {
        if ((vResponse.getItems().isEmpty())) {
            return "true";
        }

        // The allowed list is checked before the blocked list, and either can reject. For example,
        // allowed ["US","CA"] with countryCode "DE" gives "false", as does blocked ["DE"].
        if (vResponse.getItems().get(0).getContentDetails() != null) {
            if ((vResponse.getItems().get(0).getContentDetails().getRegionRestriction().getAllowed() != null)) {
                // ViewImage.countryCode is the value matched against the allowed and blocked
                // lists. When an allowed list is present and lacks it, the video is unavailable.
                if (!vResponse.getItems().get(0).getContentDetails().getRegionRestriction().getAllowed().contains(ViewImage.countryCode)) {
                    return "false";
                }
            }
            if ((vResponse.getItems().get(0).getContentDetails().getRegionRestriction().getBlocked() != null)) {
                if (vResponse.getItems().get(0).getContentDetails().getRegionRestriction().getBlocked().contains(ViewImage.countryCode)) {
                    return "false";
                }
            }
        }

        // Embeddability is looked at only after the region checks pass, so a region-blocked video
        // reports "false" even if it is also not embeddable.
        if (!vResponse.getItems().get(0).getStatus().getEmbeddable()) {
            return "true_noembeddable";
        }

        return "true";
    }

    /**
     * Returns "OK" after the ViewImage channel fields are filled, "NO_OK_EMPTY" when the request
     * succeeds but finds no channel, and "NO_OK" on any API or network error. The etag is passed
     * to buildYouTubeService along with the request.
     */
    public static String loadChannelInfo(String etag, ViewImage activity) {
        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(etag, false);

        // Execute the request
        try {
            // Single channel search list
            YouTube.Channels.List channels = youtube.channels().list("snippet,brandingSettings,contentDetails,statistics");
            // Set search parameters
            channels.setFields("etag," +
                    "items(" +
                    "brandingSettings(channel(country,unsubscribedTrailer),image(bannerImageUrl,bannerTvImageUrl,bannerTvLowImageUrl,bannerTvMediumImageUrl,bannerTvHighImageUrl))," +
                    "snippet(title,description,publishedAt,thumbnails(default))," +
                    "contentDetails(relatedPlaylists(uploads))," +
                    "statistics" +
                    ")");
            // The same per-account quotaUser rule as in the other searches.
            if (activity.credential != null && activity.credential.getSelectedAccountName() != null)
                channels.setQuotaUser(activity.credential.getSelectedAccountName());
            // The channel to load is read from ViewImage.channelId, so it must be set before this
            // call.
            channels.setId(ViewImage.channelId);

            // Execute the request
            ChannelListResponse cResponse = null;

            try {
                cResponse = channels.execute();
            } catch (GoogleJsonResponseException e) {
                // Only a 403 whose first reason is dailyLimitExceeded shows a dialog; every other
                // API error returns "NO_OK" silently.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && e.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                    activity.showMessageDialog(R.string.icon_confirm_cancel, activity.getResources().getString(R.string.dailyLimitExceeded), "RED");
                }
                return "NO_OK";
            }

            // Check if successfull
            if (cResponse.getItems() != null && !cResponse.getItems().isEmpty()) {
                // Get the single channel
                Channel channel = cResponse.getItems().get(0);
                // Statistics may be absent from the response, so they are read separately and
                // null-checked below, unlike the other parts, which are read directly.
                ChannelStatistics statistics = cResponse.getItems().get(0).getStatistics();

                // The response etag is kept on ViewImage, separate from the etag argument this
                // call received.
                ViewImage.channelEtag = cResponse.getEtag();

                // The uploads playlist id is stored for other code; nothing in this file reads it.
                ViewImage.uploadsPlaylistId = channel.getContentDetails().getRelatedPlaylists().getUploads();
                ViewImage.channelTitle = channel.getSnippet().getTitle().trim();
                ViewImage.channelDescription = channel.getSnippet().getDescription().trim();
                ViewImage.channelPublishedAt = channel.getSnippet().getPublishedAt().toString();

                // Missing statistics as a whole become "..." placeholders, while a single missing
                // count becomes "0", so the UI can tell unknown values from zero.
                if (statistics != null) {
                    ViewImage.subscriberCountText = (statistics.getSubscriberCount() != null) ? statistics.getSubscriberCount().toString() : "0";
                    ViewImage.viewCountText = (statistics.getViewCount() != null) ? statistics.getViewCount().toString() : "0";
                    ViewImage.commentCountText = (statistics.getCommentCount() != null) ? statistics.getCommentCount().toString() : "0";
                    ViewImage.videoCountText = (statistics.getVideoCount() != null) ? statistics.getVideoCount().toString() : "0";
                } else {
                    ViewImage.subscriberCountText = "...";
                    ViewImage.viewCountText = "...";
                    ViewImage.commentCountText = "...";
                    ViewImage.videoCountText = "...";
                }

                // Thumbnail
                String channelThumbnail = channel.getSnippet().getThumbnails().getDefault().getUrl();

                String bannerTvLowUrl = channel.getBrandingSettings().getImage().getBannerTvLowImageUrl();
                String bannerTvMediumUrl = channel.getBrandingSettings().getImage().getBannerTvMediumImageUrl();
                String bannerTvHighUrl = channel.getBrandingSettings().getImage().getBannerTvHighImageUrl();
                String bannerTvUrl = channel.getBrandingSettings().getImage().getBannerTvImageUrl();

                String channelCountry = "";
                // The trailer id is reset before the branch below, so a channel without a trailer
                // does not keep the previous channel's id.
                ViewImage.trailerVideoId = "";

                // Country and trailer are read only when the branding channel block exists;
                // otherwise the country stays "" and the trailer stays "".
                if (channel.getBrandingSettings().getChannel() != null) {
                    if (channel.getBrandingSettings().getChannel().getCountry() != null) {
                        channelCountry = channel.getBrandingSettings().getChannel().getCountry();
                    }

                    if (channel.getBrandingSettings().getChannel().getUnsubscribedTrailer() != null) {
                        ViewImage.trailerVideoId = channel.getBrandingSettings().getChannel().getUnsubscribedTrailer();
                    }
                }

                // Null image URLs are stored as "", so readers of these fields can test for
                // emptiness instead of null.
                ViewImage.channelThumbnail = (channelThumbnail == null) ? "" : channelThumbnail;

                ViewImage.bannerTvLowUrl = (bannerTvLowUrl == null) ? "" : bannerTvLowUrl;
                ViewImage.bannerTvMediumUrl = (bannerTvMediumUrl == null) ? "" : bannerTvMediumUrl;
                ViewImage.bannerTvHighUrl = (bannerTvHighUrl == null) ? "" : bannerTvHighUrl;
                ViewImage.bannerTvUrl = (bannerTvUrl == null) ? "" : bannerTvUrl;

                ViewImage.channelCountry = channelCountry;
            } else {
                // An empty or absent item list leaves every ViewImage channel field except those
                // already reset unchanged.
                return "NO_OK_EMPTY";
            }
        } catch (IOException e) {
            return "NO_OK";
        }

        return "OK";
    }

    // Regular load of videos
    public static List<VideoDetails> loadVideoDetails(String videoIds, int mode, String requestEtag, ViewImage activity) {
        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(requestEtag, false);

        // Execute the request
        try {
            // videoIds is a comma-separated id string such as "a,b,c", built by the callers in
            // this file. Snippet, statistics and content details are fetched in one request.
            YouTube.Videos.List videos = youtube.videos().list("snippet,statistics,contentDetails");
            videos.setFields("etag, items(id,etag,snippet(publishedAt,title,description,thumbnails),statistics,contentDetails(duration,definition))");
            videos.setId(videoIds);

            VideoListResponse vResponse = null;

            try {
                vResponse = videos.execute();
            } catch (GoogleJsonResponseException e) {
                // The same dailyLimitExceeded handling as loadChannelInfo; any API error makes the
                // whole call return null.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && e.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                    activity.showMessageDialog(R.string.icon_confirm_cancel, activity.getResources().getString(R.string.dailyLimitExceeded), "RED");
                }
                return null;
            }

            if (vResponse == null) {
                return null;
            }

            // The list-level etag is kept for modes 3 and 6 below.
            String videosEtag = vResponse.getEtag();
            List<Video> videoResponseList = vResponse.getItems();

            List<VideoDetails> videoDetailsList = new ArrayList<>();

            // Items are processed in response order, and each becomes one VideoDetails that is
            // added to the returned list before any database step.
            for (Video video : videoResponseList) {
                VideoDetails videoFields = new VideoDetails();
                videoFields.setVideoId(video.getId());
                videoFields.setTitle(video.getSnippet().getTitle());
                videoFields.setPublishedAt(video.getSnippet().getPublishedAt().toString());
                // Modes 3 and 6 tag every item with the list etag, and the others with each
                // video's own etag.
                String etag = (mode == 3 || mode == 6) ? videosEtag : video.getEtag();
                videoFields.setEtag(etag);

                // indexOf finds the item's position with a scan of the list, so only the first
                // response item sets firstVideoPublishedAt.
                if (videoResponseList.indexOf(video) == 0) {
                    ViewImage.firstVideoPublishedAt = videoResponseList.get(0).getSnippet().getPublishedAt().toString();
                }

                videoFields.setDescription(video.getSnippet().getDescription());

                // The low-resolution URL always comes from the medium thumbnail, and that entry is
                // read without a presence check.
                videoFields.setThumbnailLowUrl(video.getSnippet().getThumbnails().getMedium().getUrl());

                String thumbnailUrl = "";

                // The large thumbnail is the best size present, in the order standard, high,
                // medium, default; if none is present it stays "".
                if (video.getSnippet().getThumbnails().containsKey("standard")) {
                    thumbnailUrl = video.getSnippet().getThumbnails().getStandard().getUrl();
                } else if (video.getSnippet().getThumbnails().containsKey("high")) {
                    thumbnailUrl = video.getSnippet().getThumbnails().getHigh().getUrl();
                } else if (video.getSnippet().getThumbnails().containsKey("medium")) {
                    thumbnailUrl = video.getSnippet().getThumbnails().getMedium().getUrl();
                } else if (video.getSnippet().getThumbnails().containsKey("default")) {
                    thumbnailUrl = video.getSnippet().getThumbnails().getDefault().getUrl();
                }

                videoFields.setThumbnailBigUrl(thumbnailUrl);
                // Missing default and maxres thumbnails are stored as the literal "empty" instead
                // of "" or null.
                videoFields.setThumbnailUrl((video.getSnippet().getThumbnails().containsKey("default")) ? video.getSnippet().getThumbnails().getDefault().getUrl() : "empty");
                videoFields.setThumbnailMaxresUrl((video.getSnippet().getThumbnails().containsKey("maxres")) ? video.getSnippet().getThumbnails().getMaxres().getUrl() : "empty");

                // The same rule as for channel statistics: "..." when the statistics block is
                // absent, and "0" for each count missing inside it.
                String likeCount = "...";
                String dislikeCount = "...";
                String commentCount = "...";
                String viewCount = "...";

                if (video.getStatistics() != null) {
                    likeCount = (video.getStatistics().getLikeCount() != null) ? video.getStatistics().getLikeCount().toString() : "0";
                    dislikeCount = (video.getStatistics().getDislikeCount() != null) ? video.getStatistics().getDislikeCount().toString() : "0";
                    commentCount = (video.getStatistics().getCommentCount() != null) ? video.getStatistics().getCommentCount().toString() : "0";
                    viewCount = (video.getStatistics().getViewCount() != null) ? video.getStatistics().getViewCount().toString() : "0";
                }

                // A missing duration becomes "0" before it is stored and passed to
                // formatIsoDuration.
                String duration = (video.getContentDetails().getDuration() != null) ? video.getContentDetails().getDuration() : "0";

                videoFields.setViewCount(viewCount);
                videoFields.setLikeCount(likeCount);
                videoFields.setDislikeCount(dislikeCount);
                videoFields.setCommentCount(commentCount);
                videoFields.setDuration(duration);

                videoFields.setAnimation(null);
                videoFields.setDefinition(video.getContentDetails().getDefinition());

                // The relative time and the styled stats text are computed once here from
                // publishedAt and the count strings, so they do not change until the item is
                // reloaded.
                videoFields.setTimeAgo(ChannelViewHelper.getTimeAgo(activity.getApplicationContext(), video.getSnippet().getPublishedAt().toString()));

                videoFields.setStyledText(ChannelViewHelper.buildStatsSpannable(activity.getApplicationContext(), video.getSnippet().getPublishedAt().toString(), viewCount, likeCount, dislikeCount, commentCount));
                videoFields.setFormattedDuration(ChannelViewHelper.formatIsoDuration(duration));

                videoDetailsList.add(videoFields);

                // The mode decides the database step. Modes 2 and 3 insert, mode 4 updates, mode 6
                // replaces the stored list, and any other mode only builds the returned list.
                if (mode == 2 || mode == 3) {
                    VideoDatabase.insertVideo(videoFields);
                } else if (mode == 4) {
                    VideoDatabase.updateVideo(videoFields);
                } else if (mode == 6) {
                    // In mode 6 the old videos, image caches and notification are cleared only
                    // when the first item arrives. An empty response therefore leaves the stored
                    // list untouched, and the list is reloaded only when something was inserted.
                    if (videoDetailsList.size() == 1) {
                        VideoDatabase.deleteVideos();
                        activity.clearImageCaches();
                        activity.cancelNotification();
                    }
                    VideoDatabase.insertVideo(videoFields);
                }
            }

            // The list is reloaded only in mode 6, after all inserts, and only when at least one
            // item was inserted.
            if (mode == 6 && videoDetailsList.size() > 0) {
                activity.reloadVideoList();
            }

            // May be an empty list when the response has no items; null is returned only on error.
            return videoDetailsList;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the ids in the playlist named by the liveplaylist string resource and passes them to
     * processVideoChannels, whose result becomes this method's result.
     */
    public static boolean loadLivePlaylist(ViewImage activity)
    {
        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(null, false);

        try {
            // Playlist list
            YouTube.PlaylistItems.List playlistItemsList = youtube.playlistItems().list("snippet");
            playlistItemsList.setPlaylistId(activity.getResources().getString(R.string.liveplaylist));
            playlistItemsList.setFields("items(snippet(resourceId(videoId)))");
            // One page of at most 50 items is read, so only the first 50 playlist entries are
            // used.
            playlistItemsList.setMaxResults(50L);
            if (activity.credential != null && activity.credential.getSelectedAccountName() != null)
                playlistItemsList.setQuotaUser(activity.credential.getSelectedAccountName());
            PlaylistItemListResponse pResponse = null;

            try {
                pResponse = playlistItemsList.execute();
            } catch (GoogleJsonResponseException e) {
                // An API error returns false before the common variable below is written.
                return false;
            }

            // The stored value under "TAG_WorldLiveChannels" is set to null before the new
            // channels are processed.
            VideoDatabase.saveCommonVar("TAG_WorldLiveChannels", null);

            // Collect all video ids into a comma separated string
            List<PlaylistItem> playlistItemList = pResponse.getItems();
            StringBuilder videoIds = new StringBuilder();

            for (PlaylistItem playlistItem : playlistItemList) {
                // The first id is appended bare and every later id with a leading comma; for
                // example, ids a, b and c give "a,b,c".
                videoIds.append(videoIds.toString().isEmpty() ? playlistItem.getSnippet().getResourceId().getVideoId() : "," + playlistItem.getSnippet().getResourceId().getVideoId());
            }

            // No etag is passed, so the videos request is built without one.
            return processVideoChannels(videoIds.toString(), null, activity);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends the matching channels to ViewImage.pendingList and stores the next page token in
     * ViewImage.channelPageToken. It returns false on error or when the search is no longer
     * current.
     */
    public static boolean searchChannels(String query, String pageToken, Dialog dialog, ViewImage activity) {
        YouTube youtube = activity.buildYouTubeService(null, false);

        try {
            // Search list
            YouTube.Search.List search = youtube.search().list("snippet");
            // Set search parameters
            search.setFields("nextPageToken,items(snippet(publishedAt,title,channelId,description,thumbnails(default(url))))");
            search.setQ(query);
            // safeSearch "none" asks the API not to filter the results.
            search.setSafeSearch("none");
            search.setMaxResults(25L);
            search.setType("channel");
            if (activity.credential != null && activity.credential.getSelectedAccountName() != null)
                search.setQuotaUser(activity.credential.getSelectedAccountName());

            // Both null and "" start from the first page, so either can be used to restart a
            // search.
            if (pageToken != null && !pageToken.equals("")) {
                search.setPageToken(pageToken);
            }

            // Channel response - search the channels on YouTube
            SearchListResponse sResponse = null;

            try {
                sResponse = search.execute();
            } catch (GoogleJsonResponseException e) {
                // API errors return false with no dialog, unlike the channel and video loaders.
                return false;
            }

            // searchDialog is compared by identity. If it was replaced or cleared while the
            // request ran, the results are dropped before they touch pendingList or
            // channelPageToken.
            if (searchDialog != dialog) {
                // Search has been cancelled
                return false;
            }

            if (sResponse == null) {
                return false;
            }

            List<SearchResult> searchResultList = sResponse.getItems();
            // Null when there are no more pages, which a caller can use to stop paging.
            ViewImage.channelPageToken = sResponse.getNextPageToken();

            // Results are appended, so pages accumulate in pendingList until another caller clears
            // it.
            for (SearchResult searchResult : searchResultList) {
                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.setTitle(searchResult.getSnippet().getTitle());
                channelInfo.setChannelId(searchResult.getSnippet().getChannelId());
                channelInfo.setDescription(searchResult.getSnippet().getDescription());
                channelInfo.setPublishedAt(searchResult.getSnippet().getPublishedAt().toString());
                // The thumbnail URL is set only when the whole chain is present; otherwise it
                // keeps whatever ChannelInfo starts with.
                if (searchResult.getSnippet().getThumbnails() != null) {
                    if (searchResult.getSnippet().getThumbnails().getDefault() != null) {
                        if (searchResult.getSnippet().getThumbnails().getDefault().getUrl() != null) {
                            channelInfo.setThumbnailUrl(searchResult.getSnippet().getThumbnails().getDefault().getUrl());
                        }
                    }
                }

                ViewImage.pendingList.add(channelInfo);
            }
            // Returns true even when the page has no results.
            return true;
        } catch (IOException ignored) {}

        return false;
    }

    /**
     * For each video id in the comma-separated list, finds the video's channel and runs a live
     * search for that channel. The etag goes to buildYouTubeService.
     */
    public static boolean processVideoChannels(String videoIds, String etag, ViewImage activity) {
        YouTube youtube = activity.buildYouTubeService(etag, false);

        try {
            // Video search list
            YouTube.Videos.List videosList = youtube.videos().list("snippet,id");
            // Set search parameters
            videosList.setFields("items(snippet(channelId))");
            videosList.setId(videoIds);

            VideoListResponse vResponse = null;

            try {
                vResponse = videosList.execute();
            } catch (GoogleJsonResponseException e) {
                // The same dailyLimitExceeded dialog rule as in the other video requests.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && e.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                    activity.showMessageDialog(R.string.icon_confirm_cancel, activity.getResources().getString(R.string.dailyLimitExceeded), "RED");
                }
                return false;
            }

            if (vResponse == null) {
                return false;
            }

            List<Video> videoResponseList = vResponse.getItems();

            // Go through all videos
            int videoIndex = 0;
            // Channels are searched one at a time in response order. The first failure returns
            // false, and the results already saved for earlier channels stay in the database.
            for (Video video : videoResponseList) {
                // Search for live videos and save to db
                if (!loadChannelLiveVideos(video.getSnippet().getChannelId(), null, activity, videoIndex)) {
                    return false;
                }

                // The index counts response items, so a position refers to the order of the
                // response, not to the order of the input id string.
                videoIndex++;
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the checkVideoAvailability string for one video. Any API or network error also gives
     * "true", the same answer as an unrestricted video.
     */
    public static String checkVideoRegion(String videoId, String etag, ViewImage activity) {
        YouTube youtube = activity.buildYouTubeService(etag,false);

        try {
            // Video search list
            YouTube.Videos.List videosList = youtube.videos().list("contentDetails,status");
            // Set search parameters
            videosList.setFields("items(contentDetails(regionRestriction(allowed,blocked)),status(embeddable))");
            videosList.setId(videoId);

            VideoListResponse vResponse = null;

            try {
                vResponse = videosList.execute();
            } catch (GoogleJsonResponseException e) {
                return "true";
            }

            return checkVideoAvailability(vResponse);
        } catch (IOException e) {
            return "true";
        }
    }

    /**
     * publishedAfter is a publishedAt timestamp in the offsetDateTime pattern. Returns an empty
     * list when the search finds nothing, and null when the request is abandoned, fails or leaves
     * no ids after filtering. Found videos are inserted through mode 3.
     */
    public static List<VideoDetails> loadNewVideos(String publishedAfter, ViewImage activity) {
        // Remember the current channel to detect a switch during the request
        String channelTitleAtStart = ViewImage.channelTitle;

        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(null , false);

        // Execute the request
        try {
            // Latest search list
            YouTube.Search.List search = youtube.search().list("snippet");
            // Set search parameters
            search.setFields("items(id,snippet(publishedAt,title))");
            // Search from one second after the given date
            DateTime publishedDate = offsetDateTime(1, publishedAfter);
            // The channel comes from ViewImage.channelId at request time, while the switch check
            // below compares titles.
            search.setChannelId(ViewImage.channelId);
            search.setPublishedAfter(publishedDate);
            search.setMaxResults(25L);
            search.setType("video");
            // Date order returns the newest videos first, at most 25 of them.
            search.setOrder("date");

            // There is no inner catch here, so an API error falls through to the outer IOException
            // catch and the method returns null.
            SearchListResponse sResponse = search.execute();

            // A cleared channel, a cancelled load or a destroyed activity while the request ran
            // makes the results stale, so they are dropped.
            if (ViewImage.channelTitle.equals("") || ViewImage.cancelled || ViewImage.isDestroyed) {
                return null;
            }

            // A different title means the user switched channels during the request; the ids would
            // belong to another channel.
            if (!ViewImage.channelTitle.equals(channelTitleAtStart)) {
                return null;
            }

            List<SearchResult> newVideosList = sResponse.getItems();

            if (newVideosList.size() == 0) {
                // No new videos
                return new ArrayList<>();
            } else {
                // New videos, lets find out which ones
                String newVideoIds = "";

                for (SearchResult searchResult : newVideosList) {
                    // Compares against the newest loaded video; with an empty videoList the "" id
                    // never matches, so nothing is skipped.
                    if ((ViewImage.videoList.size() > 0 ? ViewImage.videoList.get(0).getVideoId() : "").equals(searchResult.getId().getVideoId())) {
                        // Already the newest loaded video
                        continue;
                    }

                    // Skip videos published at the given date
                    if (searchResult.getSnippet().getPublishedAt().toString().equals(publishedAfter)) {
                        continue;
                    }

                    // Builds the id string with the same comma-joining rule as loadLivePlaylist.
                    newVideoIds = newVideoIds + (newVideoIds.isEmpty() ? searchResult.getId().getVideoId() : "," + searchResult.getId().getVideoId());
                }

                if (newVideoIds.isEmpty()) {
                    // No new videos
                    return null;
                }

                // The details are fetched and inserted through mode 3, so each stored item carries
                // the list etag.
                return loadVideoDetails(newVideoIds, 3, null, activity);
            }
        }
        catch (IOException ignored) {}

        return null;
    }

    /**
     * Returns true only when at least one video is published more than a second after
     * publishedDate and the request is still current. Every error or stale case returns false.
     */
    public static boolean hasNewVideos(String publishedDate, ViewImage activity) {
        // Remember the current channel to detect a switch during the request
        String channelTitleAtStart = ViewImage.channelTitle;

        // The previous search etag goes to buildYouTubeService, and the response etag replaces it
        // below.
        YouTube youtube = activity.buildYouTubeService(ViewImage.searchEtag, false);

        try {
            // New videos search list
            YouTube.Search.List checkVideosList = youtube.search()
                    .list("id")
                    .setChannelId(ViewImage.channelId)
                    .setPublishedAfter(offsetDateTime(1, publishedDate))
                    .setMaxResults(1L)
                    .setType("video");

            SearchListResponse sResponse;

            try {
                sResponse = checkVideosList.execute();
            } catch (GoogleJsonResponseException e) {
                return false;
            }

            // The etag is stored before the stale checks, so it is updated even when the answer is
            // discarded.
            ViewImage.searchEtag = sResponse.getEtag();

            if (ViewImage.channelTitle.equals("") || ViewImage.cancelled || ViewImage.isDestroyed) {
                return false;
            }

            if (!ViewImage.channelTitle.equals(channelTitleAtStart)) {
                return false;
            }

            // Any new videos?
            if (!sResponse.getItems().isEmpty()) {
                // The response data is cleared on both paths before returning.
                sResponse.clear();
                return true;
            }

            sResponse.clear();
        }
        catch (IOException ignored) {}

        return false;
    }

    /**
     * Searches for videos published before the last loaded one and loads their details through
     * loadVideoDetails.
     */
    public static List<VideoDetails> loadOlderVideos(String lastVideoPublishedDate, ViewImage activity) {
        // Requires videoList to hold at least one item; the last item is the oldest loaded video,
        // which the results must not repeat.
        String lastVideoId = ViewImage.videoList.get(ViewImage.videoList.size() - 1).getVideoId();

        // Using the buildYouTubeService method
        YouTube youtube = activity.buildYouTubeService(null , false);

        // Execute the request
        try {
            // Latest search list
            YouTube.Search.List search = youtube.search().list("snippet");
            // Set search parameters
            search.setFields("nextPageToken,items(id,snippet(publishedAt,title))");
            // Search up to one second before the given date
            DateTime publishedDate = offsetDateTime(-1, lastVideoPublishedDate);
            search.setChannelId(ViewImage.channelId);
            // The upper bound sits one second before the last loaded video, so that video itself
            // is not returned as a result.
            search.setPublishedBefore(publishedDate);
            search.setMaxResults(25L);
            search.setOrder("date");
            search.setType("video");

            SearchListResponse sResponse = search.execute();

            // A null response returns null before the stored page token is touched.
            if (sResponse == null) {
                return null;
            }

            // The next page token is stored for other code, and it becomes null on the last page.
            ViewImage.videosNextPageToken = sResponse.getNextPageToken();

            List<SearchResult> newVideosList = sResponse.getItems();

            // An empty page returns an empty list, which tells the caller that no older videos
            // were found, as opposed to null for a failure.
            if (newVideosList.size() == 0) {
                return new ArrayList<>();
            }

            String newVideoIds = "";

            // Drops the last loaded video and any video with exactly the boundary timestamp, then
            // joins the remaining ids with commas.
            for (SearchResult searchResult : newVideosList) {
                // Skip the last loaded video
                if (lastVideoId.equals(searchResult.getId().getVideoId())) {
                    continue;
                }

                // Skip videos published at the given date
                if (searchResult.getSnippet().getPublishedAt().toString().equals(lastVideoPublishedDate)) {
                    continue;
                }

                newVideoIds = newVideoIds + (newVideoIds.isEmpty() ? searchResult.getId().getVideoId() : "," + searchResult.getId().getVideoId());
            }

            // Older videos are inserted through mode 2, each tagged with its own etag.
            return loadVideoDetails(newVideoIds, 2, null, activity);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The body is empty, and the class keeps no instance state for it to clear.
     */
    public void reset() {
    }
}
