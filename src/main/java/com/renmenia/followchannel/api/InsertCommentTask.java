/*
 * Posts a new top-level comment on the video held in ChannelInfoPanel.currentVideoId. The comment
 * uses the text given at construction and is sent on a YouTube service built without an etag. The
 * text is wrapped in a comment snippet, inside a comment, inside a thread snippet, inside a
 * thread, and the returned thread is checked for an author name.
 */
package com.renmenia.followchannel.api;

import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class InsertCommentTask extends BaseYouTubeTask {
    private String commentText;

    public InsertCommentTask(ViewImage imageActivity, String comment) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        commentText = comment;
    }

    @Override
    protected void performRequest() throws IOException {
        youTube = image.buildYouTubeService(null, true);
        // The sent flag is raised before the request runs, so it is already true if the insert
        // throws.
        ViewImage.commentSent=true;
        action = "InsertVideoComment";

        CommentSnippet commentSnippet = new CommentSnippet();
        commentSnippet.setTextOriginal(commentText);
        Comment comment = new Comment();
        comment.setSnippet(commentSnippet);
        CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
        commentThreadSnippet.setTopLevelComment(comment);
        commentThreadSnippet.setVideoId(ChannelInfoPanel.currentVideoId);
        CommentThread commentThread = new CommentThread();
        commentThread.setSnippet(commentThreadSnippet);

        CommentThread response = youTube.commentThreads().insert("snippet", commentThread).execute();

        // An empty author display name on the returned comment sets errorCode to 10. A non-empty
        // one leaves errorCode as this method found it.
        if (response.getSnippet().getTopLevelComment().getSnippet().getAuthorDisplayName().isEmpty()) {
            errorCode = 10;
        }
    }
}
