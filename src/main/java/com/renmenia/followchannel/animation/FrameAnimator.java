/*
 * Renders one SVG resource into ten small bitmaps on a background thread and groups them into
 * looping AnimationDrawables, one per playback state. The selection is the adapter's last
 * position: onPlayClick sets it from the clicked row's tag and shows the stop frames, setState
 * puts the drawable for a state on that row of ViewImage.videoList and asks the adapter to redraw,
 * and stopCurrent clears both. setAdapter must be called before onPlayClick, stopCurrent,
 * stopDrawable or setSelectedIndex, since these use the adapter without a null check. release
 * recycles the frames of whichever sets were built.
 */
package com.renmenia.followchannel.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.renmenia.followchannel.BackgroundCompat;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.adapters.VideoListAdapter;
import com.renmenia.followchannel.cache.ChannelViewHelper;

public class FrameAnimator {

    /**
     * Filled by buildFrames on the background thread and null until it reaches each one, so a
     * setState that runs earlier can hand a row null.
     */
    private AnimationDrawable playAnimation, pauseAnimation, stopAnimation;
    private AnimationDrawable bufferAnimation, errorAnimation, adAnimation;
    private AnimationDrawable netErrorAnimation;

    /**
     * The play_animation ImageView of the row last clicked; it stays null until the first
     * onPlayClick, and its background is what refreshView and stopCurrent clear.
     */
    private ImageView animationView;

    private Context context;
    /**
     * Set only when the build ends, and true if it failed; onPlayClick and setState then do
     * nothing. While the build runs it is still false and the animation fields may be null.
     */
    private boolean hasError;
    private VideoListAdapter adapter;
    /**
     * State string last applied by setState, so repeated calls with the same state do nothing.
     */
    private String lastState;

    public FrameAnimator(Context context) {
        this.context = context;

        // The SVG render runs off the calling thread, so the constructor returns before any
        // animation exists.
        new Thread() {
            @Override
            public void run() {
                // Frames are two thirds of headerSize wide: with headerSize 90 this is 90 - 30 =
                // 60 pixels.
                int frameWidth = Math.round(ViewImage.headerSize - (ViewImage.headerSize / 3));
                buildFrames(10, frameWidth, R.raw.camera);
            }
        }.start();

    }

