/*
 * Subscribes the signed-in account to the channel in ViewImage.channelId and stores the new
 * subscription's id in ViewImage.subscriptionId, which SubscriptionRemoveTask deletes on its 304
 * path.
 */
package com.renmenia.followchannel.api;

import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SubscriberInsertTask extends BaseYouTubeTask {

    public SubscriberInsertTask(ViewImage imageActivity) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
    }

    @Override
    protected void performRequest() throws IOException {
        action = "SubscriberIsert";
            youTube = image.buildYouTubeService(null, true);

            ResourceId resourceId = new ResourceId();
            resourceId.setChannelId(ViewImage.channelId);
            resourceId.setKind("youtube#channel");
            SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
            subscriptionSnippet.setResourceId(resourceId);
            Subscription subscription = new Subscription();
            subscription.setSnippet(subscriptionSnippet);

            // A failing execute throws before the assignment, so the stored subscriptionId is left
            // unchanged.
            ViewImage.subscriptionId = youTube.subscriptions().insert("snippet,contentDetails", subscription).execute().getId();
    }
}
