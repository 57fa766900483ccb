/*
 * Drives the play order of ViewImage.videoList in three modes: play-down and play-up walk the list
 * one item at a time from a start position, and shuffle draws random indices not yet played.
 * Shuffle keeps playOrder as the pool still to play and playedOrder as the history, with
 * currentIndex pointing into that history so back and forward can revisit it. Mode flags are
 * static fields on ViewImage set through setPlayMode. updateControls dims or enables the stream
 * controller's buttons from the selection, mode and history. When a run ends, a bubble shows how
 * many videos played and every mode is cleared.
 */
package com.renmenia.followchannel;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.renmenia.followchannel.preferences.VideoDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistController  {
    /**
     * Indices still to play in the current run; static so extendOrder can shift it when new videos
     * are added.
     */
    public static List<Integer> playOrder;
    /**
     * Indices already played, in the order they played; shuffle back and forward navigation
     * replays from this list.
     */
    private List<Integer> playedOrder;
    /**
     * Position where the current play-down or play-up run began, used for the count shown when the
     * run ends.
     */
    private int startPosition = 0;
    /**
     * Position in playedOrder of the video now playing; -1 means there is no history yet.
     */
    private int currentIndex = -1;
    private TextView playingTypeText;
    private final WeakReference<ViewImage> viewRef;
    final ViewImage activity;
    final ViewImage viewer;

    PlaylistController(ViewImage activity){
        viewRef = new WeakReference<ViewImage>(activity);
        this.activity = viewRef.get();
        viewer = viewRef.get();

        playOrder = new ArrayList<Integer>();
        playedOrder = new ArrayList<Integer>();

        // The mode indicator starts with the no-mode icon, drawn in the icon font in
        // semi-transparent white at menu icon size.
        playingTypeText = (TextView) viewer.findViewById(R.id.TextViewPlayingType);
        playingTypeText.setText(viewer.getResources().getString(R.string.icon_playnone));
        playingTypeText.setTextColor(Color.argb(160, 255, 255, 255));
        playingTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewer.getResources().getDimension(R.dimen.menuicon));
        playingTypeText.setTypeface(FontCache.loadTypeface(viewer, "fonts/xenixefollowc.ttf"));

        if(playOrder != null && !playOrder.isEmpty()) {
            ViewImage.clearList(playOrder);
        }
    }

    /**
     * Puts indices for newVideos in front and shifts the old order past them. Example: newVideos
     * size 3 and old order [0, 2] give [0, 1, 2, 3, 5].
     */
    public static void extendOrder(List<VideoDetails> newVideos) {
        // The old indices are copied first because playOrder itself is refilled below.
        List<Integer> orderCopy = new ArrayList<Integer>(playOrder);

        if(playOrder != null && !playOrder.isEmpty()) {
            ViewImage.clearList(playOrder);
        }

        for (int i = 0; i < newVideos.size();i++){
            playOrder.add(i);
        }

        // Each old index moves up by the number of new videos, so with 3 new videos an old 2
        // becomes 5.
        for (int i = 0; i < orderCopy.size();i++){
            playOrder.add(orderCopy.get(i)+newVideos.size());
        }

        if(!orderCopy.isEmpty()) {
            ViewImage.clearList(orderCopy);
        }
    }

    private void clearLists() {

        if(playOrder != null && !playOrder.isEmpty()) {
            ViewImage.clearList(playOrder);
        }
        if(playedOrder != null && !playedOrder.isEmpty()) {
            ViewImage.clearList(playedOrder);
        }
        // With -1, the next shuffle pick increments currentIndex to 0, the first history slot.
        currentIndex = -1;
    }

    /**
     * Button state depends on the list position and, in shuffle, on the history: back can stay
     * usable at position 0 if earlier history exists, and forward can stay usable at the last
     * position while currentIndex is below itemMax.
     */
    void updateControls() {
        if (ViewImage.videoList != null && ((ViewImage.videoList.size()) > 0)) {
            int itemMax = ViewImage.videoList.size() - 1;

            // With a single video neither direction can move.
            if (itemMax == 0) {
                activity.streamController.dimForwardButton();
                activity.streamController.dimBackButton();
                return;
            }

            if (activity.getSelectedPosition() == 0) {
                // Example: shuffle with currentIndex 2 and the selected video at position 0 still
                // enables back, since two earlier entries exist in the history.
                if (!ViewImage.shuffleMode || (currentIndex <= 0)) {
                    activity.streamController.enableForwardButton();
                    activity.streamController.dimBackButton();
                } else {
                    activity.streamController.enableForwardButton();
                    activity.streamController.enableBackButton();
                }
            } else if (activity.getSelectedPosition() < itemMax) {
                // In shuffle at a middle position, back depends on the history, not on the list
                // position.
                if (ViewImage.shuffleMode && currentIndex <= 0) {
                    activity.streamController.dimBackButton();
                } else {
                    activity.streamController.enableBackButton();
                }
                activity.streamController.enableForwardButton();
            } else {
                // Example: five videos give itemMax 4, so in shuffle with currentIndex 1 forward
                // stays enabled at the last position because more draws can follow.
                if (ViewImage.shuffleMode && currentIndex < itemMax) {
                    if (currentIndex > 0) {
                        activity.streamController.enableBackButton();
                        activity.streamController.enableForwardButton();
                    } else {
                        activity.streamController.enableForwardButton();
                        activity.streamController.dimBackButton();
                    }
                } else {
                    activity.streamController.enableBackButton();
                    activity.streamController.dimForwardButton();
                }
            }
        }
    }

    /**
     * Steps forward through shuffle history; at its end startPlayback(0, true, true) draws a new
     * random video, or ends the run if none remain.
     */
    void playNextInOrder(int position, boolean forward) {
        if(currentIndex >= (playedOrder.size()-1)) {
            startPlayback(0,true,true);
        } else {
            activity.selectVideo(playedOrder.get(++currentIndex));
            updateControls();
        }
    }

    /**
     * Steps back through history; at the start it only pins currentIndex at 0 and leaves the
     * current video playing.
     */
    void playPreviousInOrder(int position, boolean forward) {
        if(currentIndex > 0) {
            activity.selectVideo(playedOrder.get(--currentIndex));
            updateControls();
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves the selection step items from the adapter's last position, or to step - 1 when there
     * is no adapter. Example: last position 4 with step 1 gives index 5, which the list view gets
     * as headerCount + 5.
     */
    void scrollToItem(int step) {
        final int index;
        if (viewer.videoAdapter == null) {
            index = step - 1;
        } else {
            index = viewer.videoAdapter.getLastPosition() + step;
        }

        final int headerCount = activity.listView.getHeaderViewsCount();
        // Index 0 is passed without the header offset.
        if (index == 0) {
            activity.listView.setSelection(index);
        } else {
            activity.listView.setSelection(headerCount + index);
        }

        // Posting with zero delay queues the selection on the list view's message queue, so it
        // runs after the current UI work, including the setSelection above.
        activity.listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.selectVideo(index);
            }
        }, 0);

        // selectedIndex is moved by step on its own, not set from the computed index.
        viewer.selectedIndex = viewer.selectedIndex+step;
    }

    /**
     * forward=false starts a play-down run at position and records startPosition for the
     * final count. forward=true advances one item.
     */
    void moveToItem(int position, boolean forward) {
        if(!forward){
            clearLists();
            startPosition = position;
            viewer.selectedIndex = position;
            activity.selectVideo(position);
            updateControls();
        } else {
            // selectedIndex, not position, is the running cursor of the run.
            viewer.selectedIndex = viewer.selectedIndex + 1;
            // Example: a run started at 3 over 10 videos moves the cursor to 10 after video 9, and
            // the bubble reports 10 - 3 = 7 videos.
            if(viewer.selectedIndex > ViewImage.videoList.size()-1){
                // past the last item: play-down run is finished
                if(ViewImage.isFullscreen) {
                    viewer.fullscreenController.exitFullscreen();
                    activity.showBubbleDelayed(R.string.icon_playdown, viewer.selectedIndex - startPosition + " " + activity.getResources().getString(R.string.videos) + "   ");
                } else {
                    activity.showBubbleAtIcon(R.string.icon_playdown, viewer.selectedIndex - startPosition+ " " + activity.getResources().getString(R.string.videos) + "   ");
                }
                setPlayMode("ClearAll");
                updateControls();
                return;
            }
            activity.selectVideo(viewer.selectedIndex);
        }
    }

    /**
     * forward=false starts a play-up run at position and records startPosition; forward=true steps
     * back one item.
     */
    void playPrevious(int position, boolean forward){
        if(!forward){
            clearLists();
            startPosition = position;
            viewer.selectedIndex = position;
            activity.selectVideo(position);
            updateControls();
        } else {
            viewer.selectedIndex = viewer.selectedIndex - 1;
            // Example: a run started at 3 reaches -1 after video 0 and reports 3 - (-1) = 4
            // videos.
            if(viewer.selectedIndex<0){
                // before the first item: play-up run is finished
                if(ViewImage.isFullscreen) {
                    viewer.fullscreenController.exitFullscreen();
                    activity.showBubbleDelayed(R.string.icon_playup, startPosition-viewer.selectedIndex+ " " + activity.getResources().getString(R.string.videos) + "   ");
                } else {
                    activity.showBubbleAtIcon(R.string.icon_playup, startPosition-viewer.selectedIndex+ " " + activity.getResources().getString(R.string.videos) + "   ");
                }
                setPlayMode("ClearAll");
                updateControls();
                return;
            }
            activity.selectVideo(viewer.selectedIndex);
        }
    }

    /**
     * Sets the three static mode flags so that at most one is true and shows the matching icon.
     * Any string other than the four cases leaves the flags unchanged and shows a visible but
     * empty indicator.
     */
    void setPlayMode(String mode){
        playingTypeText.setVisibility(View.VISIBLE);
        String playIcon = "";

        switch (mode) {
            case "PlayUP":
                ViewImage.playUpMode = true;
                ViewImage.shuffleMode = false;
                ViewImage.playDownMode = false;
                playIcon = activity.getResources().getString(R.string.icon_playup);
                break;
            case "PlayDOWN":
                ViewImage.playUpMode = false;
                ViewImage.shuffleMode = false;
                ViewImage.playDownMode = true;
                playIcon = activity.getResources().getString(R.string.icon_playdown);

                break;
            case "PlaySHUFFLE":
                ViewImage.playUpMode = false;
                ViewImage.shuffleMode = true;
                ViewImage.playDownMode = false;
                playIcon = activity.getResources().getString(R.string.icon_playshuffle);
                break;
            case "ClearAll":
                ViewImage.playUpMode = false;
                ViewImage.playDownMode = false;
                ViewImage.shuffleMode = false;
                // Controls are refreshed after the flags are cleared, so the shuffle-only button
                // rules no longer apply.
                updateControls();
                playingTypeText.setVisibility(View.INVISIBLE);
        }

        // For ClearAll playIcon stays empty, so the hidden indicator also has no text.
        playingTypeText.setText(playIcon);
        playingTypeText.setTypeface(FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf"));
    }

    /**
     * shuffle=true ignores position and either replays history forward or draws at random;
     * shuffle=false starts a straight run at position and resets both lists and the history.
     */
    void startPlayback(final int position, boolean shuffle, boolean next) {
        if(shuffle) {
            if (playOrder.isEmpty()) {
                // every entry has been played
                if (ViewImage.isFullscreen) {
                    viewer.fullscreenController.exitFullscreen();
                    // The count is the number of distinct videos drawn in this run.
                    activity.showBubbleDelayed(R.string.icon_playshuffle, playedOrder.size() + " " + activity.getResources().getString(R.string.videos) + "   ");
                } else {
                    activity.showBubbleAtIcon(R.string.icon_playshuffle, playedOrder.size() + " " + activity.getResources().getString(R.string.videos) + "   ");
                }
                setPlayMode("ClearAll");
                clearLists();
                updateControls();
            } else {
                // After stepping back through history, next replays the recorded entries before
                // any new draw.
                if (next && currentIndex < playedOrder.size()-1){
                    activity.selectVideo(playedOrder.get(++currentIndex));
                    updateControls();
                } else {
                    //pick a random remaining entry
                    Random generator = new Random();
                    // index is a position in playOrder and value is the video stored there.
                    // Example: pool [1, 4, 6] and index 2 give value 6, leaving [1, 4] and adding
                    // 6 to playedOrder.
                    final int index = generator.nextInt(playOrder.size());
                    final int value = playOrder.get(index);

                    viewer.selectedIndex = value;
                    currentIndex++;
                    activity.selectVideo(value);
                    updateControls();
                    // remove(int) removes by position, so the drawn value leaves the pool.
                    playOrder.remove(index);
                    playedOrder.add(value);
                }
            }
        } else {
            //Straight
            viewer.selectedIndex=position;
            clearLists();
            //Load ordered 0-N
            for (int i = 0; i < ViewImage.videoList.size();i++){
                playOrder.add(i);
            }
            currentIndex=0;
            activity.selectVideo(position);
            updateControls();
            // Because value equals position here, remove(position) takes out exactly the video
            // that just started.
            playOrder.remove(position);
            playedOrder.add(position);
        }
    }

    /**
     * Unlike setPlayMode("ClearAll"), this also runs clearLists, so the shuffle history is reset
     * as well.
     */
    void resetMode() {
        clearLists();
        ViewImage.shuffleMode = false;
        ViewImage.playDownMode = false;
        ViewImage.playUpMode = false;
        playingTypeText.setVisibility(View.INVISIBLE);
        updateControls();
    }

    /**
     * Passes both non-empty lists to ViewImage.clearList but, unlike clearLists, leaves
     * currentIndex as it is.
     */
    public void releaseLists() {
        if(playOrder != null && !playOrder.isEmpty()) {
            ViewImage.clearList(playOrder);
        }
        if(playedOrder != null && !playedOrder.isEmpty()) {
            ViewImage.clearList(playedOrder);
        }
    }
}
