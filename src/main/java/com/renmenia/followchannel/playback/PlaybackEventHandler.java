/*
 * Turns YouTube player playback events into FrameAnimator states and keeps the static player flags
 * on ViewImage current. Callbacks return early when ViewImage.isSuspended or, in most of them,
 * isDestroyed is set. onPaused and onPlaying record playerState before their suspended check, so
 * the state stays known while suspended. wasPaused is true after a pause or a stop and false once
 * playback runs.
 */
package com.renmenia.followchannel.playback;

import android.content.Context;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImage.PlayerState;
import com.renmenia.followchannel.animation.FrameAnimator;

public final class PlaybackEventHandler implements YouTubePlayer.PlaybackEventListener {

	private Context context;
	private FrameAnimator frameAnimator;
	/**
	 * Last video id reported with a seeing event, so a resumed video is not reported again.
	 */
	private String lastVideoId = "";
	public static boolean wasPaused = false;

	public PlaybackEventHandler(Context context, FrameAnimator frameAnimator)
	{
		 this.context = context;
		 this.frameAnimator = frameAnimator;
	}

	//EventListener
	@Override
	public void onBuffering(boolean isBuffering) {
		
		if (ViewImage.isDestroyed) return;
		if (ViewImage.isSuspended) return;

		if(isBuffering){
			frameAnimator.setState("BUFFER");
		}
		else{

				// When buffering ends, the state held in savedPlayerState is shown again; NONE,
				// which onPlaying sets, falls back to PLAY.
				if(ViewImage.savedPlayerState==PlayerState.PLAYING){
					frameAnimator.setState("PLAY");
				} else if (ViewImage.savedPlayerState==PlayerState.PAUSED){
					frameAnimator.setState("PAUSE");
				} else if (ViewImage.savedPlayerState==PlayerState.STOPED){
					frameAnimator.setState("STOP");
				} else {
					frameAnimator.setState("PLAY");
				}

		}
	}

	@Override
	public void onPaused() {

		ViewImage.playerState = PlayerState.PAUSED;

		if (ViewImage.isSuspended) return;

		//------------------Internal APP Media Control-----------------//
		if (frameAnimator.hasSelection()) frameAnimator.setState("PAUSE");
		PlaybackEventHandler.wasPaused = true;
	}

	@Override
	public void onPlaying() {

		if (ViewImage.isDestroyed) return;

		//Check if it is not the same video already playing 
		if(ChannelInfoPanel.currentVideoId == null ? lastVideoId != null : !ChannelInfoPanel.currentVideoId.equals(lastVideoId)){
			// Reached only when currentVideoId differs from lastVideoId, null included; a null or
			// empty id sends a fixed label instead of an id.
			if (ChannelInfoPanel.currentVideoId != null && !ChannelInfoPanel.currentVideoId.equals("")){
				((ViewImage) context).sendEvent("seeing", ChannelInfoPanel.currentVideoId);
			} else {
				((ViewImage) context).sendEvent("seeing", "FillLayout.LastVideo.equals(void) Intro");
			}
			lastVideoId = ChannelInfoPanel.currentVideoId;
		}
			
		// Outside fullscreen the default controls return; in fullscreen they are hidden further
		// down unless a fullscreen change is pending.
		if(!ViewImage.isFullscreen) {((ViewImage) context).youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);}
		
		// Playback clears the saved state and any pending one-stop skip, so later buffering ends
		// on PLAY and the next stop is shown.
		ViewImage.ignoreNextStop = false;
		ViewImage.savedPlayerState = PlayerState.NONE;
		ViewImage.playerState = PlayerState.PLAYING; 

		if (ViewImage.isSuspended) return;
			
		if(!ViewImage.isFullscreenPending && ViewImage.isFullscreen){((ViewImage) context).youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);}
		
		//------------------Internal APP Media Control-----------------//
		if (ViewImage.isAdPlaying) frameAnimator.setState("AD"); else frameAnimator.setState("PLAY");

		ViewImage.pendingPlayRequest = false;
		PlaybackEventHandler.wasPaused = false;
	}

	@Override
	public void onSeekTo(int newPositionMillis) {
		//Currently not implemented
	}

	@Override
	public void onStopped() {

		if (ViewImage.isDestroyed) return;
		
		if (ViewImage.isSuspended) return;
		
		// In fullscreen, unless a change is pending, a stop brings back the minimal controls.
		if(!ViewImage.isFullscreenPending && ViewImage.isFullscreen){((ViewImage) context).youTubePlayer.setPlayerStyle(PlayerStyle.MINIMAL);}
		
		// A stop flagged by ignoreNextStop leaves the animator state alone, and only that one
		// stop. While playerError is set, the error state stays shown instead of "STOP".
		if(!ViewImage.ignoreNextStop){
			if(!ViewImage.playerError) frameAnimator.setState("STOP");
		}
		ViewImage.ignoreNextStop=false;
		ViewImage.playerState = PlayerState.STOPED;
		
		PlaybackEventHandler.wasPaused = true;
	}
}
