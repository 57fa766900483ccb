// Stand-in for the YouTube Android Player API's YouTubePlayerView: an empty ViewGroup with no
// video surface. initialize() hands a new StandInYouTubePlayer to onInitializationSuccess before
// returning.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {

    private StandInYouTubePlayer player;

    /**
     * Any Context is accepted; the real view, used directly, needs an Activity that extends
     * YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        initialize(this, listener);
    }

    /** Reports the new player to the listener as coming from provider. */
    void initialize(YouTubePlayer.Provider provider, YouTubePlayer.OnInitializedListener listener) {
        player = new StandInYouTubePlayer();
        // Always false for wasRestored: no state is saved, unlike the real view, which restores
        // it.
        listener.onInitializationSuccess(provider, player, false);
    }

    /** Test hook: the player last handed out, or null before initialize(). */
    public StandInYouTubePlayer getPlayer() {
        return player;
    }

    /** As the real view does, takes every touch on the video (a tap there shows its controls). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
