/*
 * Builds and updates the channel header and the horizontally scrolled player panels of a video
 * screen, and starts playback through the activity's YouTubePlayer. The constructor styles header
 * views already in the activity; createVideoItemView, inflatePlaylistItem, createDescriptionView
 * and createLoadingView inflate panels and point shared fields (titleText, videoAvailableText,
 * countryFlag, the buttons, descriptionText, introText) at the newest one, so later calls such as
 * fillVideoInfo or the dim and enable methods act on the panel inflated last. playVideo, playLink,
 * playLiveVideo and playIntro update static state on ViewImage, release the previous wallpaper and
 * player, then load or cue a video. liveMode, liveState, linkMode and flagKey persist between
 * calls and decide whether the header shows channel or live data and whether the country flag is
 * reloaded.
 */
package com.renmenia.followchannel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.squareup.picasso.Picasso;
import com.renmenia.followchannel.adapters.VideoDatabase;
import com.renmenia.followchannel.animation.FrameAnimator;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.cache.PicassoCache;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

/**
 * Video and channel data come from static fields on ViewImage, from VideoDatabase, or from a
 * VideoDetails passed to fillVideoInfo.
 */
public class ChannelInfoPanel {

		/**
		 * Strong reference taken from viewRef in the constructor and dereferenced without null
		 * checks throughout the class.
		 */
		public ViewImage activity;
		private final WeakReference<ViewImage> viewRef;	

		private Picasso picasso;
		private PicassoCache picassoCache; 
		private TextView channelNameText;
		private TextView allInfoText;
		private TextView infoSupText; 
		private TextView introText;			
		private TextView authorizedText;
		private TextView aboutText;
		/**
		 * Static, so it is shared by every instance. An empty string means no current video;
		 * playVideo compares it with the tapped id to tell a repeat tap from a new video.
		 */
		public static String   currentVideoId = "";
		/**
		 * Assigned only in fillVideoInfo, when pendingLoad is set and details were passed in.
		 */
		public VideoDetails videoInfo;
		/**
		 * True after playLink and false after playVideo or playLiveVideo; while true,
		 * fillVideoInfo does not load the channel's country flag.
		 */
		private boolean linkMode = false;
		/**
		 * Country code whose flag was last loaded, or one of the markers "void", "LINK" or "".
		 * fillVideoInfo reloads the flag when ViewImage.channelCountry differs from this value.
		 */
		private String flagKey  = "";
		/**
		 * "Channel" for normal channel playback; playLiveVideo sets "Live_now",
		 * "Live_recomendation" or the mode it is given. getMode exposes it.
		 */
		private String liveMode = "Channel";
		/**
		 * Set by playLiveVideo and cleared by playLink. When true in a live mode, fillVideoInfo
		 * switches the header to the live icon through showLiveState.
		 */
		private boolean liveState;
		private FrameAnimator frameAnimator;
		private ImageView countryFlag;
		private ImageView channelIcon;
		private TextView descriptionText;
		/**
		 * Built once in the constructor. It fades from full opacity to 0.8 over 1500 ms and keeps
		 * the end state; createVideoItemView applies it to each new country flag.
		 */
		private AlphaAnimation fadeAnimation;
		/**
		 * Decides which step buttons apply; this class calls updateControls on it after a new
		 * video is filled in and after the first layout of a panel.
		 */
		private PlaylistController stepController;
		private ChannelViewHelper channelViewHelper;
		private TextView menuIcon;
	    private Button subscribeButton;
	    /**
	     * Rebound to the views of each newly inflated panel, so they refer only to the latest one.
	     */
	    private Button likeButton, dislikeButton,            
                commentsButton, markButton;

