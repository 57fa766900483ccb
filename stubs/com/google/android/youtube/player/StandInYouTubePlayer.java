// Stand-in for the player object the YouTube Android Player API hands to onInitializationSuccess.
// There is no media: the player keeps the video it is given, a position that advances with
// SystemClock.uptimeMillis() while playing, and fires the registered listeners synchronously, on
// the caller's thread, in the order the real player does. Tests end or fail the current video
// with endVideo() and fail(reason), and stall it with buffer(true).
package com.google.android.youtube.player;

import android.os.SystemClock;

public class StandInYouTubePlayer implements YouTubePlayer {

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private OnFullscreenListener fullscreenListener;
    private PlayerStyle style = PlayerStyle.DEFAULT;
    private boolean released, fullscreen, started, playing;
    private String videoId;
    private int positionMillis, durationMillis;
    private long playingSince;
    // Bumped by every load or cue, so a sequence stops when a listener loads another video.
    private int generation;
    // Bumped by every play or pause that changes the state, so start() leaves one made from
    // inside onVideoStarted alone.
    private int playPauseCount;

    /** Calling it again does nothing; every other player call then throws IllegalStateException. */
    @Override
    public void release() {
        released = true;
        playing = false;
        stateListener = null;
        playbackListener = null;
        fullscreenListener = null;
    }

    @Override
    public void cueVideo(String videoId) {
        cueVideo(videoId, 0);
    }

    /** onLoading, onLoaded(videoId); the video waits for play(). */
    @Override
    public void cueVideo(String videoId, int timeMillis) {
        open(videoId, timeMillis);
    }

    @Override
    public void loadVideo(String videoId) {
        loadVideo(videoId, 0);
    }

    /** onLoading, onLoaded(videoId), onVideoStarted, then onPlaying. */
    @Override
    public void loadVideo(String videoId, int timeMillis) {
        int load = open(videoId, timeMillis);
        if (load == generation && !released) start();
    }

    /** onPlaying; a cued or ended video fires onVideoStarted first. */
    @Override
    public void play() {
        checkNotReleased();
        if (videoId == null) return;
        if (!started) {
            start();
            return;
        }
        if (playing) return;
        playPauseCount++;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        if (playbackListener != null) playbackListener.onPlaying();
    }

    /** onPaused, if it was playing. */
    @Override
    public void pause() {
        checkNotReleased();
        if (!playing) return;
        playPauseCount++;
        positionMillis = getCurrentTimeMillis();
        playing = false;
        if (playbackListener != null) playbackListener.onPaused();
    }

    @Override
    public boolean isPlaying() {
        checkNotReleased();
        return playing;
    }

    /** onSeekTo(milliSeconds). */
    @Override
    public void seekToMillis(int milliSeconds) {
        checkNotReleased();
        if (videoId == null) return;
        positionMillis = milliSeconds;
        playingSince = SystemClock.uptimeMillis();
        if (playbackListener != null) playbackListener.onSeekTo(milliSeconds);
    }

    @Override
    public int getCurrentTimeMillis() {
        checkNotReleased();
        long position = positionMillis;
        if (playing) position += SystemClock.uptimeMillis() - playingSince;
        if (durationMillis > 0 && position > durationMillis) position = durationMillis;
        return (int) position;
    }

    /** 0 (unknown) unless a test has set one with setDurationMillis. */
    @Override
    public int getDurationMillis() {
        checkNotReleased();
        return durationMillis;
    }

    /** Notifies the OnFullscreenListener when the state changes. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        checkNotReleased();
        if (this.fullscreen == fullscreen) return;
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        checkNotReleased();
        fullscreenListener = listener;
    }

    /** There is no player UI, so the fullscreen flags change nothing. */
    @Override
    public void setFullscreenControlFlags(int controlFlags) {
        checkNotReleased();
    }

    @Override
    public void addFullscreenControlFlag(int controlFlag) {
        checkNotReleased();
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        checkNotReleased();
        // The style is only recorded for getPlayerStyle; the real player shows, shrinks or hides
        // its controls by it.
        this.style = style;
    }

    /** There is no player UI, so there is no button to show. */
    @Override
    public void setShowFullscreenButton(boolean show) {
        checkNotReleased();
    }

    /** There is no audio, so there is no focus to manage. */
    @Override
    public void setManageAudioFocus(boolean manageAudioFocus) {
        checkNotReleased();
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackListener = listener;
    }

    /** Test hook: the current video reaches its end; onVideoEnded, then onStopped. */
    public void endVideo() {
        checkNotReleased();
        if (videoId == null || !started) return;
        int load = generation;
        positionMillis = durationMillis > 0 ? durationMillis : getCurrentTimeMillis();
        playing = false;
        started = false;
        if (stateListener != null) stateListener.onVideoEnded();
        if (load == generation && !released && playbackListener != null) playbackListener.onStopped();
    }

    /** Test hook: playback fails; onError(reason). */
    public void fail(ErrorReason reason) {
        checkNotReleased();
        positionMillis = getCurrentTimeMillis();
        playing = false;
        started = false;
        if (stateListener != null) stateListener.onError(reason);
    }

    /** Test hook: playback stalls (true) or goes on (false); onBuffering(isBuffering). */
    public void buffer(boolean isBuffering) {
        checkNotReleased();
        // Only the event fires: getCurrentTimeMillis keeps advancing while buffering, whereas a
        // stalled real player makes no progress.
        if (playbackListener != null) playbackListener.onBuffering(isBuffering);
    }

    /** Test hook: the length getDurationMillis reports for the current video. */
    public void setDurationMillis(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    /** Test hook: the video last loaded or cued, or null. */
    public String getVideoId() {
        return videoId;
    }

    /** Test hook: the style last set. */
    public PlayerStyle getPlayerStyle() {
        return style;
    }

    /** Test hook: whether release() has been called. */
    public boolean isReleased() {
        return released;
    }

    /** Takes the video and fires onLoading, onLoaded; returns this load's generation. */
    private int open(String videoId, int timeMillis) {
        checkNotReleased();
        int load = ++generation;
        this.videoId = videoId;
        positionMillis = timeMillis;
        playing = false;
        started = false;
        if (stateListener != null) stateListener.onLoading();
        if (load == generation && !released && stateListener != null) stateListener.onLoaded(videoId);
        return load;
    }

    /** Starts playing: onVideoStarted, then onPlaying unless a listener played or paused. */
    private void start() {
        int load = generation;
        int count = playPauseCount;
        started = true;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        // onAdStarted is never fired, as there are no ads; the real player fires it when an ad
        // starts.
        if (stateListener != null) stateListener.onVideoStarted();
        if (load != generation || released || count != playPauseCount) return;
        if (playbackListener != null) playbackListener.onPlaying();
    }

    private void checkNotReleased() {
        if (released) throw new IllegalStateException("This YouTubePlayer has been released");
    }
}
