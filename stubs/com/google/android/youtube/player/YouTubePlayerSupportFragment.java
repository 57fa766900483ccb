// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: its view is a
// YouTubePlayerView. initialize() calls back before returning once the fragment's view exists;
// called earlier, it waits for onActivityCreated (the view is then in its container).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayerView playerView;
    private YouTubePlayer.OnInitializedListener pendingListener;

    public YouTubePlayerSupportFragment() {
    }

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is never checked or sent anywhere, so any key initializes; the real
        // fragment passes it to the YouTube service.
        if (getView() != null) {
            playerView.initialize(this, listener);
        } else {
            pendingListener = listener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new YouTubePlayerView(getActivity());
        return playerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            playerView.initialize(this, listener);
        }
    }

    /** As the real fragment does, releases its player when destroyed. */
    @Override
    public void onDestroy() {
        StandInYouTubePlayer player = getPlayer();
        if (player != null) player.release();
        super.onDestroy();
    }

    /** Test hook: the player handed to onInitializationSuccess, or null before that. */
    public StandInYouTubePlayer getPlayer() {
        return playerView == null ? null : playerView.getPlayer();
    }
}
