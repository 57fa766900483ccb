/*
 * Loads one page of up to 25 top-level comment threads for ChannelInfoPanel.currentVideoId.
 * performRequest shows the progress bar and requests the page from the shared
 * ViewImage.commentPageToken. It turns each thread into a CommentItem in the task's own items
 * list, then sets the status label and the next token through showPageResult. onPostExecute
 * appends items to the static ViewImage.commentList on the UI thread before the base class reports
 * the result, so the shared list is changed only there.
 */
package com.renmenia.followchannel.api;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.preferences.CommentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommentsLoadTask extends BaseYouTubeTask {

	private TextView statusView;
	private View moreView;
	/**
	 * Filled on the background thread and handed over only in onPostExecute.
	 */
	private final List<CommentItem> items = new ArrayList<>();

	public CommentsLoadTask(ViewImage viewImage, TextView statusView, View moreView, ProgressBar progressBar) {
		super(viewImage);
		this.statusView = statusView;
		this.moreView = moreView;
		this.progressBar=progressBar;
	}
	
	/**
	 * Stores the token for the next call; clickable enables or disables moreView.
	 */
	private void showPageResult(final String label,  final boolean clickable, String pageToken) {
		ViewImage.commentPageToken=pageToken;
		image.runOnUiThread(new Runnable() {
			public void run() {
				statusView.setText(label);
				statusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				moreView.setEnabled(clickable);
			}
		});
	}
	
	private void showLoading(){
		image.runOnUiThread(new Runnable() {
			public void run() {
				statusView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		});	
	}

	@Override
	protected void performRequest() throws IOException {

		showLoading();

		action = "CommentsGet";
		youTube = image.buildYouTubeService(null, false);
		// setFields limits the response to the next-page token and to the fields copied into each
		// CommentItem, the reply count included.
		CommentThreadListResponse videoCommentsListResponse = youTube.commentThreads()
				.list("snippet")
				.setFields("nextPageToken,items(snippet(topLevelComment(id,snippet(publishedAt,authorDisplayName,textDisplay,authorProfileImageUrl)),totalReplyCount))")
				.setVideoId(ChannelInfoPanel.currentVideoId)
				.setPageToken(!ViewImage.commentPageToken.equals("") ? ViewImage.commentPageToken : null)
				.setMaxResults(25L)
				.setQuotaUser(image.credential.getSelectedAccountName())
				.setTextFormat("plainText")
				.execute();

		List<CommentThread> videoComments = videoCommentsListResponse.getItems();

		// A cancelled task stops here, so items stays empty and the labels keep the loading state.
		if (isCancelled()) {
			return;
		}

		// errorCode goes to onTaskSuccess: 1 when the page had threads, 0 when it had none.
		errorCode = 0;
		if(!videoComments.isEmpty()) {
			errorCode = 1;
			for (CommentThread videoComment : videoComments) {
				Comment topLevelComment = videoComment.getSnippet().getTopLevelComment();
				CommentItem item = new CommentItem();
				item.setCommentId(topLevelComment.getId());
				item.setReplyCount(videoComment.getSnippet().getTotalReplyCount());
				item.setAuthorName(topLevelComment.getSnippet().getAuthorDisplayName());
				item.setPublishedTime(topLevelComment.getSnippet().getPublishedAt().toString());
				item.setText(topLevelComment.getSnippet().getTextDisplay());
				item.setAuthorImageUrl(topLevelComment.getSnippet().getAuthorProfileImageUrl());
				item.setReplyCount(videoComment.getSnippet().getTotalReplyCount());
				items.add(item);
			}
		}

		String msg = "";
		String pageToken = "";

		// The choice mirrors the reply loader. No threads leaves the label empty and clears the
		// token. No next token gives nomoreresults and stores No More, whether or not an earlier
		// page was loaded. A next token gives showmore and is stored for the following call.
		if (videoComments.isEmpty()) {
			msg = "";
			pageToken = "";
		} else if (videoCommentsListResponse.getNextPageToken() == null && !ViewImage.commentPageToken.equals("")) {
			msg = image.getResources().getString(R.string.nomoreresults);
			pageToken = "No More";
		} else if (videoCommentsListResponse.getNextPageToken() != null) {
			msg = image.getResources().getString(R.string.showmore);
			pageToken = videoCommentsListResponse.getNextPageToken();
		} else {
			msg = image.getResources().getString(R.string.nomoreresults);
			pageToken = "No More";
		}
		showPageResult(msg, !videoComments.isEmpty() && videoCommentsListResponse.getNextPageToken()  != null, pageToken);
	}

	/** The page joins the list the adapter reads on the UI thread, with the adapter's refresh. */
	@Override
	protected void onPostExecute(Boolean result) {
		ViewImage.commentList.addAll(items);
		super.onPostExecute(result);
	}
}
