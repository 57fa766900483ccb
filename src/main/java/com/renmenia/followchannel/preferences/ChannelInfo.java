/*
 * Holds one channel's title, id, description, thumbnail URL and raw publish date, adding a size
 * query to the thumbnail and formatting the date in short style when they are read.
 */
package com.renmenia.followchannel.preferences;

import com.renmenia.followchannel.cache.ChannelViewHelper;

import java.text.DateFormat;

public class ChannelInfo {
    private String title;
    private String thumbnailUrl;
    private String channelId;
    private String description;
    private String publishedAt;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl(int size) {
        // The size is appended to the stored URL as it stands, e.g. size 88 adds "?sz=88"; an
        // existing query is not removed first, and a null URL gives "null?sz=88".
        return thumbnailUrl + "?sz=" + size;
    }

    public String getFormattedPublishedAt() {
        // Formatted from the raw publishedAt in DateFormat.SHORT style on every call.
        return ChannelViewHelper.formatDate(publishedAt, DateFormat.SHORT);
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

}
