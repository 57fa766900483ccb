package com.renmenia.followchannel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Wraps the player view in a FrameLayout that watches horizontal swipes and reports them by
 * broadcast.
 */
public class YourYouTubePlayerSupportFragment extends YouTubePlayerSupportFragment
{
	private float downX, downY;
	private int swipeOffset;
	private boolean touching, swiping;
	private VelocityTracker velocityTracker;// Para el scroll vertical y horizontal

	private int gestureState = 1;
	private boolean gesturesDisabled = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
	    final YouTubePlayerView view = (YouTubePlayerView)super.onCreateView(inflater, container, savedInstanceState);
	 
	    FrameLayout frameLayout = new FrameLayout(getActivity())
	    {

			private OnTouchListener touchListener = new OnTouchListener() 
			{
	    	    @Override
	    	    public boolean onTouch(View v, MotionEvent event) 
	    	    {
        			v.performClick();
        			return true;
	    	    }
	    	};

	    	
	        @Override
	        public boolean onInterceptTouchEvent(MotionEvent event) 
	        {
	            // This stays false, so the player still receives every touch and the gesture is
	            // only observed.
	            boolean intercept = false;

	        	switch (event.getAction()) 
	    		{

	    		case MotionEvent.ACTION_DOWN:// primer punto del gesto
	    			// While gestures are disabled no tracker is created, so the following MOVE and
	    			// UP events are ignored.
	    			if (gesturesDisabled) break;
	    			touching = true;
	    			// A reported swipe ends without UP's reset, so each gesture starts unswiped.
	    			swiping = false;
	    			downX = event.getRawX();
	    			downY = event.getRawY();
	    			velocityTracker = VelocityTracker.obtain();
	    			velocityTracker.addMovement(event);
	    			break;

	    		case MotionEvent.ACTION_UP:// Ultimo punto
	    			// A null tracker means the gesture did not start here or has already been
	    			// reported.
	    			if (velocityTracker == null) break;
	    			velocityTracker.addMovement(event);
	    			velocityTracker.computeCurrentVelocity(1000);
	    			velocityTracker.recycle();
	    			velocityTracker = null;
	    			downX = 0;
	    			downY = 0;
	    			swiping = false;// Dejamos de hacer el swipping.
	    			gestureState = 1;
	    			break;

	    		case MotionEvent.ACTION_CANCEL:
	    			if (velocityTracker == null) break;
	    			swiping = false;// Dejamos de hacer el swipping.
	    			gestureState = 1;
	    			// A cancelled gesture ends here, as UP ends a finished one.
	    			velocityTracker.recycle();
	    			velocityTracker = null;
	    			break;

	    		case MotionEvent.ACTION_MOVE:
	    			if (velocityTracker == null ||gesturesDisabled) break;
	    			velocityTracker.addMovement(event);

	    			float deltaX = event.getRawX() - downX;
	    			float deltaY = event.getRawY() - downY;// Y actual menos la primera.

	    			// A swipe starts once horizontal travel exceeds swipeStartDistance and vertical
	    			// travel is under half of it. For example, deltaX 100 needs |deltaY| below 50.
	    			if (Math.abs(deltaX)>ViewImage.swipeStartDistance)
	    			{
	    				if (Math.abs(deltaY) < Math.abs(deltaX) / 2)
	    				{
	    	    			swiping = true;
	    	    			// The offset removes the distance needed to recognise the swipe, so
	    	    			// "moved" counts from that point.
	    	    			swipeOffset = deltaX > 0 ? ViewImage.swipeStartDistance : -ViewImage.swipeStartDistance;
	    				}
	    			}

	    			if (swiping)
	    			{
	    				// For example, with an offset of -30 and deltaX -130, moved is 100.
	    				int moved = (int) Math.abs(deltaX - swipeOffset);
	    				
	    				// Tell the activity which way the player was swiped (1-4)
	    				if (deltaX < 0 && moved > ViewImage.swipeThreshold)
	    				{
	    					// Left gives 1 if left swipes are allowed, else 3. Right gives 2 when
	    					// minimized, else 4.
	    					if (ViewImage.swipeCloseEnabled) getActivity().sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 1));
	    					else getActivity().sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 3));
	    					// Recycling and dropping the tracker ends the gesture, so each swipe
	    					// sends one broadcast and later events break early.
	    					velocityTracker.recycle();
	    					velocityTracker = null;
	    					
	    					return intercept;
	    				}
	    				
	    				if (deltaX > 0 && moved > ViewImage.swipeThreshold)
	    				{
	    					if (ViewImage.minimized)
	    					{
	    						getActivity().sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 2));
	    						velocityTracker.recycle();
	    						velocityTracker = null;
	    					}
	    					else
	    					{
	    						getActivity().sendBroadcast(new Intent("MOTIONEVENT_YOURTUBEPLAYER").putExtra("VALUE", 4));
	    						velocityTracker.recycle();
	    						velocityTracker = null;
	    					}
	    					return intercept;
	    				}
	    			}
	    			break;
	    		}
	    		
	    		return intercept;
	        }
	    	
	    };
	    // The player gets wrap-content width and match-parent height inside the wrapper.
	    frameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    return frameLayout;
	}

}
