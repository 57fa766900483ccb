package com.renmenia.followchannel.api;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
    ChannelInfoPanel dataSource;

    public GetAccountDataTask(ViewImage imageActivity, TextView titleText, ImageView imageView, EditText editView, ChannelInfoPanel channelInfoPanel) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = (ViewImage) imageRef.get();

        titleView = titleText;
        thumbView = imageView;
        inputView = editView;
        dataSource = channelInfoPanel;
        if (inputView != null) {
            // Text entry stays blocked until account data has loaded; performRequest re-enables it
            // only when a thumbnail URL came back.
            inputView.setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    protected void performRequest() throws IOException {
        youTube = image.buildYouTubeService(ViewImage.accountEtag, true);
        action = "GetAcountData";

        YouTube.Channels.List channelRequest = youTube.channels().list("snippet");
        // Only the etag, title and default thumbnail URL are fetched. The etag is kept in
        // ViewImage.accountEtag and handed to buildYouTubeService on the next run.
        channelRequest.setFields("etag,items(snippet(title,thumbnails(default(url))))");
        channelRequest.setMine(true);

        ChannelListResponse response = channelRequest.execute();
        if (response != null) {
            // setMine(true) asks for the signed-in account's channel, and the first item is taken.
            // errorCode becomes 1 only after every field has been read.
            Channel channel = response.getItems().get(0);
            ViewImage.accountEtag = response.getEtag();
            ViewImage.accountTitle = channel.getSnippet().getTitle();
            ViewImage.accountImageUrl = channel.getSnippet().getThumbnails().getDefault().getUrl();
            errorCode = 1;

            // Each view may be null and is then skipped. Nothing in the UI changes, and input
            // stays blocked, while the thumbnail URL is null.
            if (ViewImage.accountImageUrl != null) {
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
        }
    }

}
