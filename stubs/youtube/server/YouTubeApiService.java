// Stand-in for the YouTube Data API v3 resources (search, channels, videos, videos/getRating,
// videos/rate, playlistItems, commentThreads, comments, subscriptions): every answer is computed
// from StandInData with the filters, order and paging the real API documents.
package youtube.server;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.Subscription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class YouTubeApiService {
    /** An error answer: status, and the reason the client finds in errors[0]. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        final int status;
        final String reason;
        final String domain;

        ApiError(int status, String reason, String domain, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
            this.domain = domain;
        }
    }

    /** One request: method, path below youtube/v3/, parameters, body, caller. */
    static class Call {
        String method;
        String path;
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        // The caller known from the Bearer token, or null
        StandInData.User user;
        // "http://<Host header>/", the start of every image URL
        String base;

        String param(String name) {
            return params.get(name);
        }
    }

    // Image kinds, names and sizes; the server draws what these URLs ask for.
    static final String[][] IMAGES = {
        {"vi", "default", "120", "90"}, {"vi", "mqdefault", "320", "180"}, {"vi", "hqdefault", "480", "360"},
        {"vi", "sddefault", "640", "480"}, {"vi", "maxresdefault", "1280", "720"},
        {"ch", "default", "88", "88"}, {"ch", "medium", "240", "240"}, {"ch", "high", "800", "800"},
        {"banner", "tvlow", "854", "480"}, {"banner", "tvmedium", "1280", "720"},
        {"banner", "tvhigh", "1920", "1080"}, {"banner", "tv", "2120", "1192"},
        {"banner", "desktop", "1060", "175"},
    };

    private static final Set<String> NOT_IN_ETAG =
            new HashSet<>(Arrays.asList("key", "quotaUser", "prettyPrint", "alt", "userIp"));

    private final StandInData data;
    private final JacksonFactory json = JacksonFactory.getDefaultInstance();

    YouTubeApiService(StandInData data) {
        this.data = data;
    }

    /** The answer to a call, or null for "204 No Content". */
    Map<String, Object> handle(Call c) throws ApiError {
        switch (c.method + " " + c.path) {
            case "GET search":
                // A call with no type gives only videos here and any type other than channel is
                // served as a video search, whereas the real search also returns channels and
                // playlists when type is absent and can filter to playlists.
                return "channel".equals(c.param("type")) ? searchChannels(c) : searchVideos(c);
            case "GET channels":
                return channels(c);
            case "GET videos":
                return videos(c);
            case "GET videos/getRating":
                return getRating(c);
            case "POST videos/rate":
                rate(c);
                return null;
            case "GET playlistItems":
                return playlistItems(c);
            case "GET commentThreads":
                return commentThreads(c);
            case "POST commentThreads":
                return insertCommentThread(c);
            case "GET comments":
                return comments(c);
            case "POST comments":
                return insertComment(c);
            case "GET subscriptions":
                return subscriptions(c);
            case "POST subscriptions":
                return insertSubscription(c);
            case "DELETE subscriptions":
                deleteSubscription(c);
                return null;
            default:
                throw new ApiError(404, "notFound", "global", "Not Found");
        }
    }

    // ---- search

    private Map<String, Object> searchVideos(Call c) throws ApiError {
        Set<String> parts = parts(c);
        String channelId = c.param("channelId");
        String eventType = c.param("eventType");
        Instant after = time(c, "publishedAfter");
        Instant before = time(c, "publishedBefore");
        List<String> terms = terms(c.param("q"));

        // The order parameter is never read. The real search defaults to relevance and can also
        // sort by rating, title or viewCount, while this stub always sorts newest first.
        List<StandInData.VideoRow> found = new ArrayList<>();
        for (StandInData.VideoRow v : data.videos) {
            Instant published = Instant.parse(v.publishedAt);
            // Only eventType=live matches anything here, so completed and upcoming return no
            // results. The real API returns completed and upcoming broadcasts for those values.
            if ((channelId != null && !channelId.equals(v.channelId))
                    || (eventType != null && !(eventType.equals("live") && v.live))
                    || (after != null && published.isBefore(after))
                    || (before != null && published.isAfter(before))
                    || !matches(terms, v.title + " " + v.description)) {
                continue;
            }
            found.add(v);
        }
        // Newest first, for order=date and for the default order alike
        found.sort(Comparator.comparing((StandInData.VideoRow v) -> v.publishedAt).reversed()
                .thenComparing(v -> v.id));

        List<Map<String, Object>> items = new ArrayList<>();
        for (StandInData.VideoRow v : found) {
            Map<String, Object> snippet = map("publishedAt", v.publishedAt, "channelId", v.channelId,
                    "title", v.title, "description", v.description, "thumbnails", videoThumbnails(c, v, "dmh"),
                    "channelTitle", channelTitle(v.channelId), "liveBroadcastContent", v.live ? "live" : "none");
            items.add(item(parts, map("kind", "youtube#searchResult",
                    "id", map("kind", "youtube#video", "videoId", v.id), "snippet", snippet)));
        }
        return page(c, "youtube#searchListResponse", items, 5, 50);
    }

    private Map<String, Object> searchChannels(Call c) throws ApiError {
        Set<String> parts = parts(c);
        final List<String> terms = terms(c.param("q"));
        List<StandInData.ChannelRow> found = new ArrayList<>();
        for (StandInData.ChannelRow ch : data.channels) {
            if (matches(terms, ch.title + " " + ch.description)) {
                found.add(ch);
            }
        }
        // Title hits first, then the channels with more subscribers
        found.sort(Comparator.comparing((StandInData.ChannelRow ch) -> !matches(terms, ch.title))
                .thenComparing(ch -> -subscriberCount(ch)).thenComparing(ch -> ch.id));

        List<Map<String, Object>> items = new ArrayList<>();
        for (StandInData.ChannelRow ch : found) {
            Map<String, Object> snippet = map("publishedAt", ch.publishedAt, "channelId", ch.id, "title", ch.title,
                    "description", ch.description, "thumbnails", channelThumbnails(c, ch.id),
                    "channelTitle", ch.title, "liveBroadcastContent", "none");
            items.add(item(parts, map("kind", "youtube#searchResult",
                    "id", map("kind", "youtube#channel", "channelId", ch.id), "snippet", snippet)));
        }
        return page(c, "youtube#searchListResponse", items, 5, 50);
    }

    // ---- channels, videos, ratings

    private Map<String, Object> channels(Call c) throws ApiError {
        Set<String> parts = parts(c);
        List<String> ids;
        if ("true".equals(c.param("mine"))) {
            ids = Collections.singletonList(caller(c).channelId);
        } else {
            // Without mine=true, id is required here. The real channels.list can instead find a
            // channel by forHandle, forUsername or managedByMe, and those parameters give a 400
            // "required" error here.
            ids = ids(required(c, "id"));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (String id : ids) {
            StandInData.ChannelRow ch = data.channel(id);
            if (ch != null) {
                items.add(item(parts, channel(c, ch)));
            }
        }
        return list(c, "youtube#channelListResponse", items);
    }

    private Map<String, Object> channel(Call c, StandInData.ChannelRow ch) {
        Map<String, Object> snippet = map("title", ch.title, "description", ch.description,
                "publishedAt", ch.publishedAt, "thumbnails", channelThumbnails(c, ch.id), "country", ch.country);
        Map<String, Object> statistics = null;
        if (ch.stats) {
            statistics = map("viewCount", Long.toString(ch.views),
                    "subscriberCount", Long.toString(subscriberCount(ch)), "hiddenSubscriberCount", false,
                    "videoCount", Integer.toString(data.videosOf(ch.id).size()), "commentCount", "0");
        }
        String banner = c.base + "img/banner/" + ch.id + "/";
        Map<String, Object> branding = map(
                "channel", map("title", ch.title, "description", ch.description, "country", ch.country,
                        "unsubscribedTrailer", ch.trailer),
                "image", map("bannerImageUrl", banner + "desktop.png", "bannerTvImageUrl", banner + "tv.png",
                        "bannerTvLowImageUrl", banner + "tvlow.png", "bannerTvMediumImageUrl", banner + "tvmedium.png",
                        "bannerTvHighImageUrl", banner + "tvhigh.png"));
        return map("kind", "youtube#channel", "id", ch.id, "snippet", snippet,
                "contentDetails", map("relatedPlaylists", map("uploads", "UU" + ch.id.substring(2))),
                "statistics", statistics, "brandingSettings", branding);
    }

    private long subscriberCount(StandInData.ChannelRow ch) {
        return ch.subscribers + data.countSubscribers(ch.id);
    }

    private Map<String, Object> videos(Call c) throws ApiError {
        Set<String> parts = parts(c);
        // Here id is required. The real videos.list can instead list by chart, such as
        // mostPopular, or by myRating, and both give a 400 "required" error in this stub.
        List<Map<String, Object>> items = new ArrayList<>();
        // Request order; unknown ids are left out
        for (String id : ids(required(c, "id"))) {
            StandInData.VideoRow v = data.video(id);
            if (v != null) {
                items.add(item(parts, video(c, v)));
            }
        }
        return list(c, "youtube#videoListResponse", items);
    }

    private Map<String, Object> video(Call c, StandInData.VideoRow v) {
        Map<String, Object> snippet = map("publishedAt", v.publishedAt, "channelId", v.channelId, "title", v.title,
                "description", v.description, "thumbnails", videoThumbnails(c, v, v.thumbs),
                "channelTitle", channelTitle(v.channelId), "liveBroadcastContent", v.live ? "live" : "none");
        Map<String, Object> region = map("allowed", v.regionAllowed, "blocked", v.regionBlocked);
        // The caption value is always "false" and dimension is always "2d", whatever the video
        // has. The real API reports each video's own caption and dimension values.
        Map<String, Object> details = map("duration", v.live ? "P0D" : v.duration, "dimension", "2d",
                "definition", v.definition, "caption", "false", "regionRestriction", region.isEmpty() ? null : region);
        // Every video is reported as processed and public. The real API gives each video's own
        // upload and privacy status.
        Map<String, Object> status = map("uploadStatus", "processed", "privacyStatus", "public",
                "embeddable", v.embeddable, "publicStatsViewable", true);
        Map<String, Object> statistics = map("viewCount", Long.toString(v.views),
                "likeCount", Long.toString(v.likes + data.countRatings(v.id, "like")),
                "dislikeCount", Long.toString(v.dislikes + data.countRatings(v.id, "dislike")),
                "favoriteCount", "0", "commentCount", Long.toString(data.countComments(v.id)));
        return map("kind", "youtube#video", "id", v.id, "snippet", snippet, "contentDetails", details,
                "status", status, "statistics", statistics);
    }

    private Map<String, Object> getRating(Call c) throws ApiError {
        StandInData.User user = caller(c);
        List<Map<String, Object>> items = new ArrayList<>();
        for (String id : ids(required(c, "id"))) {
            knownVideo(id);
            items.add(map("videoId", id, "rating", data.rating(user.channelId, id)));
        }
        Map<String, Object> answer = map("kind", "youtube#videoGetRatingResponse");
        answer.put("etag", listEtag(c, items));
        answer.put("items", items);
        return answer;
    }

    private void rate(Call c) throws ApiError {
        StandInData.User user = caller(c);
        StandInData.VideoRow v = knownVideo(required(c, "id"));
        String rating = required(c, "rating");
        if (!Arrays.asList("like", "dislike", "none").contains(rating)) {
            throw new ApiError(400, "invalidRating", "youtube.video", "The request contained an unexpected value for the rating parameter.");
        }
        data.setRating(user.channelId, v.id, rating);
    }

    // ---- playlist items

    private Map<String, Object> playlistItems(Call c) throws ApiError {
        Set<String> parts = parts(c);
        String playlistId = required(c, "playlistId");
        String owner = null;
        List<StandInData.VideoRow> videos = new ArrayList<>();
        for (StandInData.PlaylistRow p : data.playlists) {
            if (p.id.equals(playlistId)) {
                owner = p.channelId;
                for (String id : p.videoIds) {
                    if (data.video(id) != null) {
                        videos.add(data.video(id));
                    }
                }
            }
        }
        if (owner == null && playlistId.startsWith("UU") && data.channel("UC" + playlistId.substring(2)) != null) {
            // The uploads playlist: the channel's videos, newest first
            owner = "UC" + playlistId.substring(2);
            videos = data.videosOf(owner);
            videos.sort(Comparator.comparing((StandInData.VideoRow v) -> v.publishedAt).reversed());
        }
        if (owner == null) {
            throw new ApiError(404, "playlistNotFound", "youtube.playlistItem", "The playlist identified with the request's playlistId parameter cannot be found.");
        }

        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            StandInData.VideoRow v = videos.get(i);
            Map<String, Object> snippet = map("publishedAt", v.publishedAt, "channelId", owner, "title", v.title,
                    "description", v.description, "thumbnails", videoThumbnails(c, v, v.thumbs),
                    "channelTitle", channelTitle(owner), "playlistId", playlistId, "position", i,
                    "resourceId", map("kind", "youtube#video", "videoId", v.id));
            items.add(item(parts, map("kind", "youtube#playlistItem", "id", playlistId + "." + v.id,
                    "snippet", snippet, "contentDetails", map("videoId", v.id, "videoPublishedAt", v.publishedAt),
                    "status", map("privacyStatus", "public"))));
        }
        return page(c, "youtube#playlistItemListResponse", items, 5, 50);
    }

    // ---- comments

    private Map<String, Object> commentThreads(Call c) throws ApiError {
        Set<String> parts = parts(c);
        // videoId is required here, although the real commentThreads.list also accepts
        // allThreadsRelatedToChannelId or id. The real order parameter, which defaults to time and
        // also offers relevance, is never read, and results are always newest first.
        StandInData.VideoRow v = knownVideo(required(c, "videoId"));
        commentsEnabled(v);
        List<Map<String, Object>> items = new ArrayList<>();
        for (StandInData.CommentRow row : newestFirst(v.id, null)) {
            items.add(item(parts, thread(c, row)));
        }
        return page(c, "youtube#commentThreadListResponse", items, 20, 100);
    }

    private Map<String, Object> comments(Call c) throws ApiError {
        Set<String> parts = parts(c);
        // parentId is required here. The real comments.list can instead fetch comments by id.
        StandInData.CommentRow parent = data.comment(required(c, "parentId"));
        if (parent == null || parent.videoId == null) {
            throw new ApiError(404, "commentNotFound", "youtube.comment", "The comment identified by the parentId parameter could not be found.");
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (StandInData.CommentRow row : newestFirst(null, parent.id)) {
            items.add(item(parts, comment(c, row)));
        }
        return page(c, "youtube#commentListResponse", items, 20, 100);
    }

    private Map<String, Object> insertCommentThread(Call c) throws ApiError {
        StandInData.User user = caller(c);
        CommentThread sent = body(c, CommentThread.class);
        String videoId = sent.getSnippet() == null ? null : sent.getSnippet().getVideoId();
        if (videoId == null) {
            throw new ApiError(400, "required", "global", "Required: snippet.videoId");
        }
        StandInData.VideoRow v = knownVideo(videoId);
        commentsEnabled(v);
        mayComment(user);
        Comment top = sent.getSnippet().getTopLevelComment();
        StandInData.CommentRow row = new StandInData.CommentRow();
        row.id = data.newId("UgzStandIn");
        row.videoId = v.id;
        row.author = user.channelId;
        row.text = top == null || top.getSnippet() == null || top.getSnippet().getTextOriginal() == null
                ? "" : top.getSnippet().getTextOriginal();
        row.publishedAt = StandInData.now();
        data.comments.add(row);
        return item(parts(c), thread(c, row));
    }

    private Map<String, Object> insertComment(Call c) throws ApiError {
        StandInData.User user = caller(c);
        Comment sent = body(c, Comment.class);
        String parentId = sent.getSnippet() == null ? null : sent.getSnippet().getParentId();
        StandInData.CommentRow parent = parentId == null ? null : data.comment(parentId);
        if (parent == null || parent.videoId == null) {
            throw new ApiError(404, "parentCommentNotFound", "youtube.comment", "The parent comment could not be found.");
        }
        commentsEnabled(data.video(parent.videoId));
        mayComment(user);
        StandInData.CommentRow row = new StandInData.CommentRow();
        row.id = data.newId(parent.id + ".standin");
        row.parentId = parent.id;
        row.author = user.channelId;
        row.text = sent.getSnippet().getTextOriginal() == null ? "" : sent.getSnippet().getTextOriginal();
        row.publishedAt = StandInData.now();
        data.comments.add(row);
        return item(parts(c), comment(c, row));
    }

    /** Top-level comments of a video, or replies to a comment; the newest first, later rows first on a tie. */
    private List<StandInData.CommentRow> newestFirst(String videoId, String parentId) {
        List<StandInData.CommentRow> rows = new ArrayList<>();
        for (StandInData.CommentRow row : data.comments) {
            if ((videoId != null && videoId.equals(row.videoId)) || (parentId != null && parentId.equals(row.parentId))) {
                rows.add(0, row);
            }
        }
        rows.sort(Comparator.comparing((StandInData.CommentRow row) -> row.publishedAt).reversed());
        return rows;
    }

    private Map<String, Object> thread(Call c, StandInData.CommentRow top) {
        StandInData.VideoRow v = data.video(top.videoId);
        Map<String, Object> snippet = map("channelId", v.channelId, "videoId", v.id,
                "topLevelComment", comment(c, top), "canReply", true,
                "totalReplyCount", newestFirst(null, top.id).size(), "isPublic", true);
        return map("kind", "youtube#commentThread", "id", top.id, "snippet", snippet);
    }

    private Map<String, Object> comment(Call c, StandInData.CommentRow row) {
        StandInData.ChannelRow author = data.channel(row.author);
        String display = "plainText".equals(c.param("textFormat")) ? row.text : html(row.text);
        Map<String, Object> snippet = map("videoId", data.videoOf(row), "textDisplay", display,
                "textOriginal", row.text, "parentId", row.parentId,
                "authorDisplayName", author == null ? row.author : author.title,
                "authorProfileImageUrl", c.base + "img/ch/" + row.author + "/default.png",
                "authorChannelId", map("value", row.author), "canRate", true, "viewerRating", "none",
                "likeCount", 0, "publishedAt", row.publishedAt, "updatedAt", row.publishedAt);
        return map("kind", "youtube#comment", "id", row.id, "snippet", snippet);
    }

    private void commentsEnabled(StandInData.VideoRow v) throws ApiError {
        if (v.commentsDisabled) {
            throw new ApiError(403, "commentsDisabled", "youtube.commentThread", "The video identified by the videoId parameter has disabled comments.");
        }
    }

    private void mayComment(StandInData.User user) throws ApiError {
        if (!user.canComment) {
            throw new ApiError(403, "ineligibleAccount", "youtube.comment", "The YouTube account used to authorize the API request must be merged with the user's Google account.");
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;").replace("\n", "<br>");
    }

    // ---- subscriptions

    private Map<String, Object> subscriptions(Call c) throws ApiError {
        Set<String> parts = parts(c);
        StandInData.User user = caller(c);
        if (!"true".equals(c.param("mine"))) {
            throw new ApiError(400, "invalidParameter", "global", "Only mine=true is available here.");
        }
        String forChannelId = c.param("forChannelId");
        List<String> wanted = forChannelId == null ? null : ids(forChannelId);
        List<StandInData.SubscriptionRow> rows = new ArrayList<>();
        for (StandInData.SubscriptionRow s : data.subscriptions) {
            if (s.subscriber.equals(user.channelId) && (wanted == null || wanted.contains(s.channelId))) {
                rows.add(0, s);
            }
        }
        // The order parameter is never read and results are always newest first. The real
        // subscriptions.list defaults to relevance and also offers alphabetical and unread.
        rows.sort(Comparator.comparing((StandInData.SubscriptionRow s) -> s.publishedAt).reversed());
        List<Map<String, Object>> items = new ArrayList<>();
        for (StandInData.SubscriptionRow s : rows) {
            items.add(item(parts, subscription(c, s)));
        }
        return page(c, "youtube#subscriptionListResponse", items, 5, 50);
    }

    private Map<String, Object> subscription(Call c, StandInData.SubscriptionRow s) {
        StandInData.ChannelRow ch = data.channel(s.channelId);
        Map<String, Object> snippet = map("publishedAt", s.publishedAt, "title", ch.title,
                "description", ch.description, "resourceId", map("kind", "youtube#channel", "channelId", ch.id),
                "channelId", s.subscriber, "thumbnails", channelThumbnails(c, ch.id));
        Map<String, Object> details = map("totalItemCount", data.videosOf(ch.id).size(), "newItemCount", 0,
                "activityType", "all");
        return map("kind", "youtube#subscription", "id", s.id, "snippet", snippet, "contentDetails", details);
    }

    private Map<String, Object> insertSubscription(Call c) throws ApiError {
        StandInData.User user = caller(c);
        Subscription sent = body(c, Subscription.class);
        String channelId = sent.getSnippet() == null || sent.getSnippet().getResourceId() == null
                ? null : sent.getSnippet().getResourceId().getChannelId();
        if (channelId == null || data.channel(channelId) == null) {
            throw new ApiError(404, "publisherNotFound", "youtube.subscription", "The resource specified by the request's resourceId.channelId property cannot be found.");
        }
        if (channelId.equals(user.channelId)) {
            throw new ApiError(400, "subscriptionForbidden", "youtube.subscription", "You cannot subscribe to your own channel.");
        }
        for (StandInData.SubscriptionRow s : data.subscriptions) {
            if (s.subscriber.equals(user.channelId) && s.channelId.equals(channelId)) {
                throw new ApiError(400, "subscriptionDuplicate", "youtube.subscription", "The subscription that you are trying to create already exists.");
            }
        }
        StandInData.SubscriptionRow row = new StandInData.SubscriptionRow();
        row.id = data.newId("subStandIn");
        row.subscriber = user.channelId;
        row.channelId = channelId;
        row.publishedAt = StandInData.now();
        data.subscriptions.add(row);
        return item(parts(c), subscription(c, row));
    }

    private void deleteSubscription(Call c) throws ApiError {
        StandInData.User user = caller(c);
        // When id is missing, this still ends in the 404 subscriptionNotFound below. The real API
        // answers a missing required parameter with a 400 error.
        String id = c.param("id");
        for (StandInData.SubscriptionRow s : data.subscriptions) {
            if (s.id.equals(id) && s.subscriber.equals(user.channelId)) {
                data.subscriptions.remove(s);
                return;
            }
        }
        throw new ApiError(404, "subscriptionNotFound", "youtube.subscription", "The subscription that you are trying to delete cannot be found.");
    }

    // ---- thumbnails

    private Map<String, Object> videoThumbnails(Call c, StandInData.VideoRow v, String kinds) {
        String[][] all = {{"d", "default", "default"}, {"m", "medium", "mqdefault"}, {"h", "high", "hqdefault"},
            {"s", "standard", "sddefault"}, {"x", "maxres", "maxresdefault"}};
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        for (String[] t : all) {
            if (kinds.contains(t[0]) && v.thumbs.contains(t[0])) {
                thumbnails.put(t[1], image(c, "vi", v.id, t[2]));
            }
        }
        return thumbnails;
    }

    private Map<String, Object> channelThumbnails(Call c, String channelId) {
        return map("default", image(c, "ch", channelId, "default"), "medium", image(c, "ch", channelId, "medium"),
                "high", image(c, "ch", channelId, "high"));
    }

    private Map<String, Object> image(Call c, String kind, String id, String name) {
        int[] size = imageSize(kind, name);
        return map("url", c.base + "img/" + kind + "/" + id + "/" + name + ".png", "width", size[0], "height", size[1]);
    }

    static int[] imageSize(String kind, String name) {
        for (String[] image : IMAGES) {
            if (image[0].equals(kind) && image[1].equals(name)) {
                return new int[] {Integer.parseInt(image[2]), Integer.parseInt(image[3])};
            }
        }
        return null;
    }

    // ---- helpers

    private String channelTitle(String channelId) {
        StandInData.ChannelRow ch = data.channel(channelId);
        return ch == null ? "" : ch.title;
    }

    private StandInData.VideoRow knownVideo(String id) throws ApiError {
        StandInData.VideoRow v = data.video(id);
        if (v == null) {
            throw new ApiError(404, "videoNotFound", "youtube.video", "The video identified by the id parameter could not be found.");
        }
        return v;
    }

    private static StandInData.User caller(Call c) throws ApiError {
        if (c.user == null) {
            throw new ApiError(401, "required", "global", "Login Required");
        }
        return c.user;
    }

    private static String required(Call c, String name) throws ApiError {
        String value = c.param(name);
        if (value == null) {
            throw new ApiError(400, "required", "global", "Required parameter: " + name);
        }
        return value;
    }

    private static List<String> ids(String commaList) {
        List<String> ids = new ArrayList<>();
        for (String id : commaList.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Set<String> parts(Call c) throws ApiError {
        return new HashSet<>(ids(required(c, "part")));
    }

    private static Instant time(Call c, String name) throws ApiError {
        String value = c.param(name);
        if (value == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "invalidParameter", "global", "Invalid value for " + name + ": " + value);
        }
    }

    private static List<String> terms(String q) {
        List<String> terms = new ArrayList<>();
        if (q != null) {
            for (String t : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!t.isEmpty()) {
                    terms.add(t);
                }
            }
        }
        return terms;
    }

    private static boolean matches(List<String> terms, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String t : terms) {
            if (!lower.contains(t)) {
                return false;
            }
        }
        return true;
    }

    private <T> T body(Call c, Class<T> type) throws ApiError {
        try {
            return json.fromString(new String(c.body, StandardCharsets.UTF_8), type);
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiError(400, "parseError", "global", "Parse Error");
        }
    }

    /** A resource with its etag (a hash of the whole resource), cut down to kind, etag, id and the parts asked for. */
    private Map<String, Object> item(Set<String> parts, Map<String, Object> resource) {
        String etag = hash(json(resource));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", resource.get("kind"));
        out.put("etag", etag);
        for (Map.Entry<String, Object> e : resource.entrySet()) {
            if (e.getKey().equals("id") || parts.contains(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** A list answer without paging. */
    private Map<String, Object> list(Call c, String kind, List<Map<String, Object>> items) {
        Map<String, Object> answer = map("kind", kind, "etag", listEtag(c, items));
        answer.put("pageInfo", map("totalResults", items.size(), "resultsPerPage", items.size()));
        answer.put("items", items);
        return answer;
    }

    /** One page of a list answer; page tokens are "pg" + the offset of the page. */
    private Map<String, Object> page(Call c, String kind, List<Map<String, Object>> all, int defaultSize, int maxSize)
            throws ApiError {
        int size = defaultSize;
        if (c.param("maxResults") != null) {
            try {
                size = Math.max(0, Math.min(maxSize, Integer.parseInt(c.param("maxResults"))));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "invalidParameter", "global", "Invalid value for maxResults");
            }
        }
        int offset = 0;
        String token = c.param("pageToken");
        if (token != null && !token.isEmpty()) {
            try {
                offset = token.startsWith("pg") ? Integer.parseInt(token.substring(2)) : -1;
            } catch (NumberFormatException e) {
                offset = -1;
            }
            if (offset < 0 || offset > all.size()) {
                throw new ApiError(400, "invalidPageToken", "youtube.parameter", "The request specifies an invalid page token.");
            }
        }
        int end = Math.min(all.size(), offset + size);
        // prevPageToken is never set here, although real list answers carry one on every page
        // after the first. The tokens here are readable offsets such as "pg5", while real page
        // tokens are opaque.
        Map<String, Object> answer = map("kind", kind, "etag", listEtag(c, all));
        if (end < all.size()) {
            answer.put("nextPageToken", "pg" + end);
        }
        answer.put("pageInfo", map("totalResults", all.size(), "resultsPerPage", size));
        answer.put("items", new ArrayList<>(all.subList(offset, end)));
        return answer;
    }

    /** Changes with the question (path, parameters, caller) and with anything in its whole result. */
    private String listEtag(Call c, List<Map<String, Object>> all) {
        Map<String, String> params = new TreeMap<>(c.params);
        params.keySet().removeAll(NOT_IN_ETAG);
        return hash(c.path + params + (c.user == null ? "" : c.user.channelId) + json(all));
    }

    private String json(Object value) {
        try {
            return json.toString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ordered JSON object from name, value pairs; null values are left out. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }
}
