package com.renmenia.followchannel.preferences;

import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;

/**
 * Mutable holder for one video. Counts and dates are stored as raw, unparsed strings, and getters
 * return exactly what was set, null included.
 */
public class VideoDetails {
    private String videoId;
    private String description;
    private String channelId;

    private String publishedDate;
    private String viewCount;
    private String likeCount;
    private String dislikeCount;
    private String favoriteCount;
    private String commentCount;

    private String title;
    private String duration;
    private String thumbnailUrl;
    private String channelTitle;

    private String tags;
    private String category;

    /**
     * Kept by reference, so later edits to the same builder show through getStyledText.
     */
    private SpannableStringBuilder styledText;
    private String extraInfo;
    /**
     * Status is stored and returned but never read inside this class.
     */
    private String status;

    /**
     * The frame animation currently shown for this row, attached and detached by FrameAnimator;
     * null means none. FrameAnimator calls stop() on it directly for the selected row, so that row
     * is expected to hold one.
     */
    private AnimationDrawable animation = null;

    public String getStatus() {
        return status;
    }

    public void setAnimation(AnimationDrawable animation) {
        this.animation = animation;
    }

    public void setStyledText(SpannableStringBuilder styledText) {
        this.styledText = styledText;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(String dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public String getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public SpannableStringBuilder getStyledText() {
        return styledText;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public AnimationDrawable getAnimation() {
        return animation;
    }
}
