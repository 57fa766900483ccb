/*
 * Unsubscribes the signed-in account from the channel in ViewImage.channelId. It first lists the
 * account's subscription to that channel, sending the stored subscription etag. It then deletes
 * the subscription id it finds and clears ViewImage.subscriptionId. errorCode ends as 1 after a
 * delete and as 0 when no subscription is listed.
 */
package com.renmenia.followchannel.api;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SubscriptionRemoveTask extends BaseYouTubeTask {

    public SubscriptionRemoveTask(ViewImage imageActivity) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
    }

    @Override
    protected void performRequest() throws IOException {
        action = "SubscriptionRemove";
            youTube = image.buildYouTubeService(ViewImage.subscriptionEtag, true);
            // This variable starts as the channel id and is used only as the forChannelId filter.
            // It is replaced by a real subscription id before any delete.
            String subscriptionIdToRemove = ViewImage.channelId;
            YouTube.Subscriptions.List subRequest = youTube.subscriptions().list("id");

            subRequest.setFields("etag,items(id)");
            subRequest.setMine(true);
            subRequest.setForChannelId(subscriptionIdToRemove);

            SubscriptionListResponse response = null;
            try {
                response = subRequest.execute();
            } catch (GoogleJsonResponseException e) {
                // On 304 the lookup is skipped and the stored subscriptionId is deleted instead.
                // Any other error fails the removal.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_MODIFIED) {
                    subscriptionIdToRemove = ViewImage.subscriptionId;
                    youTube.subscriptions().delete(subscriptionIdToRemove).execute();
                    ViewImage.subscriptionId = "";
                    errorCode = 1;
                    return;
                }
                throw e;
            }

            // Only the first listed item is deleted. If the first item has a null id, the delete
            // is skipped and the method returns without setting errorCode here.
            if (response !=null && !response.getItems().isEmpty()) {
                Subscription subscription = response.getItems().get(0);
                if (subscription.getId() != null) {
                    subscriptionIdToRemove = subscription.getId();
                    youTube.subscriptions().delete(subscriptionIdToRemove).execute();
                    ViewImage.subscriptionId = "";
                    errorCode = 1;
                    return;
                }
            } else
            { errorCode = 0;
              return;
            }
    }
}