	    private Button  backButton,  
	    forwardButton;
	    private ViewImageDialogs dialogs;
	    private LinearLayout stepLayout;
    /**
     * Both are rebound by inflatePlaylistItem and createVideoItemView. fillVideoInfo,
     * sizeFlagImage and updateLayoutForMode need one of those to have run first.
     */
    private TextView titleText, videoAvailableText;


	    
	/**
	 * Must run after the activity's content view is set, because every view looked up here is used
	 * directly. picassoCache must not be null, since getPicasso is called on it at once.
	 */
	public ChannelInfoPanel(ViewImage activity, FrameAnimator frameAnimator, ViewImageDialogs dialogs,
			PlaylistController stepController,
			ChannelViewHelper channelViewHelper, PicassoCache picassoCache) {
		
		// The weak reference is created first, and activity is then read back from it, so both
		// refer to the same activity.
		viewRef =  new WeakReference<ViewImage>(activity);
		this.channelViewHelper = channelViewHelper;
		this.picassoCache = picassoCache;
		this.picasso = picassoCache.getPicasso();
		this.activity =  viewRef.get();
		this.frameAnimator = frameAnimator;
		this.stepController = stepController;
		this.dialogs = dialogs;
	    // The "void" marker makes the first fillVideoInfo compare channelCountry against it and
	    // load the flag when the two differ. resetFlag restores the same marker.
	    this.flagKey = "void";	
		
		// AlphaAnimation takes 1.0 and 0.80 as start and end alpha. fillAfter keeps the flag at
		// 0.80 once the 1500 ms have passed.
		fadeAnimation = new AlphaAnimation(1.0f, 0.80f);
		fadeAnimation.setDuration(1500);
		fadeAnimation.setFillAfter(true);
		
		
		// The menu glyph is a character from an icon font, so its size is set with setTextSize in
		// pixels and its look comes from the typeface.
		menuIcon = (TextView) activity.findViewById(R.id.TextViewRightMenu);
		menuIcon.setText(activity.getResources().getString(R.string.icon_menu_left));	
		menuIcon.setTextColor(Color.argb(180,255,255,255));
		menuIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.menuicon));
		menuIcon.setTypeface( FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf") );		
		menuIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clickability is turned off before the menu opens so a second tap does nothing.
				// Nothing in this class turns it back on.
				menuIcon.setClickable(false);
				ChannelInfoPanel.this.activity.vibrateShort();
				ChannelInfoPanel.this.dialogs.showSubscribeMenu(ViewImage.screenWidth, 0, menuIcon);
			}
		});

	    channelNameText = (TextView) activity.findViewById(R.id.ChanelTitle);
	    channelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalchannelname));
		channelNameText.setTextColor(Color.WHITE);
	    channelNameText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotobold.ttf") );
	    // Caps the title at thumbWidth minus headerSize pixels, with double padding on the left
	    // and single padding on the right.
	    channelNameText.setMaxWidth(ViewImage.thumbWidth - ViewImage.headerSize);
	    channelNameText.setPadding(ViewImage.horizontalPadding * 2, 0,  ViewImage.horizontalPadding, 0);
	    // The divider is a TextView used as a thin bar. It gets horizontalPadding as its width,
	    // three paddings of side margin and half a padding below.
	    LinearLayout.LayoutParams dividerParams =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    dividerParams.setMargins(ViewImage.horizontalPadding * 3, 0, ViewImage.horizontalPadding * 3, ViewImage.horizontalPadding/2);
	    TextView line_divide_bottom = (TextView)activity.findViewById(R.id.line_divide_bottom);
	    line_divide_bottom.setBackgroundColor(0x734da6ff);
	    line_divide_bottom.setLayoutParams(dividerParams);
	    line_divide_bottom.setWidth(ViewImage.horizontalPadding);
	    
	    aboutText = (TextView)activity.findViewById(R.id.AboutChanel);
	    aboutText.setPadding(ViewImage.horizontalPadding, 0,  0, 0);
	    aboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.logoinfochannel));
        aboutText.setTypeface( FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf") );
        aboutText.setTextColor(Color.argb(180,169,169,169));
        // Like the menu icon, this label shows an icon-font glyph rather than words.
        aboutText.setText(activity.getResources().getString(R.string.icon_youtube_cahannel));
	    
	    allInfoText = (TextView)activity.findViewById(R.id.AllInfo);
	    allInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalinfoleftall));
		allInfoText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotomedium.ttf") );		
		allInfoText.setTextColor(Color.argb(0xf5,0xa9,0xa9,0xa9));
		allInfoText.setIncludeFontPadding(false);
		// No font padding and a line-spacing add of -1 pixel pack the lines of this multi-line
		// info block tightly.
		allInfoText.setLineSpacing(-1.0f, 1.0f);
		
		infoSupText = (TextView)activity.findViewById(R.id.Info_TextView);
		infoSupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalinfosup));
		infoSupText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotomedium.ttf") );		
		infoSupText.setTextColor(Color.argb(0xf5,0xa9,0xa9,0xa9));
		infoSupText.setIncludeFontPadding(false);
		infoSupText.setLineSpacing(0.0f, 1.0f);
		
		subscribeButton = (Button)activity.findViewById(R.id.buttonSubscriber);
		subscribeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalsubscriberbuttom));
		subscribeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// An empty accountName means no signed-in user, so a sign-in prompt is shown
				// instead of a subscribe request.
				if(!ViewImage.accountName.equals("")){
					try {
						ChannelInfoPanel.this.activity.showChannelIcon(ChannelInfoPanel.this.activity, ChannelInfoPanel.this.activity.channelIcon, true);
						// The button is disabled before the action is dispatched, so repeated taps
						// cannot send a second request while the first is pending.
						ChannelInfoPanel.this.setSubscribeEnabled(false);
						ChannelInfoPanel.this.activity.handleAction("SubscriberButton");						
					} catch (Exception e) {
					}
				}else{
					ChannelInfoPanel.this.activity.showMessageDialog(R.string.icon_confirm_cancel, 
							ChannelInfoPanel.this.activity.getResources().getString(R.string.sig_in_subscribe), "WHITE");
				}
			}
		});		
		
	    channelIcon = (ImageView) activity.findViewById(R.id.ImageVie_Channel_Icon);
	} 
	
	/**
	 * getDimension returns pixels already scaled for screen density. That is why every caller
	 * pairs it with COMPLEX_UNIT_PX, which avoids scaling a second time.
	 */
	private float dimenPixels(int dimenId){
		return activity.getResources().getDimension(dimenId);
	}
	
	// Renders a vector resource to a bitmap once and keeps it in the drawable cache
	private boolean cacheIcon(Context context, int iconId, int icWidth, int icHeight){

		// The cache key is only the resource entry name and does not include the size. A later
		// call with different dimensions returns true for the bitmap cached earlier.
		String cacheKey = context.getResources().getResourceEntryName(iconId);
		
		if(DrawableCache.getInstance().isCached(cacheKey)){
			return true;
		}
	
		 // Returns true when the icon was cached or has just been rendered, and false only when
		 // the SVG cannot be parsed.
		 try {
			 
			    SVG svg = SVG.getFromResource(context, iconId);
	    	
			    // Sets the SVG document size in pixels so renderToCanvas fills the icWidth by
			    // icHeight bitmap.
			    svg.setDocumentWidth(icWidth);
			    svg.setDocumentHeight(icHeight);
			    
			    // ARGB_8888 keeps the alpha channel, so areas the SVG leaves transparent stay
			    // transparent.
			    Bitmap bitmap = Bitmap.createBitmap(icWidth,
			    		icHeight, Bitmap.Config.ARGB_8888);

			    Canvas canvas = new Canvas(bitmap);
			    svg.renderToCanvas(canvas);
			    
		        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		                     
		        drawable.draw(canvas);
		        
		        DrawableCache.getInstance().cacheDrawable(cacheKey, drawable);
        
	        } catch (com.caverock.androidsvg.SVGParseException e) {
	        	
	        	return false;
	        		}   

	 return true;
	}
		
	/**
	 * When the previous state was PLAYING or BUFFER, loadVideo starts ViewImage.startVideoId at
	 * startTime at once. Otherwise cueVideo only prepares it, and the player style is set back to
	 * DEFAULT 2000 ms later through a runnable posted on the list view.
	 */
	private void cueOrLoadVideo() {
		if(ViewImage.playbackState.equals("PLAYING") || ViewImage.playbackState.equals("BUFFER")){
			activity.youTubePlayer.loadVideo(ViewImage.startVideoId, ViewImage.startTime);
		}else{
			activity.youTubePlayer.cueVideo(ViewImage.startVideoId, ViewImage.startTime);				
			activity.listView.postDelayed(new Runnable(){
				
					public void run() {
						activity.youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);						
					}
			}, 2000);		
		}
	}	
	
	/**
	 * Clears what the previous video left on screen: held icons, the player's wallpaper
	 * background, and a visible wallpaper image, which fades out first. Each step also widens the
	 * player fragment's view back to MATCH_PARENT.
	 */
	private void releasePlayer() {
			if(activity.iconHolder != null){
				activity.releaseIcons();
				System.gc();
			}
			if(activity.videoView != null){
				BackgroundCompat.setBackgroundCompat(activity.wallImage, null);
				activity.releasePlayer();
				activity.unbindDrawables(activity.wallImage);
				activity.playerFragment.getView().getLayoutParams().width = LayoutParams.MATCH_PARENT;
			}
			// isShown is true only when the view and all of its ancestors are visible, so a hidden
			// wallpaper is not animated.
			if(activity.wallImage != null && activity.wallImage.isShown()){
				Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fadeoutplay);
				activity.wallImage.startAnimation(fadeOut);
				// The wallpaper is cleared, hidden and unbound only when the fade ends, so the
				// animation can run on the image it removes.
				fadeOut.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
		        	public void onAnimationRepeat(Animation animation) {
		        	}
		        	public void onAnimationEnd(Animation animation) {
						BackgroundCompat.setBackgroundCompat(activity.wallImage, null);
						activity.wallImage.setVisibility(View.GONE);
		  				activity.unbindDrawables(activity.wallImage);
						activity.playerFragment.getView().getLayoutParams().width = LayoutParams.MATCH_PARENT;			
		        	}	
				});		
			}
		}
		
	    /**
	     * A 1.0-to-1.0 alpha animation with fillAfter replaces the 0.2 dim animation that
	     * dimButtons leaves on the mark button.
	     */
	    private void enableMarkButton() {
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
			alpha.setFillAfter(true);
  		    markButton.startAnimation(alpha);
  		    markButton.setEnabled(true);
		}
		
        /**
         * Records channelCountry in flagKey first, so the next fillVideoInfo for the same country
         * skips this method. An empty country loads the generic flag drawable and adds no click
         * listener.
         */
        private void loadFlag(){
    	        
    	        	 flagKey = ViewImage.channelCountry;
                     if(ViewImage.channelCountry.equals("")){
                    	 channelViewHelper.loadIconImage(activity, R.drawable.flag, countryFlag);
                     }else{
                    	 channelViewHelper.loadFlagImage(activity, ViewImage.channelCountry, countryFlag);
                    	 
                    	 // Tapping a real country's flag shows that country's name in a dialog.
                    	 countryFlag.setOnClickListener(new OnClickListener() {
                     		public void onClick(View v) {
                     			ChannelInfoPanel.this.activity.showMessageDialog(R.string.icon_inf, 
                     					 ChannelViewHelper.getCountryName(ChannelInfoPanel.this.activity, ViewImage.channelCountry), "BLUE");
                     		}
                     	});
                     }
            
        }
		

	    // Sizes the flag relative to the info text height, capped at 27dp
	    private void sizeFlagImage() {
	    	// measure(0, 0) passes UNSPECIFIED for both sides, so the measured height is the
	    	// text's natural height. For example, 40 px gives a flag 24 px high and (int)(24 +
	    	// 14.64) = 38 px wide.
	    	videoAvailableText.measure(0, 0);
	        int textHeight = (int) (videoAvailableText.getMeasuredHeight() * 0.6f);
            LayoutParams params = countryFlag.getLayoutParams();
            // The cap is 27 dp in pixels. At density 3 it is 81, so a measured 150 px becomes
            // (int)(150 × 0.6) = 90 and is cut to 81, giving a width of (int)(81 + 49.41) = 130.
            if(textHeight > 27 * ViewImage.density) textHeight = (int) (27 * ViewImage.density);
            params.width = (int) (textHeight + textHeight * 0.61d);
            params.height = textHeight;
            countryFlag.setLayoutParams(params);
		}
		
	/**
	 * Builds a preview panel for one list entry, not the full player panel. Like, dislike, mark
	 * and step buttons are hidden, and the comments button holds a "0" placeholder. It rebinds the
	 * same shared fields as createVideoItemView.
	 */
	@SuppressLint("InflateParams") public View inflatePlaylistItem(int resource, int index, String mode) {
			
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.hscroll_playvideo, null);  
			titleText=(TextView)view.findViewById(R.id.TextView_Title);
			titleText.setTextColor(Color.WHITE);
			titleText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotobold.ttf") );
			titleText.setPadding(ViewImage.horizontalPadding, 0, 0, 0);
				
			videoAvailableText=(TextView)view.findViewById(R.id.TextView_Video_available);
			videoAvailableText.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0, 0);
			videoAvailableText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotoregular.ttf") );
			videoAvailableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollinfoplayer));			
			countryFlag = (ImageView)view.findViewById(R.id.imageViewCountryFlag);
			
			
			// "Playlist_SelectDialog" reads the entry at index from ViewImage.savedList; any other
			// mode reads ViewImage.liveList. The date line shows the loading text in place of a
			// view count.
			if(mode.equals("Playlist_SelectDialog")){
				titleText.setText(ViewImage.savedList.get(index).getTitle());
				videoAvailableText.setText(ChannelViewHelper.buildHighlightSpannable(activity.getResources().getString(R.string.published), 
					ChannelViewHelper.formatDate(ViewImage.savedList.get(index).getPublishedAt(), DateFormat.LONG), "", activity.getResources().getString(R.string.loading), true));
			}else{
				titleText.setText(ViewImage.liveList.get(index).getTitle());
				videoAvailableText.setText(ChannelViewHelper.buildHighlightSpannable(activity.getResources().getString(R.string.published), 
				ChannelViewHelper.formatDate(ViewImage.liveList.get(index).getPublishedAt(), DateFormat.LONG), "", activity.getResources().getString(R.string.loading), true));								 				 						
			}			
			
			
            // The generic flag drawable fills the slot until fillVideoInfo loads a real one.
            channelViewHelper.loadIconImage(activity, R.drawable.flag, countryFlag);
            likeButton  = (Button)view.findViewById(R.id.ButtonLike);
            likeButton.setVisibility(View.GONE);
            dislikeButton  = (Button)view.findViewById(R.id.PlayOptions);
            dislikeButton.setVisibility(View.GONE);            

            commentsButton  = (Button)view.findViewById(R.id.ButtonComments);
            commentsButton.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_reply_hide, "0", 
            		"#5900ff00", "#a8a8a8", 2));
            // INVISIBLE rather than GONE, so the comments button keeps its space in the row.
            commentsButton.setVisibility(View.INVISIBLE);

            markButton = (Button)view.findViewById(R.id.mark);
            markButton.setVisibility(View.GONE);
            backButton  = (Button)view.findViewById(R.id.step_back);
            backButton.setVisibility(View.GONE);
            forwardButton = (Button)view.findViewById(R.id.step_forward);
            forwardButton.setVisibility(View.GONE);            
           
            stepLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutStep);
            authorizedText = (TextView) view.findViewById(R.id.TextViewNameBottom);
            // A smaller text size is used once a user is signed in, because the line then holds
            // the account name.
            if(ViewImage.accountName.equals("")){
            	authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer));                     	
            }else
            {
            	authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrolltextuser));                          	
            }
            authorizedText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotomedium.ttf") );
			authorizedText.setTextColor(activity.getApplication().getResources().getColor(R.color.link));			
			authorizedText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
    				// accountPickerOpen stops a second tap from opening another account picker. It is
    				// cleared outside this class.
    				if(!ViewImage.accountPickerOpen){
    					ViewImage.accountPickerOpen = true;
    					activity.vibrateShort();
	                    activity.startAccountPicker();                 
    				}
				}
			});  
			
	        // With no account name, the authorized line is built with an empty account and made
	        // visible so the user can tap it to sign in.
	        if(ViewImage.accountName.equals("")){
	               authorizedText.setText(ChannelViewHelper.buildLinkSpannable(activity.getResources().getString(R.string.authorized),
	            		   activity.getResources().getString(R.string.app_name), ViewImage.accountName));   		
	               authorizedText.setVisibility(View.VISIBLE);
	        }	      
	        // updateLayoutForMode runs next. Outside compact layout it makes stepLayout visible
	        // again and rewrites authorizedText.
	        stepLayout.setVisibility(View.INVISIBLE);
            
	        updateLayoutForMode();
	        
			return view;
	}
		
	/**
	 * Makes the next fillVideoInfo in channel mode reload the flag, unless linkMode is set.
	 */
	public void resetFlag() {
		this.flagKey = "void";
		
	}
	
	
	/**
	 * Plays a video opened from a link. It leaves any live mode, marks link mode, clears play
	 * modes, releases the old player, starts the activity's update task for the id, then loads the
	 * video.
	 */
	public void playLink(String videoId) {
		if(!ViewImage.hasPlayer){
			activity.showPlayerError();
		}else{
			ViewImage.lastAction = "FillLayoutPlayVideoFromLink";
			ViewImage.introPlaying = false;
			
			// Leaving a live mode puts the channel's title and thumbnail back in the header before
			// liveMode returns to "Channel".
			if(liveMode.equals("Live_now") || liveMode.equals("Live_recomendation")){
				restoreChannelInfo();
				liveMode = "Channel";
				
			}
			
			liveState = false;
	        
			if(!ViewImage.compactLayout && activity.youTubePlayer != null) 	activity.youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);
	        
	        linkMode = true;
			// linkMode plus the "LINK" marker keep fillVideoInfo from loading a channel flag. In
			// "UpdateInFromLink" mode fillVideoInfo shows the link icon in its place.
			flagKey = "LINK";
			
			activity.setPlayMode("ClearAll");				

			currentVideoId =  videoId;
			// pendingLoad makes the next fillVideoInfo that receives a VideoDetails use it instead
			// of reading VideoDatabase.
			ViewImage.pendingLoad = true;
	        
	        // Stops the thumbnail animation left by the previous playVideo, since no thumbnail was
	        // tapped here.
	        frameAnimator.stopCurrent();
	        
	        releasePlayer(); 
	        
	        activity.setHeaderMode(3);

			activity.startUpdateInFromLinkTask(videoId);
			
			// With no start video, or with useStartTime off, the linked id loads from the
			// beginning. Otherwise cueOrLoadVideo loads or cues ViewImage.startVideoId at
			// ViewImage.startTime.
			if(ViewImage.startVideoId.equals("") || !ViewImage.useStartTime) {
				activity.youTubePlayer.loadVideo(videoId);
			}else{
				cueOrLoadVideo();
			}
			activity.sendEvent("control", "PlayLink:" + videoId);					
		}
	}		
	
	
    /**
     * Handles a tap on a video thumbnail. A new id animates the thumbnail, fills the info panel
     * and loads the video. A tap on the current id resumes, restarts or pauses it without
     * refilling the panel.
     */
    public void playVideo(String videoId, View thumbView, boolean swapOnTouch, ListView listView) {
    	
    	// The trailer id is cleared, so after playIntro a tap on the trailer's own thumbnail
    	// counts as a new video.
    	if(currentVideoId.equals(ViewImage.trailerVideoId)) currentVideoId = ""; 
    	activity.checkLiveAndSubscriber();  
    	
	    if(!ViewImage.hasPlayer){
	    	activity.showPlayerError();
	    }else{
	    	ViewImage.lastAction = "FillLayoutPlayVideo";
	    	activity.youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);
	    	
	    	ViewImage.introPlaying = false;

	        if(liveMode.equals("Live_now") || liveMode.equals("Live_recomendation")){
				restoreChannelInfo();
				liveMode = "Channel";
			}
	    	
	    	linkMode = false;
	    	ViewImage.pendingLoad = false;
	    	
	    	// Only a different video starts the thumbnail animation and sets the player state to
	    	// PLAYING. With swapOnTouch, an active play-down, play-up or shuffle mode is cleared.
	    	if(!currentVideoId.equals(videoId)){
		    	frameAnimator.onPlayClick(thumbView);
	            ViewImage.playerState = ViewImage.PlayerState.PLAYING;
		    	if(swapOnTouch && (ViewImage.playDownMode || ViewImage.playUpMode || ViewImage.shuffleMode)){  
					activity.setPlayMode("ClearAll");					
				}
	    	}

	    	if(!ViewImage.compactLayout && activity.youTubePlayer != null) 	activity.youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);
	        
			// In an ordered or shuffle mode the list scrolls to the selected entry, so the playing
			// video stays in view.
			if(ViewImage.playDownMode || ViewImage.playUpMode || ViewImage.shuffleMode){ 
				if(listView != null ){
					int offset = listView.getHeaderViewsCount();
                    int selectedPos =  activity.getSelectedPosition();
					// A selection of -1 ends the method here, before releasePlayer and before any
					// load.
					if(selectedPos == -1) return;
					// Position 0 is kept as the list top. Any other position is
					// getSelectedPosition() plus the header count, so 1 header and selection
					// 4 give 5.
					if(selectedPos != 0){
						selectedPos = offset + activity.getSelectedPosition();
					}
					listView.setSelection(selectedPos);							 						
				}
			}	

			// Runs for both new and repeated videos, so the wallpaper is removed before either
			// resumes or starts.
			releasePlayer(); 

			// Same video again: resume or restart it, or pause it when touched while playing
			if(currentVideoId.equals(videoId)){    						
				// When not playing, a STOPED player reloads from the start or from savedVideoTime
				// depending on startFromBeginning, and any other state calls play(). When playing,
				// a swapOnTouch tap pauses and shows default controls; otherwise nothing happens.
				if(!activity.youTubePlayer.isPlaying()){
					if(ViewImage.playerState == ViewImage.PlayerState.STOPED){
						if(ViewImage.startFromBeginning){
							activity.youTubePlayer.loadVideo(videoId);
						}else{
							activity.youTubePlayer.loadVideo(videoId, ViewImage.savedVideoTime);
						}
					}else{
						activity.youTubePlayer.play();
					}
				}else if(activity.youTubePlayer.isPlaying() && swapOnTouch){
						activity.youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);
						activity.youTubePlayer.pause();
				}else{
					return;
				}
				return;
			}
			
			// Set before fillVideoInfo so the current id is already updated while the panel is
			// refilled. pendingLoad is false on this path, so the details come from VideoDatabase.
			currentVideoId =  videoId;			
			fillVideoInfo(videoId, null, "normal");			
			
			// The step buttons are refreshed for the new selection before loading starts.
			stepController.updateControls();

			if(ViewImage.startVideoId.equals("") || !ViewImage.useStartTime) {
				activity.youTubePlayer.loadVideo(videoId);
			}else{
				cueOrLoadVideo();
			}
		}
	  }
    
	
	/**
	 * Writes one video's title, date and counts into the most recently inflated panel. Live modes
	 * dim the step and mark buttons, may switch the header to live, and show the generic flag.
	 * Channel mode re-enables the mark button.
	 */
	public void fillVideoInfo(String videoId, VideoDetails videoDetails, String mode) {
		activity.setHeaderMode(1);

		if(liveMode.equals("Live_now") || liveMode.equals("Live_recomendation")){
			dimButtons();
			if(liveState){
				showLiveState();
			}
			channelViewHelper.loadIconImage(activity, R.drawable.flag, countryFlag);				
		}else{
			enableMarkButton();
		}
		
		// The link icon is loaded only for the link update in channel mode; live playback keeps
		// the generic flag set above.
		if(mode.equals("UpdateInFromLink") && liveMode.equals("Channel"))
			channelViewHelper.loadIconImage(activity, R.drawable.link, countryFlag);				
		
		VideoDetails videoPlayInfo = null;
		
		// Passed details are used only while pendingLoad is set; otherwise the record is read from
		// VideoDatabase. The result must not be null, because getTitle is called on it next.
		if(ViewImage.pendingLoad && videoDetails != null){
			videoPlayInfo = videoDetails;
			videoInfo = videoPlayInfo;
		}else{
			videoPlayInfo = VideoDatabase.getVideo(activity, videoId);
		}

		activity.setStatus("FillVideoPlayInfo 1: " + mode);

		titleText.setText(videoPlayInfo.getTitle().trim(), TextView.BufferType.SPANNABLE);
		
        // The last argument is true only in "normal" mode, which is the mode playVideo passes.
        videoAvailableText.setText(ChannelViewHelper.buildHighlightSpannable(activity.getResources().getString(R.string.published), 
	   			 		        ChannelViewHelper.formatDate(videoPlayInfo.getPublishedAt(), DateFormat.LONG), videoPlayInfo.getViewCount(), 
	   			 		       activity.getResources().getString(R.string.views), mode.equals("normal")));
								
		// The flag is sized before it may be reloaded, using the text just set.
		sizeFlagImage();
		
		// Reloads the flag only for channel playback outside link mode, and only when the country
		// differs from the one already shown.
		if(!ViewImage.channelCountry.equals(flagKey) && !linkMode && liveMode.equals("Channel"))
			loadFlag();		
		
		activity.setStatus("FillVideoPlayInfo 2: " + mode);
		
		// Each button gets its own LayoutParams. With horizontalPadding 8, like gets a left margin
		// of 8, dislike gets 24 on both sides, and comments gets 24 on the right.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
    		layoutParams.leftMargin = ViewImage.horizontalPadding;
    		likeButton.setLayoutParams(layoutParams);
    		likeButton.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_like_norm, videoPlayInfo.getLikeCount(), 
                  "#734da6ff", "#a8a8a8", 2));	    		

    		layoutParams = new LinearLayout.LayoutParams(
      		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
    		layoutParams.leftMargin = ViewImage.horizontalPadding * 3;
    		layoutParams.rightMargin = ViewImage.horizontalPadding * 3;
    		dislikeButton.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_dislike_norm, videoPlayInfo.getDislikeCount(), 
                  		  "#73ff0000", "#a8a8a8", 2));	    		
    		dislikeButton.setLayoutParams(layoutParams);
    		
        	
    		activity.setStatus("FillVideoPlayInfo 3: " + mode);
    		
    		layoutParams = new LinearLayout.LayoutParams(
      		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
    		layoutParams.rightMargin = ViewImage.horizontalPadding * 3;
    	    commentsButton.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_reply_hide, 
    	    					   videoPlayInfo.getCommentCount(), "#5900ff00", "#a8a8a8", 2));
    	    commentsButton.setLayoutParams(layoutParams);
    		
	}
	/**
	 * Plays a live or recommended live video. It fixes liveMode, leaves link mode, resets the flag
	 * marker, clears play modes, releases the old player, starts the update task and loads the id.
	 */
	public void playLiveVideo(String videoId, boolean liveState, String mode){
		
		if(!ViewImage.hasPlayer){
			activity.showPlayerError();
		}else{
			ViewImage.lastAction = "FillLayoutPlayVideoFromLiveWorld";
			ViewImage.introPlaying = false;
			this.liveState = liveState;
		
			// "Live_now" and "Live_recomendation" are always taken. Any other mode is taken only
			// while liveMode is still "Channel". For example, liveMode "Live_now" with mode "x"
			// stays "Live_now", while "Channel" with mode "x" becomes "x".
			if(mode.equals("Live_now"))
				liveMode = "Live_now";
		
			if(mode.equals("Live_recomendation"))
				liveMode = "Live_recomendation";
			
			if(liveMode.equals("Channel"))
				liveMode = mode;
			
			// Without a live state the channel header is restored. With one, it is left for
			// fillVideoInfo to switch to the live header.
			if((liveMode.equals("Live_now") || liveMode.equals("Live_recomendation")) && !liveState){
				restoreChannelInfo();
			}
			
			linkMode = false;
			// resetFlag runs right after, so flagKey ends as "void".
			flagKey = "";
			resetFlag();
			
			if(!ViewImage.compactLayout && activity.youTubePlayer != null) 	activity.youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);
		
			activity.setPlayMode("ClearAll");				
		
			currentVideoId = videoId;			
			ViewImage.pendingLoad = true;
			frameAnimator.stopCurrent();
			releasePlayer();

			activity.startUpdateInFromLinkTask(videoId);				
		
			if(ViewImage.startVideoId.equals("") || !ViewImage.useStartTime) {
				activity.youTubePlayer.loadVideo(videoId);
			}else{
				cueOrLoadVideo();
			}
			activity.sendEvent("control", "PlayLive:" + videoId);					
		}
	}
	
	/**
	 * Null-safe, so it can be called before the constructor has finished binding views.
	 */
	public void setSubscribeEnabled(boolean enable){
		if(subscribeButton != null)		subscribeButton.setEnabled(enable);		
	}

	/**
	 * Builds the description panel as a list item exactly playerWidth wide, with the trailer skip
	 * line hidden until setIntroVisible(true).
	 */
	public View createDescriptionView() {

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.hscroll_description, null);  

		LayoutParams layoutParams = new AbsListView.LayoutParams(ViewImage.playerWidth, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);

		introText=(TextView)view.findViewById(R.id.IntroSkip);
		introText.setPadding(ViewImage.horizontalPadding * 2, 0, 
								 ViewImage.horizontalPadding * 2, 0);
		introText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.dialogchanneltitle));
		introText.setTextColor(0xffd8d8d8);
		introText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalchanneldescription));
		// Tapping the skip line ends the trailer through the activity.
		introText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.vibrateShort();
				activity.endIntro();
			}
		});		
		
		introText.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_confirm_cancel, " " + activity.getResources().getString(R.string.channeltrailer), 
				"#FFCC0000", "#FFFFFFFF", 1));
		introText.setVisibility(View.GONE);		
		
	    descriptionText = (TextView)view.findViewById(R.id.TextView_Title);
	    descriptionText.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
	    descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalchanneldescription));
	    
		descriptionText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotoregular.ttf") );		
	    descriptionText.setTextColor(0xffd8d8d8);
		descriptionText.setLinkTextColor(Color.YELLOW);
		// An empty channelTitle means no channel is loaded yet, so fixed guidance text is shown in
		// place of the channel description.
		if(ViewImage.channelTitle.equals(""))
	    	descriptionText.setText("Find your favorite YouTUBE channel, select it and wait to load information can then view your videos by pressing the thumbnail images", TextView.BufferType.SPANNABLE);
		else
		   	descriptionText.setText(ViewImage.channelDescription, TextView.BufferType.SPANNABLE);
	    // ScrollingMovementMethod lets a long description scroll inside the TextView.
	    descriptionText.setMovementMethod(new ScrollingMovementMethod());  
		
		return view;
	}
	

	
	/**
	 * Before any panel exists, authorizedText is null and the result is reported in a dialog: the
	 * authorized line when signed in, otherwise the sign-in prompt.
	 */
	public void updateAuthorizedText(final String mode) {

		if(authorizedText == null){	 
				if(ViewImage.accountName != null && !ViewImage.accountName.equals("")){
					activity.showMessageDialog(R.string.icon_confirm_check,	
							ChannelViewHelper.buildLinkSpannable(activity.getResources().getString(R.string.authorized),
							activity.getResources().getString(R.string.app_name), ViewImage.accountName).toString(), "BLUE");

				}else{
					activity.showMessageDialog(R.string.icon_confirm_cancel,
							activity.getResources().getString(R.string.sig_in_subscribe), "WHITE");									
				}
	    }else{
	    
				// "removeuser" turns the line back into the sign-in text only while it is visible.
				// Every other case shows the account line with the sign-in drawable on its left.
				if(mode.equals("removeuser") && authorizedText.getVisibility() == View.VISIBLE){
					authorizedText.setText(activity.getResources().getString(R.string.sign_in));					
				}else{
						authorizedText.setText(ChannelViewHelper.buildLinkSpannable(activity.getResources().getString(R.string.authorized),
    	    		activity.getResources().getString(R.string.app_name), ViewImage.accountName));   		
 
					authorizedText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.sigin_button),null,null,null);	
					authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrolltextuser));
				}
			}
	}	
	

	/**
	 * introText is bound only by createDescriptionView or createLoadingView, so one of them must
	 * run first.
	 */
	public void setIntroVisible(boolean active) {
		introText.setVisibility(active ? View.VISIBLE : View.GONE);
		
	}

	/**
	 * Same layout as the description panel, showing only the loading text. It rebinds introText
	 * and descriptionText, so showDescription and showChannelState then write into this panel.
	 */
	public View createLoadingView() {

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.hscroll_description, null);  
		
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewImage.playerWidth, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		
		introText=(TextView)view.findViewById(R.id.IntroSkip);
		introText.setVisibility(View.GONE);		
		
	    descriptionText = (TextView)view.findViewById(R.id.TextView_Title);
 	    descriptionText.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
 	    descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.ppalchanneldescription));
	    
		descriptionText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotoregular.ttf") );		
	    descriptionText.setTextColor(0xffd8d8d8);
		descriptionText.setLinkTextColor(Color.YELLOW);
    	descriptionText.setText(activity.getResources().getString(R.string.loading), TextView.BufferType.SPANNABLE);
	    descriptionText.setMovementMethod(new ScrollingMovementMethod());  

	    return view;
	  }

	/**
	 * Offline shows the app's launcher image and an offline message in descriptionText. Online
	 * shows the app name and channel icon, loaded with the cached channel icon as placeholder.
	 */
	public void showChannelState(boolean offline) {
	   
		  channelNameText.setText(offline ? activity.getResources().getString(R.string.dedicated_channel) :
			     activity.getResources().getString(R.string.app_name) + " by Acme Studio");
		  picasso.load(offline ? R.drawable.ic_launcher :  R.drawable.iconchannel )
		  		 .fit()
		  		 .centerCrop()	
				 .placeholder(DrawableCache.getInstance().loadDrawable(activity, R.drawable.iconchannel))
				 .into(channelIcon);
		  
		  if(offline){
			  descriptionText.setText("No hay CONEXIÓN A INTERNET, abra la aplicación cuando lo solucióne\n"
			  		+ "y disfrute de todo nuetro contenido...", TextView.BufferType.SPANNABLE);
		  }  
	}

	/**
	 * isShown is false when the view or any ancestor is hidden or detached, so this reports what
	 * is actually on screen.
	 */
	public boolean isIntroShown() {
		return   (introText.isShown());
	}

	/**
	 * Fills the header from the channel fields on ViewImage. The circular thumbnail is loaded only
	 * when a thumbnail URL is set, otherwise the previous image stays.
	 */
	public void fillChannelInfo() {
		
	    channelNameText.setText(ViewImage.channelTitle.trim());

	    infoSupText.setText(ChannelViewHelper.buildDetailSpannable(activity, activity.getResources().getString(R.string.icon_confirm_check), 
					  " " + " " + activity.getResources().getString(R.string.subscribed), ViewImage.subscriberCountText, activity.getResources().getString(R.string.subscribers)));		   
					  
		allInfoText.setText(ChannelViewHelper.buildTextSpannable(activity.getResources().getString(R.string.joined),
			  	ChannelViewHelper.formatDate(ViewImage.channelPublishedAt, DateFormat.SHORT) , ViewImage.viewCountText, activity.getResources().getString(R.string.views),
			  	ViewImage.subscriberCountText, activity.getResources().getString(R.string.subscribers), ViewImage.videoCountText, 
			  	activity.getResources().getString(R.string.videos)));
	
		if(!ViewImage.channelThumbnail.equals(""))
			channelViewHelper.loadCircleChannelImage(activity, ViewImage.channelThumbnail, channelIcon, null, false);
		
		subscribeButton.setText(ChannelViewHelper.buildCommentSpannable(activity, R.string.icon_play_youtube, activity.getResources().getString(R.string.subscribe), 
				"#ffffff", "#ffffff", 1));
		  
		activity.updateInfoText();
	}

	/**
	 * Plays the channel trailer. Setting currentVideoId to the trailer id lets playVideo treat a
	 * later thumbnail tap as a new video.
	 */
	public void playIntro() {
		if(!ViewImage.hasPlayer){
			activity.showPlayerError();
		}else{

			ViewImage.lastAction = "PlayIntro";			
			ViewImage.introPlaying = true;

			showDescription();
			
			// The wallpaper is hidden at once, without releasePlayer's fade, before the player is
			// widened.
			activity.wallImage.setVisibility(View.GONE);
			activity.playerFragment.getView().getLayoutParams().width = LayoutParams.MATCH_PARENT;
			
			currentVideoId = ViewImage.trailerVideoId;
        	activity.youTubePlayer.setPlayerStyle(PlayerStyle.CHROMELESS);

        	// With a start video and useStartTime, the trailer loads at ViewImage.startTime;
        	// otherwise it loads from the beginning.
        	if(ViewImage.startVideoId.equals("") || !ViewImage.useStartTime) {
				activity.youTubePlayer.loadVideo(ViewImage.trailerVideoId);
			}else{
				activity.youTubePlayer.loadVideo(ViewImage.trailerVideoId, ViewImage.startTime);				
			}
		}
	}	
	
	public String getMode(){
		return liveMode;
	}
		
	public void showDescription() {
	
		descriptionText.setText(ViewImage.channelDescription);
		
	}

	/**
	 * Switches the header to live: it caches the live SVG as a headerSize square, titles the
	 * header as live, and hides the subscribe button and the subscriber line.
	 */
	public void showLiveState() {
		
		boolean isCached = cacheIcon(activity, R.raw.live, ViewImage.headerSize, ViewImage.headerSize);  
		
		channelNameText.setText(activity.getResources().getString(R.string.live));
		subscribeButton.setVisibility(View.INVISIBLE);
		infoSupText.setVisibility(View.INVISIBLE);
		
		(isCached ? picasso.load("url")
				  		 .error(DrawableCache.getInstance().loadDrawable(activity, R.raw.live)) : 
				         picasso.load(R.drawable.iconchannel)
				         .fit()
				         .centerCrop()).into(channelIcon);
	}


	/**
	 * Puts the channel title and circular thumbnail back after live mode and refreshes the info
	 * text through the activity.
	 */
	public void restoreChannelInfo() {
		
	    channelNameText.setText(ViewImage.channelTitle.trim());
	    
	    activity.updateInfoText();
		
	    channelViewHelper.loadCircleChannelImage(activity, ViewImage.channelThumbnail, channelIcon, null, false);
	}

	/**
	 * Builds the full player panel with like, dislike, comments, mark and step buttons, each wired
	 * to the activity or the step controller. It replaces the shared view references, so older
	 * panels stop receiving updates.
	 */
	@SuppressLint("InflateParams") public View createVideoItemView() {
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.hscroll_playvideo, null);  
		
		titleText=(TextView)view.findViewById(R.id.TextView_Title);
		titleText.setTextColor(Color.WHITE);
		titleText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotobold.ttf") );
		titleText.setPadding(ViewImage.horizontalPadding, 0, 0, 0);
			
		videoAvailableText=(TextView)view.findViewById(R.id.TextView_Video_available);
		videoAvailableText.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0, 0);
		videoAvailableText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotoregular.ttf") );
		videoAvailableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollinfoplayer));			
		countryFlag = (ImageView)view.findViewById(R.id.imageViewCountryFlag);
		countryFlag.startAnimation(fadeAnimation);

	    likeButton  = (Button)view.findViewById(R.id.ButtonLike);
	    likeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer));
	    likeButton.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) { 	
	    		// Signed-out users get a prompt, and a like task already running gets a loading
	    		// notice. Otherwise the channel icon is shown and the like action is dispatched.
	    		if(ViewImage.accountName.equals("")){
					activity.showMessageDialog(R.string.icon_confirm_cancel,
							activity.getResources().getString(R.string.sig_in_like), "WHITE");												    			    			
	    		}else if (activity.isLikeTaskRunning()){
					activity.showMessageDialog(R.string.icon_confirm_cancel,
			                activity.getResources().getString(R.string.ilikethis) +
			                "\n" + activity.getResources().getString(R.string.loading), "BLUE");														    	
	    		}else if (!activity.isLikeTaskRunning()){
						try {
								activity.showChannelIcon(activity, activity.channelIcon, true);
								activity.handleAction("LikeButton");
						} catch (Exception e) {}
	    		}else{
					activity.showMessageDialog(R.string.icon_confirm_cancel,
			                activity.getResources().getString(R.string.idislikethis) +
			                "\n" + activity.getResources().getString(R.string.loading), "BLUE");
	    		}
	    	}			
	    });		
	    
	    dislikeButton  = (Button)view.findViewById(R.id.PlayOptions);
	    dislikeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer));
	    dislikeButton.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) { 
	    		// Same sequence as like, but it dispatches the dislike action.
	    		if(ViewImage.accountName.equals("")){
					activity.showMessageDialog(R.string.icon_confirm_cancel,
	                        activity.getResources().getString(R.string.sig_in_dontlike), "WHITE");						    			
	            }else if (activity.isLikeTaskRunning()){
	                    activity.showMessageDialog(R.string.icon_confirm_cancel,
	                                activity.getResources().getString(R.string.idislikethis) +
	                                "\n" + activity.getResources().getString(R.string.loading), "BLUE");														                          
	            }else if (!activity.isLikeTaskRunning()){
                        try {
                                activity.showChannelIcon(activity, activity.channelIcon, true);
                                activity.handleAction("DisLikeButton");
                        } catch (Exception e) {}
                }else{
	                    activity.showMessageDialog(R.string.icon_confirm_cancel,
	                                activity.getResources().getString(R.string.idislikethis) +
	                                "\n" + activity.getResources().getString(R.string.loading), "BLUE");
                }
	    	}
	    });	    
	    
        commentsButton  = (Button)view.findViewById(R.id.ButtonComments);
        commentsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer));
        commentsButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			try {
					activity.handleAction("CommentsGet");
			} catch (Exception e) {}
		}
	});
                
        // One LayoutParams object is shared by the mark, back and forward buttons, so all three
        // get the same right margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      	int margin = (int) dimenPixels(R.dimen.marginbuttomstep);         		
        layoutParams.rightMargin = margin;

        stepLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutStep);
        authorizedText = (TextView) view.findViewById(R.id.TextViewNameBottom);
        if(ViewImage.accountName.equals("")){
            authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer)); 
	    }
	    else{
		    authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrolltextuser));
	    }  

        authorizedText.setTypeface( FontCache.loadTypeface(activity, "fonts/robotomedium.ttf") );
		authorizedText.setTextColor(activity.getApplication().getResources().getColor(R.color.link));		
		authorizedText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!ViewImage.accountPickerOpen){
					ViewImage.accountPickerOpen = true;
					activity.vibrateShort();
                    activity.startAccountPicker();                 
				}
			}
		});         
        
        markButton = (Button)view.findViewById(R.id.mark);
        markButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.iconsbuttomstep));
        markButton.setTypeface( FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf") );
        markButton.setText(activity.getResources().getString(R.string.icon_authorized));
        markButton.setLayoutParams(layoutParams);
        markButton.setVisibility(View.VISIBLE);
        // Tapping the mark button scrolls the list back to the selected entry, passing 300 to
        // scrollToSelected.
        markButton.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) { 
		    	  activity.vibrateShort();
			      activity.scrollToSelected(300); 
		      }
	    });	
			    
        backButton  = (Button)view.findViewById(R.id.step_back);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.iconsbuttomstep));
        backButton.setText(R.string.icon_step_backward);
        backButton.setTypeface( FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf") );
        backButton.setLayoutParams(layoutParams);
        backButton.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) { 
			    activity.vibrateShort();
			    
			    // In shuffle mode back plays the previous video in play order; otherwise it
			    // scrolls the list one entry up.
			    if((ViewImage.shuffleMode)){
			       stepController.playPreviousInOrder(0, true);
			    }else{
				   stepController.scrollToItem(-1);
			    }  
			      
		      }
	    });	    	    
        
        forwardButton = (Button)view.findViewById(R.id.step_forward);
        forwardButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.iconsbuttomstep));
        forwardButton.setText(R.string.icon_step_forward);
        forwardButton.setTypeface( FontCache.loadTypeface(activity, "fonts/xenixefollowc.ttf") );
        forwardButton.setLayoutParams(layoutParams);
        forwardButton.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) { 
			    activity.vibrateShort();
			    
			    // In shuffle mode forward plays the next video in play order; otherwise it scrolls
			    // one entry down.
			    if((ViewImage.shuffleMode)){
			       stepController.playNextInOrder(0, true);
			    } else {
				   stepController.scrollToItem(1);
			    }  
		    	 
		      }
	    });	
        
        
        // Refresh step buttons once after the first layout pass
        forwardButton.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    	// The listener removes itself, so it runs once. It waits for layout because
		    	// enableBackButton and enableForwardButton act only on buttons that are shown.
		    	public void onGlobalLayout() {
		    		stepController.updateControls();
		    		BackgroundCompat.removeLayoutListener(forwardButton.getViewTreeObserver(), this);	
		    	}	
		});	    

        if(ViewImage.accountName.equals("")){
            authorizedText.setText(ChannelViewHelper.buildLinkSpannable(activity.getResources().getString(R.string.authorized),
            		activity.getResources().getString(R.string.app_name), ViewImage.accountName));	
            authorizedText.setVisibility(View.VISIBLE);
        }
        // Compact layout has no room for the step row.
        if(!ViewImage.compactLayout)
        		stepLayout.setVisibility(View.VISIBLE);						    		    
	    else
	        	stepLayout.setVisibility(View.GONE);	        
			    
			
		updateLayoutForMode();
			    
		return view;
	}

	/**
	 * Returns early when both step buttons are already disabled, even if the mark button is still
	 * enabled. Otherwise it dims all three to 0.2 alpha and disables them.
	 */
	public void dimButtons() {
		if(!forwardButton.isEnabled() && !backButton.isEnabled() ) return;
		AlphaAnimation alpha = new AlphaAnimation(0.2f, 0.2f);
		alpha.setFillAfter(true);
  		forwardButton.startAnimation(alpha);
  		forwardButton.setEnabled(false);
  		markButton.startAnimation(alpha);
  		markButton.setEnabled(false);
  		backButton.startAnimation(alpha);
  		backButton.setEnabled(false);
	}	

	/**
	 * Lets callers refresh the step buttons without holding a PlaylistController.
	 */
	public void refreshSteps() {
		stepController.updateControls();
	}	

	/**
	 * Applies compact or full text sizes to the current panel. Compact hides the step row; full
	 * shows it and rewrites authorizedText to either the sign-in text or the account line.
	 */
	public void updateLayoutForMode() {
	   
	    if(ViewImage.compactLayout){
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrollvideotitle));
			videoAvailableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrollinfoplayer));
			// The flag is resized only when the date line is on screen, because sizeFlagImage
			// measures that text.
			if(videoAvailableText.isShown()) sizeFlagImage();			
        	authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrolltextuser));
        	stepLayout.setVisibility(View.GONE);
        
        } else {
	   		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.hscrollvideotitle));
			videoAvailableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollinfoplayer));
			if(videoAvailableText.isShown()) sizeFlagImage();
        	stepLayout.setVisibility(View.VISIBLE);
        	if(authorizedText != null) {
        		authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrolltextuser));
        		if(ViewImage.accountName.equals("")){
        				authorizedText.setText(activity.getResources().getString(R.string.sign_in));
        				authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.hscrollbuttomsplayer));
        		}else{
	        		    authorizedText.setText(ChannelViewHelper.buildLinkSpannable(activity.getResources().getString(R.string.authorized),
	        		    	activity.getResources().getString(R.string.app_name), ViewImage.accountName));   		
	                    authorizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPixels(R.dimen.minhscrolltextuser));
        		}         
            authorizedText.setVisibility(View.VISIBLE);
        	}  
       }
	   
	}

	/**
	 * Returns the mark button's screen x and y, then its width in index 2 and again in index 3.
	 */
	public int[] getMarkButtonLocation() {
		int[] result = new int[4];
		int[] coord = new int[2];		
		markButton.getLocationOnScreen(coord);
		result[0] = coord[0];
		result[1] = coord[1];
		result[2] = markButton.getWidth();
	    result[3] = markButton.getWidth();		
		
		return result;
	}

	/**
	 * Null-safe before any full panel exists. It dims and disables only the back button, leaving
	 * forward and mark as they are.
	 */
	public void dimBackButton() {
		if(backButton == null) return;
		AlphaAnimation alpha = new AlphaAnimation(0.2f, 0.2f);
		alpha.setFillAfter(true);
  		backButton.startAnimation(alpha);
  		backButton.setEnabled(false);
		
	}

	public void dimForwardButton() {
		if(forwardButton == null) return;
		AlphaAnimation alpha = new AlphaAnimation(0.2f, 0.2f);
		alpha.setFillAfter(true);
  		forwardButton.startAnimation(alpha);
  		forwardButton.setEnabled(false);
		
	}

	/**
	 * Re-enables back only when it is shown, currently disabled, and the mark button is enabled.
	 * After dimButtons, it stays dimmed until fillVideoInfo runs enableMarkButton in channel mode.
	 */
	public void enableBackButton() {
		if (backButton != null && backButton.isShown() 
				&& !backButton.isEnabled()
				&& markButton.isEnabled()) {
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);  
			alpha.setFillAfter(true);
			backButton.startAnimation(alpha);
			backButton.setEnabled(true);
		}		
	}

	public void enableForwardButton() {
		if (forwardButton != null && forwardButton.isShown()
			&& !forwardButton.isEnabled() && markButton.isEnabled()) {
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
  		    alpha.setFillAfter(true);
  		    forwardButton.startAnimation(alpha);
  		    forwardButton.setEnabled(true);
		}
		
	}

	/**
	 * Returns the right edge of the comments button with the dislike button's top. For example,
	 * comments at (100, 500) with width 60 and dislike at y 480 give (160, 480).
	 */
	public int[] getCommentsLocation() {
		int[] commentsLocation = new int[2];
		int[] dislikeLocation = new int[2];
		commentsButton.getLocationOnScreen(commentsLocation);
		dislikeButton.getLocationOnScreen(dislikeLocation);
		commentsLocation[0] += commentsButton.getWidth();
		commentsLocation[1] = dislikeLocation[1];
		return commentsLocation;
	}

	/**
	 * Unbinds the drawables of the flag and the channel icon through the activity, skipping views
	 * that were never bound.
	 */
	public void unbindViews() {
		if(countryFlag != null) 	activity.unbindDrawables(countryFlag);		
		if(channelIcon != null) activity.unbindDrawables(channelIcon);
	}


}
