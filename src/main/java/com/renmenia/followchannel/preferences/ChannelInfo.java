package com.renmenia.followchannel.preferences;

import com.renmenia.followchannel.cache.ChannelViewHelper;

public class ChannelInfo {
    private String title;
    private String thumbnailUrl;
    private String description;
    private String videoCount;
    private String subscriberCount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Appends the size as a query, so size 88 gives thumbnailUrl + "?sz=88". The stored URL must
     * not already carry a query. A null URL yields "null?sz=88".
     */
    public String getThumbnailUrl(int size) {
        return thumbnailUrl + "?sz=" + size;
    }

    public String getFormattedSubscriberCount() {
        return ChannelViewHelper.formatDate(subscriberCount, 3);
    }

    public void setSubscriberCount(String subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

}
