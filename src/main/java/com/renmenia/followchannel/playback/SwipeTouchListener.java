/*
 * Watches touches on the video list for horizontal swipes and turns a long enough one into a
 * player window action on ViewImage. DOWN records the start point and obtains a VelocityTracker.
 * MOVE decides whether the gesture is horizontal and acts on the swipe distance. UP and CANCEL
 * re-enable the pull-to-refresh layout and reset the gesture. A non-null tracker marks a gesture
 * in progress, so nulling it ends the gesture early. onTouch always returns false, so the list
 * still receives every event.
 */
package com.renmenia.followchannel.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImage.ViewImageTask;

public class SwipeTouchListener implements OnTouchListener{

	public int swipeState = 1;

	private Context context;
	private float downX, downY;
	private VelocityTracker velocityTracker;
	private boolean gestureLocked;
	private boolean horizontalSwipe;
	private int slopOffset;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Cleared after a fullscreen exit so that the same gesture cannot then trigger maximize; set
	 * again on each DOWN.
	 */
	private boolean touchActive;
	private int touchSlop;


	public SwipeTouchListener(Context context, ListView listView, SwipeRefreshLayout refreshLayout) {
		this.context = context;
    ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
    // The scaled touch slop is the distance a finger must move before the movement counts as a
    // drag.
    touchSlop = vc.getScaledTouchSlop();
		this.refreshLayout = refreshLayout;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// With no videos loaded, touches are passed on unhandled.
		if (ViewImage.videoList == null || ViewImage.videoList.size() < 1) return false;

		switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:

				// With refreshOnSwipe set, the thumbnail refresh is called with false on DOWN and
				// with true on UP.
				if(ViewImage.refreshOnSwipe) ((ViewImage) context).refreshVisibleThumbs(false);

				if(gestureLocked) return false;
				
				touchActive = true;
				// A swipe that ended the gesture early skipped UP's reset.
				horizontalSwipe = false;

				downX = event.getRawX();
				downY = event.getRawY();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);

			break;

			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker == null) {break;}
				
				if (!refreshLayout.isEnabled()) refreshLayout.setEnabled(true);

				swipeState = 1;
				horizontalSwipe = false;
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;

			case MotionEvent.ACTION_UP: {

				if(ViewImage.refreshOnSwipe) ((ViewImage) context).refreshVisibleThumbs(true);

				v.setBackgroundColor(Color.TRANSPARENT);

				if (velocityTracker == null) break;
				
				if (!refreshLayout.isEnabled()) refreshLayout.setEnabled(true);

				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				velocityTracker.recycle();
				velocityTracker = null;

				downX = 0;
				downY = 0;

				swipeState = 1;
				horizontalSwipe = false;
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{

				if (velocityTracker == null) break;
				
				if(gestureLocked) break;

				velocityTracker.addMovement(event);

				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;

				// A move counts as horizontal when it is past the slop and at least twice as wide
				// as it is tall: dx 60 with dy 20 and slop 24 qualifies, while dx 60 with dy 35
				// does not. Once set, horizontalSwipe holds until the gesture resets, even if the
				// finger later drifts vertically.
				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					horizontalSwipe = true;
					// Distance is counted from where the swipe was recognised. With dx 60 and slop
					// 24, swipeDistance is 36.
					slopOffset = deltaX > 0 ? touchSlop : -touchSlop;

				}

				if (horizontalSwipe) {
					
					//--Disable Refresh layout for ongoing swipe actions
					if (refreshLayout.isEnabled()) refreshLayout.setEnabled(false);

					int swipeDistance = (int) Math.abs(deltaX - slopOffset);
					// Left swipes act only outside fullscreen: they minimize when
					// swipeCloseEnabled is set, and otherwise broadcast MOTIONEVENT_YOURTUBEPLAYER
					// with VALUE 3. Right swipes outside fullscreen maximize only while a video is
					// playing and touchActive holds.
					if (deltaX < 0) {
						 if (!ViewImage.isFullscreen && swipeDistance > ViewImage.swipeThreshold) {
							new ViewImageTask ((ViewImage) context) {
								@Override
								public void onRun(ViewImage image) {
									if(ViewImage.swipeCloseEnabled){
										image.fullscreenController.minimize();		
										// Recycling and nulling the tracker makes the rest of this
										// gesture's MOVE and UP handling skip.
										velocityTracker.recycle();
										velocityTracker = null;
									} else {
										context.sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 3));
										// One broadcast per swipe: the gesture ends here too.
										velocityTracker.recycle();
										velocityTracker = null;
									}
								}
							}.run();
						}

					} else if (deltaX > 0 && !ViewImage.isFullscreen && ((ViewImage) context).isPlayingNow() && touchActive) {
						if(swipeDistance > ViewImage.swipeThreshold){

							new ViewImageTask ((ViewImage) context) {
								
								@Override
								public void onRun(ViewImage image) {
									
									image.fullscreenController.maximize();
									
								}
							}.run();
								
						}
					} else if (ViewImage.isFullscreen && swipeDistance > ViewImage.swipeThreshold) {

						// In fullscreen, a swipe past the threshold that is not leftward exits
						// fullscreen.
						new ViewImageTask ((ViewImage) context) {

							@Override
							public void onRun(ViewImage image) {
								image.fullscreenController.exitFullscreen();	

							}
						}.run();
						touchActive = false;
					}
			}
			} break;

			default: return false;
		}
		return false;
	}
}
