/*
 * Fetches one page of up to 25 replies under parentId and queues them for the reply view.
 * performRequest continues from the shared ViewImage.replyPageToken and appends each reply to the
 * static ViewImage.replyListBuffer. showResult then stores the next token and sets the status
 * label and the more view on the UI thread. onPostExecute, which runs on the UI thread, copies the
 * whole buffer into ViewImage.replyList in reverse order before the base class reports the result.
 */
package com.renmenia.followchannel.api;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.preferences.CommentItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentRepliesLoadTask extends BaseYouTubeTask {

	private TextView replyStatusView;
	private View moreView;
	private String parentId;
	private Button showMoreButton;
	Dialog dialog;

	public CommentRepliesLoadTask(ViewImage viewImage, TextView replyStatusView, View moreView, ProgressBar progressBar, String parentId, Dialog dialog, Button showMoreButton) {
		super(viewImage);
		imageRef = new WeakReference<>(viewImage);
		image = imageRef.get();
		this.replyStatusView = replyStatusView;
		this.moreView = moreView;
		this.parentId = parentId;
		this.dialog = dialog;
		this.progressBar=progressBar;
		this.showMoreButton=showMoreButton;
	}
	
	private void showLoading(){
		image.runOnUiThread(new Runnable() {
			public void run() {
				replyStatusView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		});	
	}

	@Override
	protected void performRequest() throws IOException {

		action = "CommentsRepliesGet";

		showLoading();

		youTube = image.buildYouTubeService(null, false);

		// An empty stored token means the first page, so null is sent instead of the empty string.
		CommentListResponse repliesResponse = youTube.comments()
				.list("id,snippet")
				.setPageToken(!ViewImage.replyPageToken.equals("") ? ViewImage.replyPageToken : null)
				.setParentId(parentId)
				.setQuotaUser(image.credential.getSelectedAccountName())
				.setMaxResults(25L)
				.setTextFormat("plainText")
				.execute();

		List<Comment> replies = repliesResponse.getItems();

		// If the task was cancelled during the request, no reply is buffered and the status views
		// keep the loading state.
		if (isCancelled()) {
			return;
		}

		// errorCode 1 tells onTaskSuccess that the page had replies, 0 that it was empty.
		errorCode = 0;
		if (!replies.isEmpty()) {
			errorCode = 1;
			for (Comment reply : replies) {
				CommentSnippet snippet = reply.getSnippet();
				CommentItem item = new CommentItem();
				item.setAuthorName(snippet.getAuthorDisplayName());
				item.setPublishedTime(snippet.getPublishedAt().toString());
				item.setText(snippet.getTextDisplay());
				item.setAuthorImageUrl(snippet.getAuthorProfileImageUrl());
				ViewImage.replyListBuffer.add(item);
			}
		}

		String msg = "";
		String pageToken = "";

		// Example: a first page that returns a next token T shows showmore, stores T and enables
		// the more view. The following page, with no next token, finds T stored and shows
		// nomoreresults with No More stored. An empty page shows three dots and clears the token.
		if (replies.isEmpty()) {
			msg = "...";
			pageToken = "";
		} else if (repliesResponse.getNextPageToken() == null && !ViewImage.replyPageToken.equals("")) {
			msg = image.getResources().getString(R.string.nomoreresults);
			pageToken = "No More";	
		} else if (repliesResponse.getNextPageToken() != null) {
			msg = image.getResources().getString(R.string.showmore);
			pageToken = repliesResponse.getNextPageToken();
		} else {
			msg = image.getResources().getString(R.string.nomoreresults);
			pageToken = "No More";
		}
		// The more view is clickable only when this page had replies and another page follows.
		showResult(msg, !replies.isEmpty() && repliesResponse.getNextPageToken() != null, pageToken);

	}

	public void showResult(final String label, final boolean clickable, String pageToken) {
		ViewImage.replyPageToken=pageToken;
		image.runOnUiThread(new Runnable() {
			public void run() {
				replyStatusView.setText(label);
				replyStatusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				moreView.setEnabled(clickable);

				// The show-more button appears once the buffer holds more than one reply, counting
				// replies from earlier pages too.
				if (ViewImage.replyListBuffer.size() > 1) showMoreButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/** ViewImage.replyList, which the adapter reads, is replaced on the UI thread with the adapter's refresh. */
	@Override
	protected void onPostExecute(Boolean result) {
		ViewImage.replyList = new ArrayList<>(ViewImage.replyListBuffer);
		Collections.reverse(ViewImage.replyList);
		super.onPostExecute(result);
	}
}