    /**
     * Cuts one resource into frameCount frames, each frameWidth wide, and sorts them into the
     * animation fields. The switch needs frameCount to be at least 10; with fewer frames the later
     * animations stay null.
     */
    private void buildFrames(int frameCount, int frameWidth, int resource) {
        SVG svg;

        float viewBoxWidth, viewBoxHeight, viewBoxSegmentLength;

        try {
            svg = SVG.getFromResource(context, resource);

            viewBoxWidth = svg.getDocumentWidth();
            // The width is always cut into 10 segments, whatever frameCount is.
            viewBoxSegmentLength = viewBoxWidth / 10;
            // The height is rounded but the segment length is not, so the scale below uses a
            // whole-number height.
            viewBoxHeight = Math.round(svg.getDocumentHeight());

            // With frameWidth 60, segment 100 and height 100, scale is 60. The margin makes it
            // 60.5, which rounds to 61.
            double scale = frameWidth * viewBoxHeight / viewBoxSegmentLength;
            scale += 0.5d; // error margin

            float frameHeight = Math.round(scale);

            float size = frameWidth * frameCount;

            // The document is made frameCount frames wide while the view box spans frameCount
            // segments, so one segment maps to exactly frameWidth pixels; with frameWidth 60 and
            // count 10 the document is 600 wide.
            svg.setDocumentWidth(size);
            svg.setDocumentHeight(frameHeight);

            // Each frame renders the SVG from its own horizontal segment onwards
            for (int i = 0; i < frameCount; i++) {

                float start = viewBoxSegmentLength * i;
                // This is always segment × frameCount, so it reaches the full width only when
                // frameCount is 10; e.g. width 1000 and i 3 give start 300 and end 1000.
                float frameViewBoxWidth = start + viewBoxSegmentLength * (frameCount - i);

                // Shifting the view box origin by start moves segment i to the left edge of the
                // rendered document.
                svg.setDocumentViewBox(start, 0, frameViewBoxWidth, viewBoxHeight);

                // The bitmap is only one frame wide, so only segment i of the wider render lands
                // on it and the rest falls outside the canvas.
                Bitmap frameBitmap = Bitmap.createBitmap(frameWidth, (int) frameHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frameBitmap);

                svg.renderToCanvas(canvas);

                Drawable result = new BitmapDrawable(context.getResources(), frameBitmap);
                result.draw(canvas);

                // Frames 0–1 go to playAnimation and 7–8 to adAnimation, at 25 ms each; 4–5 go to
                // bufferAnimation. Frames 2, 3, 6 and 9 fill pauseAnimation, stopAnimation,
                // errorAnimation and netErrorAnimation, and every set loops.
                // Reordering the frames changes the picture each state shows.
                switch (i) {
                    case 0:
                        playAnimation = new AnimationDrawable();
                        playAnimation.addFrame(result, 25);

                        break;

                    case 1:
                        playAnimation.addFrame(result, 25);
                        playAnimation.setOneShot(false);

                        break;

                    case 2:
                        pauseAnimation = new AnimationDrawable();
                        pauseAnimation.addFrame(result, 400);
                        pauseAnimation.setOneShot(false);

                        break;

                    case 3:
                        stopAnimation = new AnimationDrawable();
                        stopAnimation.addFrame(result, 400);
                        stopAnimation.setOneShot(false);

                        break;

                    case 4:
                        bufferAnimation = new AnimationDrawable();
                        bufferAnimation.addFrame(result, 400);

                        break;

                    case 5:
                        bufferAnimation.addFrame(result, 400);
                        bufferAnimation.setOneShot(false);

                        break;

                    case 6:
                        errorAnimation = new AnimationDrawable();
                        errorAnimation.addFrame(result, 400);
                        errorAnimation.setOneShot(false);

                        break;

                    case 7:
                        adAnimation = new AnimationDrawable();
                        adAnimation.addFrame(result, 25);

                        break;

                    case 8:
                        adAnimation.addFrame(result, 25);
                        adAnimation.setOneShot(false);

                        break;

                    case 9:
                        netErrorAnimation = new AnimationDrawable();
                        netErrorAnimation.addFrame(result, 400);
                        netErrorAnimation.setOneShot(false);

                        break;

                }

            }

        } catch (SVGParseException e) {
            hasError = true;
            return;
        }

        hasError = false;

    }

    private void refreshView() {
        // The background is cleared only while a row is selected; with no selection the view is
        // left alone.
        if (adapter.getLastPosition() == -1) {
            return;
        }

        BackgroundCompat.setBackgroundCompat(animationView, null);
    }

    /**
     * Returns the drawable currently attached to the item at position, which is null if setState
     * mapped an unknown state there or nothing was set.
     */
    public AnimationDrawable getFrames(int position) {
        return ViewImage.videoList.get(position).getAnimation();
    }

    public void stopCurrent() {
        if (adapter.getLastPosition() == -1) {
            return;
        }

        // Read before the reset below, because setLastPosition(-1) would lose it.
        int lastPosition = adapter.getLastPosition();

        if (ViewImage.videoList.get(lastPosition) != null) {
            // With the selection cleared, later setState calls return early until onPlayClick
            // picks a row again.
            adapter.setLastPosition(-1);

            if (ViewImage.videoList.get(lastPosition).getAnimation() != null) {
                ViewImage.videoList.get(lastPosition).getAnimation().stop();
            }
            // The item's drawable is detached whether or not it was running.
            ViewImage.videoList.get(lastPosition).setAnimation(null);
        }

        BackgroundCompat.setBackgroundCompat(animationView, null);
    }

    /**
     * The drawable is stopped only if it runs; refreshView then clears the selected row's
     * background.
     */
    public void stopDrawable(int position, AnimationDrawable animation) {
        if (animation.isRunning()) {
            animation.stop();

        }

        this.refreshView();
    }

