/*
 * Runs one YouTube Data API call off the UI thread and reports the outcome to the ViewImage
 * screen. onPreExecute counts the task in image.runningTasks. doInBackground hands over to
 * runTask, which calls the subclass's performRequest and turns each failure into a dialog, a Play
 * Services prompt or an auth activity. onPostExecute passes the Boolean to finishTask, which
 * reports it with action, errorCode and extra, then refreshes the view or updates the subscription
 * state depending on action. Subclasses set action, and where needed errorCode, subAction and
 * extra, inside performRequest so that finishTask can read them.
 */
package com.renmenia.followchannel.api;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.youtube.YouTube;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

abstract class BaseYouTubeTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Name of the request, which picks the follow-up UI step; runTask and finishTask read it with
     * equals, so it has to be set before either of them reads it.
     */
    public String action = null;
    /**
     * Result detail handed to image.onTaskSuccess; the comment loaders, for example, set it to 1
     * when a page had items and 0 when it had none.
     */
    public int errorCode = 0;
    /**
     * Read only for the SubscriberCheck action, where IsSubscribed or IsNoSubscribed selects the
     * state shown.
     */
    public String subAction = "";
    public String extra = "";
    public ProgressBar progressBar;
    public WeakReference<ViewImage> imageRef;
    public ViewImage image;
    public YouTube youTube;

    BaseYouTubeTask(ViewImage viewImage) {
        imageRef = new WeakReference<>(viewImage);
        image = imageRef.get();
    }

    protected abstract void performRequest() throws IOException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			image.runningTasks++;
		}

    /**
     * Returns true only when performRequest finishes without throwing. A 403 whose first reason is
     * dailyLimitExceeded, commentsDisabled or ineligibleAccount shows its own dialog. Any other
     * 403, any other JSON error and any other IOException fall through to the generic error
     * dialog, which the GetAcountData action suppresses.
     */
    protected final Boolean runTask(Void... params) {
        try {
            performRequest();
            return true;
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            image.showPlayServicesError(availabilityException.getConnectionStatusCode());
            return false;
        } catch (UserRecoverableAuthIOException recoverable) {
            // The exception carries an intent that resolves the auth problem; it is started with
            // request code 1 and the task reports failure.
            image.startActivityForResult(recoverable.getIntent(), 1);
            return false;
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                if (e.getDetails().getErrors().get(0).getReason().equals("dailyLimitExceeded")) {
                    image.showMessageDialog(R.string.icon_confirm_cancel, image.getResources().getString(R.string.dailyLimitExceeded), "RED");
                    return false;

                } else if (e.getDetails().getErrors().get(0).getReason().equals("commentsDisabled")) {
                    image.showMessageDialog(R.string.icon_confirm_cancel, image.getResources().getString(R.string.commentsdisabled), "BLUE");
                    return false;

                } else if (e.getDetails().getErrors().get(0).getReason().equals("ineligibleAccount")) {
                    image.showMessageDialog(R.string.icon_confirm_cancel, e.getDetails().getErrors().get(0).getMessage(), "RED");
                    return false;
                }
            }
        } catch (IOException e) {
            // Reported below with the generic error message
        }
        if (!action.equals("GetAcountData")) image.showMessageDialog(R.string.icon_confirm_cancel, image.getResources().getString(R.string.anerroroccurred), "RED");
        return false;
    }

    /**
     * Example: action VideoLike refreshes the view through refreshAfterUpdate. SubscriberCheck
     * with subAction IsNoSubscribed clears ViewImage.subscriptionId and shows the not-subscribed
     * state. Any other action gets only the success or failure callback.
     */
    protected final void finishTask(final Boolean success) {
        super.onPostExecute(success);
        image.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    image.onTaskSuccess(action, errorCode, extra);
                } else {
                    image.onTaskFailed(action);
                }
                // Actions that change the account's data refresh the view, a subscription check updates its state
                if (!action.equals("SubscriptionRemove") && !action.equals("VideoDisLike")
                        && !action.equals("VideoLike") && !action.equals("SubscriberIsert")
                        && !action.equals("CommentsReplyInsert") && !action.equals("InsertVideoComment")) {
                    if (action.equals("SubscriberCheck")) {
                        if (subAction.equals("IsSubscribed")) {
                            image.showSubscribed();
                        } else if (subAction.equals("IsNoSubscribed")) {
                            ViewImage.subscriptionId = "";
                            image.showNotSubscribed();
                        }
                    }
                } else {
                    image.refreshAfterUpdate(image, image.channelIcon, false);
                }
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... params){
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Boolean result){
        finishTask(result);
    }
}
