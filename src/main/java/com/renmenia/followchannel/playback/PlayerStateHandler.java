package com.renmenia.followchannel.playback;

import android.content.Context;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImage.PlayerState;
import com.renmenia.followchannel.animation.FrameAnimator;

/**
 * Turns player state changes into animator states and next-video commands. The context must be a
 * ViewImage.
 */
public final class PlayerStateHandler implements YouTubePlayer.PlayerStateChangeListener {

	private Context context;
	private ChannelInfoPanel videoSession;
	private FrameAnimator stateSink;

	public PlayerStateHandler(Context ctx, FrameAnimator stateWrapper, ChannelInfoPanel session) {
		context = ctx;
		stateSink = stateWrapper;
		// A new handler starts with no error carried over from an earlier player.
		ViewImage.playerError = false;
		videoSession = session;
	}

	//EventListener
	@Override
	public void onAdStarted() {

		if (ViewImage.isDestroyed) return;
		if (ViewImage.isSuspended) return;
			
		ViewImage.isAdPlaying=true;
		stateSink.setState("AD");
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
				// Each enabled mode is checked on its own. If several are enabled, each issues its
				// command, in the order UP, SHUFFLE, DOWN.
				if(ViewImage.playUpMode) ((ViewImage) context).handlePlayCommand("PlayUP", 0, true, false);
				if(ViewImage.shuffleMode) ((ViewImage) context).handlePlayCommand("PlaySHUFFLE", 0, true, false);
				if(ViewImage.playDownMode) ((ViewImage) context).handlePlayCommand("PlayDOWN", 0, true, false);
			}
			
			// Without an animator or a selected item (index below 0), no error state is shown.
			int selectNum = -1;
			if (stateSink != null) selectNum = stateSink.getSelectedIndex();
			if (selectNum < 0) return;
			
			// Only NETWORK_ERROR gets "NETERROR". A service disconnection and all other reasons
			// show "ERROR".
			if(reason == ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
				stateSink.setState("ERROR");
			} else if(reason == ErrorReason.NETWORK_ERROR) {
				stateSink.setState("NETERROR");
			} else {
				stateSink.setState("ERROR");
			}		
		}
	}

	@Override
	public void onLoaded(String videoId) {
		if (ViewImage.isDestroyed) return;
				
		//------------------Internal APP Control-----------------//
		if (ViewImage.isSuspended) return;
		
		stateSink.setState("PLAY");
	}

	@Override
	public void onLoading() {
		if (ViewImage.isDestroyed) return;
		
		if (ViewImage.isSuspended) return;
		// While a stop is flagged to be ignored, loading does not show "BUFFER".
		if (ViewImage.ignoreNextStop) return;
		stateSink.setState("BUFFER");
	}

	@Override
	public void onVideoEnded() {

		// Checked before the suspended check. The destroyed flag is not checked here.
		if (ViewImage.introPlaying) {((ViewImage) context).endIntro(); return;}
		
		if (ViewImage.isSuspended) return;
	
		ViewImage.videoEnded = true;

		if(ViewImage.playUpMode) ((ViewImage) context).handlePlayCommand("PlayUP", 0, true, false);
		if(ViewImage.shuffleMode) ((ViewImage) context).handlePlayCommand("PlaySHUFFLE", 0, true, false);
		if(ViewImage.playDownMode) ((ViewImage) context).handlePlayCommand("PlayDOWN", 0, true, false);
	}

	@Override
	public void onVideoStarted() {
		if (ViewImage.isDestroyed) return;
		
		// The intro is shown before the suspended check, so this happens even while suspended.
		if (!ViewImage.isFullscreen && ViewImage.introPlaying && !videoSession.isIntroShown()) {
			videoSession.setIntroVisible(true);
		}
		
		if (ViewImage.isSuspended) return;
		
		ViewImage.playerError = false;
		ViewImage.videoEnded = false;
		ViewImage.isAdPlaying=false;
		stateSink.setState("PLAY");

		// Reapplies the state saved in ViewImage once the video starts. STOPED resumes as play,
		// and NONE leaves the player as it is.
		if(ViewImage.savedPlayerState==PlayerState.PLAYING){
			((ViewImage) context).youTubePlayer.play();
		} else if (ViewImage.savedPlayerState==PlayerState.PAUSED){
			((ViewImage) context).youTubePlayer.pause();
		} else if (ViewImage.savedPlayerState==PlayerState.STOPED){
			((ViewImage) context).youTubePlayer.play();
		}
	}
}
