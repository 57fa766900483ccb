package com.renmenia.followchannel.preferences;

import com.renmenia.followchannel.cache.ChannelViewHelper;

/**
 * Plain holder for one video list entry. Every value is kept as the raw string it was set with.
 */
public class VideoItem {
    private String title;
    private String viewCount;
    private String duration;
    private String channelName;
    private String thumbnailUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Formats the raw duration on every call; nothing is cached.
     */
    public String getFormattedDuration() {
        return ChannelViewHelper.formatDate(duration, 1);

    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

}
