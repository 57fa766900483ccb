/*
 * Switches the ViewImage player screen between fullscreen, normal, minimized-thumbnail and
 * maximized layouts. The constructor finds the views once and reads the text dimensions in pixels.
 * Each mode method then edits those views' layout params and visibility and writes shared static
 * state on ViewImage, mainly minimized and the three text sizes, before asking the activity to
 * update text sizes or refresh its stream. minimize and maximize return at once when the flag
 * already matches, and exitFullscreen reads that flag to choose the thumbnail or full player size.
 */
package com.renmenia.followchannel;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.renmenia.followchannel.cache.ChannelViewHelper;

import java.lang.ref.WeakReference;

public class PlayerLayoutController 
{

    private final WeakReference<ViewImage> activityRef;
    private final ViewImage viewImage;
    
    private LinearLayout infoLayout;
    private LinearLayout fillerLayout;
    private LinearLayout headLayout;
    private RelativeLayout playerImageLayout;
    private LinearLayout fragmentLayout;
    private TextView infoText;
    private Button subscriberButton;
    private TextView rightMenuText;
	private TextView playingTypeText;
	private TextView liveNowText;
	private TextView intoPlayerText;
	private ImageView channelIcon;
    private float maxDescriptionSize;
    private float maxRightTextSize;
    private float maxTitleSize;
    private float descriptionSize;
    private float rightTextSize;
    private float titleSize;
    private float footerSize;
    
    public PlayerLayoutController(ViewImage activity) 
    {
	    this.activityRef   = new WeakReference<ViewImage>(activity);
	    this.viewImage= activityRef.get(); 
	    infoLayout = (LinearLayout)  viewImage.findViewById(R.id.Full_Chanel_Info);
	    fillerLayout =(LinearLayout) viewImage.findViewById(R.id.relleno);
	    headLayout =(LinearLayout) viewImage.findViewById(R.id.head_layout);
	    playerImageLayout =(RelativeLayout) viewImage.findViewById(R.id.player_image);
        fragmentLayout = (LinearLayout) viewImage.findViewById(R.id.LayoutFragment);
        infoText = (TextView) viewImage.findViewById(R.id.Info_TextView);
        subscriberButton = (Button) viewImage.findViewById(R.id.buttonSubscriber);
		rightMenuText = (TextView) viewImage.findViewById(R.id.TextViewRightMenu);
		playingTypeText = (TextView) viewImage.findViewById(R.id.TextViewPlayingType);
		liveNowText = (TextView) viewImage.findViewById(R.id.TextViewLiveNow);
		intoPlayerText = (TextView) viewImage.findViewById(R.id.TextIntoPlayer);
		channelIcon = (ImageView) viewImage.findViewById(R.id.ImageViewChannelIcon);
	    // getDimension returns pixels already scaled for density, which is why these sizes are
	    // later applied with COMPLEX_UNIT_PX.
	    maxDescriptionSize = viewImage.getResources().getDimension(R.dimen.rowvideodescriptionmax);
	    maxRightTextSize = viewImage.getResources().getDimension(R.dimen.rowvideotextrightmax);
	    maxTitleSize = viewImage.getResources().getDimension(R.dimen.rowvideotitlemax);
	    descriptionSize = viewImage.getResources().getDimension(R.dimen.rowvideodescription);
	    rightTextSize = viewImage.getResources().getDimension(R.dimen.rowvideotextright);
	    titleSize = viewImage.getResources().getDimension(R.dimen.rowvideotitle);
	    footerSize = viewImage.getResources().getDimension(R.dimen.ppallistviewfooter);
    }
    public void enterFullscreen()
    {
	    fillerLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    playerImageLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

	    infoLayout.setVisibility(View.GONE);
		rightMenuText.setVisibility(View.INVISIBLE);
		liveNowText.setVisibility(View.INVISIBLE);
        // playingTypeText changes only in play-up, shuffle or play-down mode, and exitFullscreen
        // shows it again under the same test.
        if (ViewImage.playUpMode||ViewImage.shuffleMode||ViewImage.playDownMode) playingTypeText.setVisibility(View.INVISIBLE);
	    viewImage.setFooterHidden(true);
	    headLayout.setVisibility(View.GONE);
	    // A new LayoutParams object replaces the fragment container's params, so it fills the
	    // parent in both directions.
	    fragmentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    viewImage.playerFragment.getView().getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
	    viewImage.youTubePlayer.setFullscreen(true);
	    viewImage.setDialogsHidden(true);
    }
    public void exitFullscreen() 
    {
	    // Dialogs come back only for the full-size player; a minimized player keeps them hidden.
	    if (!ViewImage.minimized) viewImage.setDialogsHidden(false);
	    // The minimized flag picks the size to return to: thumbWidth when minimized, playerWidth
	    // otherwise.
	    fillerLayout.getLayoutParams().width = ViewImage.minimized ? ViewImage.thumbWidth : ViewImage.playerWidth;
	    playerImageLayout.getLayoutParams().height = ViewImage.minimized ? ViewImage.thumbHeight : ViewImage.playerHeight;
	    viewImage.setFooterHidden(false);
	    headLayout.setVisibility(View.VISIBLE);
		rightMenuText.setVisibility(View.VISIBLE);
		liveNowText.setVisibility(View.VISIBLE);
        if (ViewImage.playUpMode||ViewImage.shuffleMode||ViewImage.playDownMode) playingTypeText.setVisibility(View.VISIBLE);
	    viewImage.playerFragment.getView().getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
	    viewImage.youTubePlayer.setFullscreen(false);
	    viewImage.playNextAnimation();
    }
    public void minimize() 
    {
    	if (ViewImage.minimized) return;
        // The chromeless style applies only when keepPlayerStyle is off and the player exists and
        // reports ready.
        if (!ViewImage.keepPlayerStyle && viewImage.isPlayerOk() && viewImage.youTubePlayer!=null) viewImage.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
	    // The larger maximum text sizes go into the static fields before updateTextSizes runs at
	    // the end of this method.
	    ViewImage.descriptionTextSize = maxDescriptionSize;
	    ViewImage.availableTextSize = maxRightTextSize;
	    ViewImage.titleTextSize = maxTitleSize;
	    if (!ViewImage.playerReleased && intoPlayerText!=null) 
	    {
	        intoPlayerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewImage.getResources().getDimension(R.dimen.minhscrollinfoplayer));
	        // The icon is a square four times the small text dimension, so a 12px dimension gives
	        // 48 by 48. requestLayout follows because the params were changed in place.
	        channelIcon.getLayoutParams().width = (int)(viewImage.getResources().getDimension(R.dimen.minhscrollinfoplayer)*4);
	        channelIcon.getLayoutParams().height = (int)(viewImage.getResources().getDimension(R.dimen.minhscrollinfoplayer)*4);
	        channelIcon.requestLayout();
			// The caption width is capped at half the thumbnail, for example 160px for a 320px
			// thumbnail.
			intoPlayerText.setMaxWidth((int)(ViewImage.thumbWidth*.5));
	    }
	    viewImage.handleWindowState ("Minimixe");
	    // Ancho del player
	    fillerLayout.getLayoutParams().width = ViewImage.thumbWidth;
	    playerImageLayout.getLayoutParams().height = ViewImage.thumbHeight;
    	
