/*
 * Holds the basic fields of one video entry as strings (title, id, channel id, thumbnail URL and
 * raw publish date), with the date formatted in long style when read.
 */
package com.renmenia.followchannel.preferences;

import com.renmenia.followchannel.cache.ChannelViewHelper;

import java.text.DateFormat;

public class VideoItem {
    private String title;
    private String videoId;
    /**
     * Raw date string; getFormattedPublishedAt passes it to ChannelViewHelper.formatDate with
     * DateFormat.LONG, where ChannelInfo uses SHORT.
     */
    private String publishedAt;
    private String thumbnailUrl;
    /**
     * Stored and returned unchanged.
     */
    private String channelId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Formats the raw publishedAt on every call; nothing is cached.
     */
    public String getFormattedPublishedAt() {
        return ChannelViewHelper.formatDate(publishedAt, DateFormat.LONG);

    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

}
