// Stand-in for the data behind the YouTube Data API v3 (googleapis.com/youtube/v3): the rows of
// youtube-data.json, read into memory at each server start. Writes (comments, subscriptions,
// ratings) change only this copy, so later reads see them and a new start sees the file again.
package youtube.server;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The data file, one list per kind. Defaults of missing keys are the field initialisers below.
 * Times are RFC 3339 in UTC ("2024-06-01T15:00:00Z"). The uploads playlist of a channel "UCx" is
 * "UUx". A comment with videoId is a top-level comment (its id is the thread id), one with
 * parentId is a reply to it.
 */
public class StandInData {
    public static class User {
        @Key public String account;
        @Key public String channelId;
        @Key public boolean canComment = true;
    }

    public static class ChannelRow {
        @Key public String id;
        @Key public String title;
        @Key public String description = "";
        @Key public String publishedAt;
        @Key public String country;
        @Key public String trailer;
        @Key public long subscribers;
        @Key public long views;
        // false leaves out the statistics part
        @Key public boolean stats = true;
    }

    public static class VideoRow {
        @Key public String id;
        @Key public String channelId;
        @Key public String title;
        @Key public String description = "";
        @Key public String publishedAt;
        @Key public String duration = "PT1M";
        @Key public String definition = "hd";
        // d=default, m=medium, h=high, s=standard, x=maxres
        @Key public String thumbs = "dmhsx";
        @Key public long views;
        @Key public long likes;
        @Key public long dislikes;
        @Key public boolean live;
        @Key public boolean embeddable = true;
        @Key public boolean commentsDisabled;
        @Key public List<String> regionAllowed;
        @Key public List<String> regionBlocked;
    }

    public static class PlaylistRow {
        @Key public String id;
        @Key public String channelId;
        @Key public String title;
        @Key public List<String> videoIds = new ArrayList<>();
    }

    public static class CommentRow {
        @Key public String id;
        @Key public String videoId;
        @Key public String parentId;
        @Key public String author;
        @Key public String text;
        @Key public String publishedAt;
    }

    public static class SubscriptionRow {
        @Key public String id;
        @Key public String subscriber;
        @Key public String channelId;
        @Key public String publishedAt;
    }

    public static class RatingRow {
        @Key public String user;
        @Key public String videoId;
        @Key public String rating;
    }

    @Key public List<User> users = new ArrayList<>();
    @Key public List<ChannelRow> channels = new ArrayList<>();
    @Key public List<VideoRow> videos = new ArrayList<>();
    @Key public List<PlaylistRow> playlists = new ArrayList<>();
    @Key public List<CommentRow> comments = new ArrayList<>();
    @Key public List<SubscriptionRow> subscriptions = new ArrayList<>();
    @Key public List<RatingRow> ratings = new ArrayList<>();

    // Suffix of the ids made for inserted rows
    private int nextId = 1;

    public static StandInData load(InputStream in) throws IOException {
        return JacksonFactory.getDefaultInstance().createJsonParser(in, StandardCharsets.UTF_8)
                .parseAndClose(StandInData.class);
    }

    /**
     * Ids are the prefix plus a counter that restarts at 1 with each load, unlike the opaque ids
     * YouTube assigns.
     */
    String newId(String prefix) {
        return prefix + (nextId++);
    }

    static String now() {
        return Instant.ofEpochSecond(Instant.now().getEpochSecond()).toString();
    }

    static long seconds(String time) {
        return Instant.parse(time).getEpochSecond();
    }

    User userByAccount(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    ChannelRow channel(String id) {
        for (ChannelRow c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    VideoRow video(String id) {
        for (VideoRow v : videos) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    CommentRow comment(String id) {
        for (CommentRow c : comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The video a comment or reply belongs to. */
    String videoOf(CommentRow c) {
        if (c.videoId != null) {
            return c.videoId;
        }
        CommentRow parent = comment(c.parentId);
        return parent == null ? null : parent.videoId;
    }

    List<VideoRow> videosOf(String channelId) {
        List<VideoRow> list = new ArrayList<>();
        for (VideoRow v : videos) {
            if (v.channelId.equals(channelId)) {
                list.add(v);
            }
        }
        return list;
    }

    String rating(String user, String videoId) {
        for (RatingRow r : ratings) {
            if (r.user.equals(user) && r.videoId.equals(videoId)) {
                return r.rating;
            }
        }
        return "none";
    }

    void setRating(String user, String videoId, String rating) {
        for (int i = ratings.size() - 1; i >= 0; i--) {
            if (ratings.get(i).user.equals(user) && ratings.get(i).videoId.equals(videoId)) {
                ratings.remove(i);
            }
        }
        if (!rating.equals("none")) {
            RatingRow r = new RatingRow();
            r.user = user;
            r.videoId = videoId;
            r.rating = rating;
            ratings.add(r);
        }
    }

    long countRatings(String videoId, String rating) {
        long n = 0;
        for (RatingRow r : ratings) {
            if (r.videoId.equals(videoId) && r.rating.equals(rating)) {
                n++;
            }
        }
        return n;
    }

    long countComments(String videoId) {
        long n = 0;
        for (CommentRow c : comments) {
            if (videoId.equals(videoOf(c))) {
                n++;
            }
        }
        return n;
    }

    long countSubscribers(String channelId) {
        long n = 0;
        for (SubscriptionRow s : subscriptions) {
            if (s.channelId.equals(channelId)) {
                n++;
            }
        }
        return n;
    }
}
