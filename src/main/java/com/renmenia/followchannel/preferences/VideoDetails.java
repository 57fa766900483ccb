/*
 * Holds one video's metadata as plain strings, plus three display values set from outside: a
 * styled text, a formatted duration and the AnimationDrawable shown for the video. No setter
 * derives or checks anything, so raw and display values such as duration and formattedDuration
 * match only if callers set both.
 */
package com.renmenia.followchannel.preferences;

import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;

public class VideoDetails {
    private String title;
    private String description;
    private String thumbnailUrl;

    /**
     * The thumbnail sizes are kept side by side, and none falls back to another when unset.
     */
    private String thumbnailLowUrl;
    private String thumbnailBigUrl;
    private String thumbnailMaxresUrl;
    /**
     * Counts are kept as strings exactly as given; nothing here parses or totals them.
     */
    private String viewCount;
    private String likeCount;
    private String dislikeCount;

    /**
     * publishedAt and timeAgo are stored independently, so setting the date does not refresh
     * timeAgo.
     */
    private String publishedAt;
    private String commentCount;
    private String duration;
    private String definition;

    /**
     * Kept as given; this class does not compare or use it.
     */
    private String etag;
    private String timeAgo;

    /**
     * Returned by reference, so changes made through getStyledText show up in later reads.
     */
    private SpannableStringBuilder styledText;
    private String formattedDuration;
    private String videoId;

    /**
     * Null until setAnimation is called, and null again whenever it is given null.
     */
    private AnimationDrawable animation = null;

    public String getVideoId() {
        return videoId;
    }

    public void setAnimation(AnimationDrawable animation) {
        // Stores the given drawable itself, not a copy, so one drawable passed to several items is
        // a single shared object.
        this.animation = animation;
    }

    public void setStyledText(SpannableStringBuilder styledText) {
        this.styledText = styledText;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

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

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailLowUrl() {
        return thumbnailLowUrl;
    }

    public void setThumbnailLowUrl(String thumbnailLowUrl) {
        this.thumbnailLowUrl = thumbnailLowUrl;
    }

    public String getThumbnailBigUrl() {
        return thumbnailBigUrl;
    }

    public void setThumbnailBigUrl(String thumbnailBigUrl) {
        this.thumbnailBigUrl = thumbnailBigUrl;
    }

    public String getThumbnailMaxresUrl() {
        return thumbnailMaxresUrl;
    }

    public void setThumbnailMaxresUrl(String thumbnailMaxresUrl) {
        this.thumbnailMaxresUrl = thumbnailMaxresUrl;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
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

    public String getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(String dislikeCount) {
        this.dislikeCount = dislikeCount;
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

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    public SpannableStringBuilder getStyledText() {
        return styledText;
    }

    public void setFormattedDuration(String formattedDuration) {
        this.formattedDuration = formattedDuration;
    }

    public String getFormattedDuration() {
        return formattedDuration;
    }

    public AnimationDrawable getAnimation() {
        return animation;
    }
}
