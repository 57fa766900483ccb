/*
 * Posts replyText as a reply to the comment parentId under the action CommentsReplyInsert, keeping
 * parentId in extra so that onTaskSuccess receives it. ViewImage.replyInserting is raised before
 * the request, and errorCode becomes 10 when the returned comment has an empty author display
 * name.
 */
package com.renmenia.followchannel.api;

import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ReplyInsertTask extends BaseYouTubeTask {

	private String replyText;

	public ReplyInsertTask(ViewImage viewImage, String replyText, String parentId) {
		super(viewImage);
		imageRef = new WeakReference<>(viewImage);
		image = imageRef.get();

		extra = parentId;
		this.replyText = replyText;
	}

	@Override		
	protected void performRequest() throws IOException {

		youTube = image.buildYouTubeService(null, true);

		ViewImage.replyInserting=true;
		action = "CommentsReplyInsert";

		CommentSnippet snippet = new CommentSnippet();
		snippet.setTextOriginal(replyText);
		snippet.setParentId(extra);

		Comment comment = new Comment();
		comment.setSnippet(snippet);
		Comment response = youTube.comments().insert("snippet", comment).execute();
		if (response.getSnippet().getAuthorDisplayName().isEmpty()){
			errorCode = 10;
		}
	}

}
