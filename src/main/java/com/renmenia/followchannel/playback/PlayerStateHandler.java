/*
 * Turns YouTube player state changes into FrameAnimator states and drives what plays next. During
 * the intro, errors and video ends only call endIntro. Otherwise a network error sends ClearAll,
 * while other errors and video ends issue a play command for each enabled playUpMode, shuffleMode
 * or playDownMode. playerError is set on error and cleared when a video starts;
 * PlaybackEventHandler's onStopped reads it and leaves the error state shown while it is set.
 */
package com.renmenia.followchannel.playback;

import android.content.Context;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImage.PlayerState;
import com.renmenia.followchannel.animation.FrameAnimator;

public final class PlayerStateHandler implements YouTubePlayer.PlayerStateChangeListener {

	private Context context;
	private ChannelInfoPanel streamController;
	private FrameAnimator frameAnimator;

	public PlayerStateHandler(Context ctx, FrameAnimator frameAnimator, ChannelInfoPanel streamController) {
		context = ctx;
		this.frameAnimator = frameAnimator;
		// A new handler starts with no error recorded.
		ViewImage.playerError = false;
		this.streamController = streamController;
	}

	//EventListener
	@Override
	public void onAdStarted() {

		if (ViewImage.isDestroyed) return;
		if (ViewImage.isSuspended) return;
			
		ViewImage.isAdPlaying=true;
		frameAnimator.setState("AD");
	}

	@Override
	public void onError(ErrorReason reason) {

		((ViewImage) context).sendEvent("control", "YonError: " + reason.toString());

		// While the trailer plays, errors only resume, and skip the destroyed and suspended checks
		// and the error state.
		if (ViewImage.introPlaying) {
			((ViewImage) context).endIntro();
		} else {
			if (ViewImage.isDestroyed) return;
			if (ViewImage.isSuspended) return;
		
			ViewImage.playerError = true;
			
			//Network errors send ClearAll, other errors go on in the enabled play mode
			if (reason == ErrorReason.NETWORK_ERROR ) {
				((ViewImage) context).setPlayMode("ClearAll");	
			} else {
				if(ViewImage.playUpMode) ((ViewImage) context).handlePlayCommand("PlayUP", 0, true, false);
				if(ViewImage.shuffleMode) ((ViewImage) context).handlePlayCommand("PlaySHUFFLE", 0, true, false);
				if(ViewImage.playDownMode) ((ViewImage) context).handlePlayCommand("PlayDOWN", 0, true, false);
			}
			
			// The error state is shown only when the animator has a selected item; with no
			// animator, or with index -1, the method stops here. A network error shows NETERROR
			// and any other reason shows ERROR.
			int selectedIndex = -1;
			if (frameAnimator != null) selectedIndex = frameAnimator.getSelectedIndex();
			if (selectedIndex < 0) return;
			
			if(reason == ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
				frameAnimator.setState("ERROR");
			} else if(reason == ErrorReason.NETWORK_ERROR) {
				frameAnimator.setState("NETERROR");
			} else {
				frameAnimator.setState("ERROR");
			}		
		}
	}

	@Override
	public void onLoaded(String videoId) {
		if (ViewImage.isDestroyed) return;
				
		//------------------Internal APP Control-----------------//
		if (ViewImage.isSuspended) return;
		
		frameAnimator.setState("PLAY");
	}

	@Override
	public void onLoading() {
		if (ViewImage.isDestroyed) return;
		
		if (ViewImage.isSuspended) return;
		// While the next stop is flagged to be ignored, loading does not switch the animator to
		// BUFFER.
		if (ViewImage.ignoreNextStop) return;
		frameAnimator.setState("BUFFER");
	}

	@Override
	public void onVideoEnded() {

		// When the intro ends, the only step is endIntro, even while suspended.
		if (ViewImage.introPlaying) {((ViewImage) context).endIntro(); return;}
		
		if (ViewImage.isSuspended) return;
	
		// videoEnded stays true until the next onVideoStarted clears it.
		ViewImage.videoEnded = true;

		if(ViewImage.playUpMode) ((ViewImage) context).handlePlayCommand("PlayUP", 0, true, false);
		if(ViewImage.shuffleMode) ((ViewImage) context).handlePlayCommand("PlaySHUFFLE", 0, true, false);
		if(ViewImage.playDownMode) ((ViewImage) context).handlePlayCommand("PlayDOWN", 0, true, false);
	}

	@Override
	public void onVideoStarted() {
		if (ViewImage.isDestroyed) return;
		
		// The intro panel is made visible before the suspended check, so it appears even while
		// suspended, but only outside fullscreen.
		if (!ViewImage.isFullscreen && ViewImage.introPlaying && !streamController.isIntroShown()) {
			streamController.setIntroVisible(true);
		}
		
		if (ViewImage.isSuspended) return;
		
		ViewImage.playerError = false;
		ViewImage.videoEnded = false;
		ViewImage.isAdPlaying=false;
		frameAnimator.setState("PLAY");

		// savedPlayerState is reapplied: PLAYING and STOPED call play, PAUSED calls pause, and
		// NONE leaves the player as it started.
		if(ViewImage.savedPlayerState==PlayerState.PLAYING){
			((ViewImage) context).youTubePlayer.play();
		} else if (ViewImage.savedPlayerState==PlayerState.PAUSED){
			((ViewImage) context).youTubePlayer.pause();
		} else if (ViewImage.savedPlayerState==PlayerState.STOPED){
			((ViewImage) context).youTubePlayer.play();
		}
	}
}
