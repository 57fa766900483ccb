package com.renmenia.followchannel.api;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GetAccountDataTask extends BaseYouTubeTask {
    private TextView titleView;
    private ImageView thumbView;
    private EditText inputView;
    ChannelInfoPanel streamController;

    public GetAccountDataTask(ViewImage imageActivity, TextView titleText, ImageView imageView, EditText editView, ChannelInfoPanel channelInfoPanel) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();

        titleView = titleText;
        thumbView = imageView;
        inputView = editView;
        streamController = channelInfoPanel;
        if (inputView != null) {
            // Text entry stays blocked until account data has loaded; performRequest re-enables it
            // only when a thumbnail URL came back.
            inputView.setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    protected void performRequest() throws IOException {
        // The etag vouches for the stored title and thumbnail, and the title is not kept between
        // runs: without it the etag is not sent, so the data comes again.
        youTube = image.buildYouTubeService(ViewImage.accountTitle == null ? null : ViewImage.accountEtag, true);
        action = "GetAcountData";

        YouTube.Channels.List channelRequest = youTube.channels().list("snippet");
        // Only the etag, title and default thumbnail URL are fetched. The etag is kept in
        // ViewImage.accountEtag and handed to buildYouTubeService on the next run.
        channelRequest.setFields("etag,items(snippet(title,thumbnails(default(url))))");
        channelRequest.setMine(true);

        ChannelListResponse response = null;
        try {
            response = channelRequest.execute();
        } catch (GoogleJsonResponseException e) {
            // A 304 means the stored etag still matches: the stored title and thumbnail are
            // current and are shown below. Any other error fails the task.
            if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_MODIFIED) throw e;
            errorCode = 1;
        }
        // An account without a channel gets no items, and then nothing changes.
        if (response != null && response.getItems() != null && !response.getItems().isEmpty()) {
            // setMine(true) asks for the signed-in account's channel, and the first item is taken.
            // errorCode becomes 1 only after every field has been read.
            Channel channel = response.getItems().get(0);
            ViewImage.accountEtag = response.getEtag();
            ViewImage.accountTitle = channel.getSnippet().getTitle();
            ViewImage.accountImageUrl = channel.getSnippet().getThumbnails().getDefault().getUrl();
            errorCode = 1;
        }

        // The views are set on the UI thread. Each view may be null and is then skipped. Nothing
        // in the UI changes, and input stays blocked, while the thumbnail URL is null.
        if (errorCode == 1 && ViewImage.accountImageUrl != null) {
            image.runOnUiThread(new Runnable() {
                public void run() {
                    if (thumbView != null) {
                        image.loadChannelImage(image, ViewImage.accountImageUrl, thumbView, DrawableCache.getInstance().loadDrawable(image,R.drawable.photo));
                    }
                    if (titleView != null) {
                        titleView.setText(ViewImage.accountTitle);
                    }
                    if (inputView != null) {
                        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
            });
        }
    }

}