    public void onPlayClick(View view) {
        if (hasError) {
            return;
        }

        // The clicked view must sit directly inside a RelativeLayout row, or the cast fails.
        RelativeLayout parentRow = (RelativeLayout) view.getParent();

        // The previous row's drawable is stopped and detached first, so the old row stops
        // animating before the new one is selected.
        if (adapter.getLastPosition() != -1) {

            if (ViewImage.videoList.get(adapter.getLastPosition()).getAnimation() != null
                    && ViewImage.videoList.get(adapter.getLastPosition()).getAnimation().isRunning()) {
                ViewImage.videoList.get(adapter.getLastPosition()).getAnimation().stop();

            }

            ViewImage.videoList.get(adapter.getLastPosition()).setAnimation(null);
        }

        animationView = (ImageView) parentRow.findViewById(R.id.play_animation);
        // The ImageView's tag carries the row index as text, e.g. tag "4" selects videoList item
        // 4; a non-numeric tag throws NumberFormatException.
        adapter.setLastPosition(Integer.parseInt(animationView.getTag().toString()));

        // The last state belongs to the previous row, so the new row always gets its own.
        lastState = null;
        // A newly chosen row starts on the stop frames.
        setState("STOP");

    }

    public void setAdapter(VideoListAdapter adapter) {
        this.adapter = adapter;

    }

    public void setState(String state) {
        if (hasError) {
            return;
        }

        if (hasError) {
            return;

        }

        // A missing or empty list means there is no row to update.
        if (ViewImage.videoList == null || ViewImage.videoList.isEmpty()) {
            return;
        }

        // Without an adapter the position stays -1 and the check below returns.
        int lastPosition = -1;

        if (adapter != null) {
            lastPosition = adapter.getLastPosition();

        }

        if (state.equals(lastState) || lastPosition == -1) {
            return;
        }

        // Recorded before the mapping, so even an unrecognised string is remembered and its repeat
        // skipped.
        lastState = state;

        int operation = -1;

        // The string switch matches exact, case-sensitive text; any other value leaves operation
        // at -1.
        switch (state) {
            case "PLAY":
                operation = 1;

                break;

            case "PAUSE":
                operation = 2;

                break;


            case "BUFFER":
                operation = 0;

                break;

            case "STOP":
                operation = 3;

                break;

            case "NETERROR":
                operation = 4;

                break;

            case "ERROR":
                operation = 5;

                break;

            case "AD":
                operation = 6;

                break;

        }

        AnimationDrawable animation = null;

        // Each operation code picks one frame set, e.g. "PAUSE" gives 2 and so pauseAnimation; -1
        // matches no case and leaves animation null, which clears the row's drawable.
        switch (operation) {

            case 0:
                animation = bufferAnimation;

                break;

            case 1:
                animation = playAnimation;

                break;

            case 2:
                animation = pauseAnimation;

                break;

            case 3:
                animation = stopAnimation;

                break;

            case 4:
                animation = netErrorAnimation;

                break;

            case 5:
                animation = errorAnimation;

                break;


            case 6:
                animation = adAnimation;

                break;

        }

        // The field's own drawable is stored, not a copy.
        ViewImage.videoList.get(lastPosition).setAnimation(animation);

        // The adapter redraws its rows so the selected one picks up the new drawable.
        adapter.notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // The selection moves only while one exists; with nothing selected the index is ignored.
        if (adapter.getLastPosition() != -1) {
            adapter.setLastPosition(index);
        }
    }

    public boolean hasSelection() {
        // No adapter counts as no selection.
        if (adapter == null) {
            return false;
        }

        return adapter.getLastPosition() != -1;
    }

    public int getSelectedIndex() {
        if (adapter != null) {
            return adapter.getLastPosition();
        }

        return -1;
    }

	/**
	 * Each frame set is checked for null because the build may have failed or still be running.
	 */
	public void release() {
		if (animationView != null) {
			ViewImage.unbindDrawables(animationView);
		}
		if (playAnimation != null) {
			ChannelViewHelper.recycleFrames(playAnimation);
		}
		if (pauseAnimation != null) {
			ChannelViewHelper.recycleFrames(pauseAnimation);
		}
		if (stopAnimation != null) {
			ChannelViewHelper.recycleFrames(stopAnimation);
		}
		if (bufferAnimation != null) {
			ChannelViewHelper.recycleFrames(bufferAnimation);
		}
		if (errorAnimation != null) {
			ChannelViewHelper.recycleFrames(errorAnimation);
		}
		if (adAnimation != null) {
			ChannelViewHelper.recycleFrames(adAnimation);
		}
		if (netErrorAnimation != null) {
			ChannelViewHelper.recycleFrames(netErrorAnimation);
		}
	}
}
