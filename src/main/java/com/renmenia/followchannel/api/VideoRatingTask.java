/*
 * Toggles the signed-in user's like or dislike on ChannelInfoPanel.currentVideoId. It reads the
 * current rating first, then rates the video and reports the transition in errorCode. The codes
 * are: 0 when no rating came back and nothing changed; 1 when the user's own like or dislike was
 * removed by rating none; 2 when the rating was set from neither; 3 when it was switched from the
 * opposite one.
 */
package com.renmenia.followchannel.api;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.ViewImage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoRatingTask extends BaseYouTubeTask {

    /**
     * VideoLike or VideoDisLike selects a branch. Any other value fetches the rating and then
     * returns without rating the video or setting errorCode.
     */
    private String requestedAction;

    public VideoRatingTask(ViewImage imageActivity, String actionParam) {
        super(imageActivity);
        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        requestedAction = actionParam;
    }

    @Override
    protected void performRequest() throws IOException {
            action = requestedAction;
            youTube = image.buildYouTubeService(null, true);
            String videoId = ChannelInfoPanel.currentVideoId;

            YouTube.Videos.GetRating getRatingRequest = youTube.videos().getRating(videoId);
            VideoGetRatingResponse ratingResponse = getRatingRequest.execute();

            if (requestedAction.equals("VideoLike")) {
                action = "VideoLike";
                // Only the first item is read, since the request names a single video id. An empty
                // item list makes get(0) throw.
                String oldRating = ratingResponse.getItems().get(0).getRating();
                //Nothing if initially fail
                if (oldRating == null) {
                    errorCode = 0;
                    return;
                }
                else {
                    if (oldRating.equals("like")) {
                        youTube.videos().rate(videoId, "none").execute();
                        errorCode = 1;
                        return;
                    } else {
                        // Example: an old rating of dislike rates like and gives 3. Any other
                        // value except like, such as none, rates like and gives 2.
                        youTube.videos().rate(videoId, "like").execute();
                    if (oldRating.equals("dislike")) {
                        errorCode = 3;
                        return;
                    } else {
                        errorCode = 2;
                        return;
                    }
                }
            }
            }

            if (requestedAction.equals("VideoDisLike")) {
                action = "VideoDisLike";
                // Mirrors VideoLike, and a null rating likewise changes nothing. The rating is not
                // fetched again, so the "like" test below still sees the rating from before this
                // change.
                if (ratingResponse.getItems().get(0).getRating() == null) {
                    errorCode = 0;
                    return;
                }
                if (!ratingResponse.getItems().get(0).getRating().equals("dislike")) {
                    youTube.videos().rate(videoId, "dislike").execute();
                    if (ratingResponse.getItems().get(0).getRating().equals("like")) {

                        errorCode = 3;
                        return;
                    } else {
                        errorCode = 2;
                        return;
                    }
                } else {
                    youTube.videos().rate(videoId, "none").execute();
                    errorCode = 1;
                    return ;
                }
            }
    }
}