    	// The flag is set only after the thumbnail sizes are in place. The early return above and
    	// exitFullscreen both read it.
    	ViewImage.minimized = true;
    	
    	if (infoLayout!=null) infoLayout.setVisibility(View.VISIBLE);
    	
        // The footer size is recomputed each time from the stored base footerSize, so repeated
        // mode switches don't add padding on padding.
        viewImage.footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(footerSize, viewImage));
        // useInfoText decides whether the info text or the subscriber button is hidden in the
        // thumbnail; maximize shows the same one again.
        if (ViewImage.useInfoText)
        {
        	if (infoText!=null) infoText.setVisibility(View.GONE);
        }
        else 
        {
        	if (subscriberButton!=null) subscriberButton.setVisibility(View.GONE);
        }
        viewImage.updateTextSizes();
    	
        // The anonymous task's onUpdate uses the controller's viewImage field, not its activity
        // argument, and run is called right away.
        new ViewImage.ViewImageTask(viewImage) 
		{
			
			@Override
			public void onUpdate(ViewImage activity)
			{
	            viewImage.refreshStream();
			}
		}.run();

	}
    public void maximize() 
    {
    	// Mirrors minimize: returns at once unless the player is minimized now.
    	if (!ViewImage.minimized) return;
        if (!ViewImage.keepPlayerStyle && viewImage.isPlayerOk()) viewImage.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
    	
	    // Ancho del player
	    fillerLayout.getLayoutParams().width = ViewImage.playerWidth;
	    playerImageLayout.getLayoutParams().height = ViewImage.playerHeight;
        if (!ViewImage.playerReleased) 
	    {
	        // The icon side is four times the channel-name dimension, so 16px gives 64px, and the
	        // caption may use half the player width.
	        intoPlayerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewImage.getResources().getDimension(R.dimen.ppalchannelname));
	        channelIcon.getLayoutParams().width = (int)(viewImage.getResources().getDimension(R.dimen.ppalchannelname)*4);
	        channelIcon.getLayoutParams().height = (int)(viewImage.getResources().getDimension(R.dimen.ppalchannelname)*4);
	        channelIcon.requestLayout();
			intoPlayerText.setMaxWidth((int)(ViewImage.playerWidth*.50));
	    }

	    ViewImage.descriptionTextSize = descriptionSize;
	    ViewImage.availableTextSize = rightTextSize;
	    // The normal text sizes read in the constructor replace the maximum sizes that minimize
	    // set.
	    ViewImage.titleTextSize = titleSize;
	    viewImage.handleWindowState ("Maximixe");
	    ViewImage.minimized = false;

		infoLayout.setVisibility(View.GONE);
        viewImage.footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(footerSize, viewImage));
        if (ViewImage.useInfoText) infoText.setVisibility(View.VISIBLE);
        else
        {
        	 subscriberButton.setVisibility(View.VISIBLE);
        }
        viewImage.updateTextSizes();
    	new ViewImage.ViewImageTask(viewImage) 
		{
			@Override
			public void onUpdate(ViewImage activity)
			{
	            viewImage.refreshStream();
			}
		}.run();
	}
    public void clearIconBackground()
    {
		// findViewById gives null when the layout lacks the view, so the icon is checked before
		// its background is cleared.
		if (channelIcon!=null)
		{
			BackgroundCompat.setBackgroundCompat(channelIcon, null );
		}
    }

}
