/*
 * Holds one comment's id, text, author, reply count and publish time, and builds the styled line
 * shown under it: the relative publish time in bold grey, followed by a reply label in bold blue
 * when there are replies. The time and the author image URL are built on demand from the raw
 * stored strings.
 */
package com.renmenia.followchannel.preferences;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.StyledTypefaceSpan;
import com.renmenia.followchannel.cache.ChannelViewHelper;

public class CommentItem {
    private String commentId;
    private Long replyCount;
    private String replyLabel;
    private String text;

    private String authorImageUrl;
    private String authorName;
    private String publishedTime;

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Long replyCount) {
        this.replyCount = replyCount;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public SpannableStringBuilder buildSpannedText(Context context) {
        // replyCount must be set first, because it is unboxed here; zero gives an empty label,
        // otherwise the replies string is filled with the count.
        replyLabel = replyCount.longValue() == 0L ? "" : context.getString(R.string.replies, String.valueOf(replyCount));

        String timeText = getFormattedTime(context);
        int timeLength = timeText.length();

        String fullText = timeText + replyLabel;

        int replyColor = Color.parseColor("#4da6ff");
        int highlightColor = Color.parseColor("#a8a8a8");

        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);

        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(context, "fonts/robotobold.ttf"), 0, highlightColor), 0, timeLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // With no replies the text is only the time, so the second span is skipped.
        if (replyLabel.equals("")) {
            return builder;

        }

        // This span starts one character past the time, so the label's first character keeps
        // default styling; with an 11-character time and 21 characters in all it covers 12 to 21.
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(context, "fonts/robotobold.ttf"), 0, replyColor), timeLength + 1, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return builder;

    }

    public String getAuthorImageUrl(int size) {
        // Everything from the first '?' on is dropped before the size is added, e.g. "a.jpg?sz=50"
        // with size 96 becomes "a.jpg?sz=96"; a URL with no '?' keeps its whole text.
        String[] parts = authorImageUrl.split("\\?");
        return parts[0] + "?sz=" + size;
    }

    public void setAuthorImageUrl(String authorImageUrl) {
        this.authorImageUrl = authorImageUrl;
    }

    public String getFormattedTime(Context context) {
        // Computed from publishedTime on each call; nothing is cached.
        return ChannelViewHelper.getTimeAgo(context, publishedTime);
    }

    public void setPublishedTime(String publishedTime) {
        this.publishedTime = publishedTime;
    }

}
