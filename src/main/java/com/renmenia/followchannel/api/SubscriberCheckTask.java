package com.renmenia.followchannel.api;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;

public class SubscriberCheckTask extends BaseYouTubeTask {

    private volatile boolean checking = false;

    public SubscriberCheckTask(ViewImage imageActivity, String actionParam) {
        super(imageActivity);
        action = actionParam;

        // actionParam is overwritten, so action is always "SubscriberCheck".
        action = "SubscriberCheck";
    }

    @Override
    protected void performRequest() throws IOException {
        // The check runs only when signed in with a non-empty account name. Otherwise the state is
        // just marked as checked.
        if ( (!ViewImage.accountName.equals("")) )  {
            YouTube.Subscriptions.List subRequest = image.buildYouTubeService(ViewImage.subscriptionEtag, true).subscriptions().list("id");
            subRequest.setFields("etag,items(id)");
            subRequest.setMine(true);
            subRequest.setForChannelId(ViewImage.channelId);


                SubscriptionListResponse response = null;
                try {
                    response = subRequest.execute();

                } catch (GoogleJsonResponseException e) {
                    // A 304 means the stored subscription etag still matches. The answer then
                    // comes from whether a subscription id is already stored. Any other error
                    // fails the check and leaves the stored state as it is.
                    if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_MODIFIED) {
                        subAction = (ViewImage.subscriptionId != null && !ViewImage.subscriptionId.equals(""))?"IsSubscribed":"IsNoSubscribed";
                        ViewImage.subscriptionChecked = true;
                        return;
                    }
                    throw e;
                }

                // A non-empty list means subscribed, so the etag and the first id are stored. An
                // empty response clears both the id and the etag.
                if (response !=null && !response.getItems().isEmpty()) {
                    ViewImage.subscriptionEtag = response.getEtag();
                    Subscription subscription = response.getItems().get(0);
                    if (subscription.getId() != null) {
                        ViewImage.subscriptionId = subscription.getId();
                        subAction = "IsSubscribed";
                    }
                } else {
                    ViewImage.subscriptionId = ""; ViewImage.subscriptionEtag = "";
                    subAction = "IsNoSubscribed";
                }

        }
        // Reached on every path that does not throw or return early, including when the user is
        // not signed in.
        ViewImage.subscriptionChecked = true;
    }

}
