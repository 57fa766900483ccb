/*
 * Binds each VideoDetails in the shared static ViewImage.videoList to a list row and wires that
 * row's touch handling. Tapping a thumbnail reloads it without using caches, plays the video
 * through ChannelInfoPanel and starts ViewImage's info update task. A long press opens a mini
 * image dialog, and the play button opens an options dialog at the button's screen position. Links
 * in a description are collected by UrlTouchHandler and shown in a small floating LinkAdapter
 * dialog near the touch. The rows share the touch coordinates, the clickBlocked debounce flag and
 * the ListView, which is taken from the first getView parent. getView must therefore run before
 * any touch handling that reads listView.
 */
package com.renmenia.followchannel.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.renmenia.followchannel.BackgroundCompat;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImageDialogs;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.cache.ThumbnailCache;
import com.renmenia.followchannel.playback.SwipeTouchListener;
import com.renmenia.followchannel.preferences.VideoDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the shared static ViewImage.videoList. Each row keeps its position in the animation
 * view tags, and the thumbnail tag holds "videoId:thumbnailUrl" text, which the click handlers
 * split at the first colon.
 */
public class VideoListAdapter extends BaseAdapter {
	private Picasso picasso;
	/**
	 * Reset to -1 by setVideos; otherwise it only changes through setLastPosition.
	 */
	private int lastPosition = -1;
	/**
	 * The row last started from a thumbnail tap, or -1 when none is playing; moveSelection shifts
	 * or clears it.
	 */
	private int playingPosition = -1;
	private LayoutInflater inflater;
	private Context context;
	private ChannelInfoPanel playerCallback;
	private ViewImageDialogs dialogs;
	/**
	 * Lets anonymous listeners pass this adapter to dialogs.openMiniImage.
	 */
	private VideoListAdapter self;
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;
	/**
	 * Starts at 1 so the first touch reads the real ListView width; any value below 2 counts as
	 * not yet measured.
	 */
	private int listWidth = 1;
	/**
	 * Shared by every row's link handler, so they describe only the current gesture.
	 */
	private float touchDownX, touchDownY, touchUpX;
	private boolean scrolled = false;
	private String[] urls;
	/**
	 * Debounce flag shared by thumbnail taps (cleared after 500 ms) and the link menu (cleared
	 * after 1000 ms); while it is set, both ignore new input.
	 */
	private boolean clickBlocked = false;
	/**
	 * True while a link menu is on screen; a second menu shown in that time dismisses itself in
	 * onShow.
	 */
	private boolean dialogShowing = false;
	/**
	 * -1 means no selection. Any other value makes getView animate only that row and disables the
	 * long press on thumbnails.
	 */
	private int selectedPosition = -1;

	public int getPlayingPosition() {
		return playingPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	// Collects the links under the touch point and on the neighbouring lines, then shows them in a menu
	public abstract class UrlTouchHandler extends LinkMovementMethod {
		/**
		 * Reused for each tap and cleared before each lookup; it holds at most three distinct
		 * URLs, in the order line above, touched line, line below.
		 */
		List<String> urlList = new ArrayList<String>();

		@Override
		public boolean onTouchEvent(TextView widget,
				android.text.Spannable buffer, MotionEvent event) {
			if (listWidth < 2) {
				listWidth = listView.getWidth();
			}
			// A press records where it started and clears the scroll flag, then lets
			// LinkMovementMethod handle the press normally.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();
				scrolled = false;
				return super.onTouchEvent(widget, buffer, event);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float diffX = event.getX() - touchDownX;
				float diffY = event.getY() - touchDownY;
				if (Math.abs(diffX) > 6 || Math.abs(diffY) > 6)
					scrolled = true;
				return false;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release that ends a scroll never opens the menu.
				if (scrolled)
					return false;
				touchUpX = event.getX();
				// A horizontal drift of more than 30 px counts as a swipe; it is consumed and the
				// start point is reset.
				if (Math.abs(touchDownX - touchUpX) > 30){
					touchUpX = 0;
					touchDownX = 0;
					return true;
				}



				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the touch point to layout coordinates: padding is subtracted and scroll
				// is added. For example, x 120 with left padding 20 and scrollX 0 gives 100.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				int lineCount = widget.getLineCount();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);


				int off = layout.getOffsetForHorizontal(line, x);


				// A tap past the end of the text, or on a control character below 32 such as a
				// line break, is consumed without showing a menu.
				if (off >= widget.length())
					return true;
				if (widget.getText().charAt(off) < 32)
					return true;
				urlList.clear();
				int currentSelected = -1;
				// The link straight above the touch point, if any, is collected first, so a near
				// miss on the previous line still finds it.
				if (line > 0) {
					int off2 = layout.getOffsetForHorizontal(line - 1, x);
					android.text.style.URLSpan[] link = buffer
							.getSpans(off2, off2,
									android.text.style.URLSpan.class);
					if (link.length != 0) {
						urlList.add(link[0].getURL());
					}
				}
				android.text.style.URLSpan[] link = buffer
						.getSpans(off, off,
								android.text.style.URLSpan.class);
				// The touched line's link is added only when it differs from the link above.
				// currentSelected is set to that link's index, 0 or 1, and stays -1 when the two
				// links are the same.
				if (link.length != 0) {
					if (urlList.size() == 1
							&& urlList.get(0).compareTo(link[0].getURL()) != 0) {
						urlList.add(link[0].getURL());
						currentSelected = 1;
					}
					if (urlList.size() == 0) {
						urlList.add(link[0].getURL());
						currentSelected = 0;
					}

				}

				// The line below adds its link only if it is new. For example, above "a", touched
				// "b" and below "a" give ["a", "b"] with currentSelected 1.
				if (line < lineCount - 1) {
					int off2 = layout.getOffsetForHorizontal(line + 1, x);
					link = buffer
							.getSpans(off2, off2,
									android.text.style.URLSpan.class);
					if (link.length != 0) {
						if (urlList.size() == 2
								&& urlList.get(1).compareTo(link[0].getURL()) != 0
										&& urlList.get(0).compareTo(
												link[0].getURL()) != 0) {
							urlList.add(link[0].getURL());
						}

						if (urlList.size() == 1
								&& urlList.get(0).compareTo(link[0].getURL()) != 0) {
							urlList.add(link[0].getURL());
						}
						if (urlList.size() == 0) {
							urlList.add(link[0].getURL());
						}
					}

				}
				// With no link nearby, the release is left to other handlers.
				if (urlList.size() < 1) {
					return false;
				}
				urls = new String[urlList.size()];
				urls = urlList.toArray(urls);
				// Raw screen coordinates are passed because the menu dialog is placed in screen
				// space.
				showLinkMenu(urls, currentSelected, (int) event.getRawX(),
						(int) event.getRawY());
			}
			// Returns false even after opening the menu, so the release still reaches the view's
			// own touch listener.
			return false;
		}
	}

	/**
	 * Per-row cache of child views plus the bound item. animation holds the AnimationDrawable
	 * taken from that item on each bind.
	 */
	class ViewHolder {
		protected TextView title;
		protected TextView description;
		protected TextView agoText;
		protected TextView durationText;
		protected TextView availableText;
		protected ImageView thumbnail;
		protected LinearLayout imageLayout;
		protected ImageView animationView;
		protected ImageView playAnimationView;
		protected Button playButton;
		protected String thumbnailUrl;
		protected VideoDetails video;
		protected AnimationDrawable animation = null;

		private ViewHolder() {
		}
	}

	/**
	 * The callback activity only provides the inflater. Context c is later cast to ViewImage and
	 * to Activity, so it must be that activity. listView stays unset until the first getView.
	 */
	public VideoListAdapter(Context c, ViewImage callback,
			SwipeRefreshLayout swipeRefresh, ChannelInfoPanel handler,
			ViewImageDialogs dialogs, ThumbnailCache cache) {

		picasso = cache.getPicasso();
		this.dialogs = dialogs;
		self = this;
		context = c;
		this.swipeRefresh = swipeRefresh;
		this.playerCallback = handler;
		this.inflater = LayoutInflater.from(callback);

	}

	/**
	 * Places the dialog's top-left corner at the given screen point over a background at alpha 150
	 * of 255, with no dimming. The NOT_TOUCH_MODAL and WATCH_OUTSIDE_TOUCH flags let touches
	 * outside the dialog reach the window behind it while still cancelling the dialog.
	 */
	private void positionDialog(Dialog dialog, int xpos, int ypos) {
		Drawable dialogDrawable = BackgroundCompat.loadDrawable(context,
				R.drawable.dialog_b);

		dialogDrawable.setAlpha(150);

		WindowManager.LayoutParams wmLayoutParams = dialog.getWindow()
				.getAttributes();
		wmLayoutParams.gravity = Gravity.START | Gravity.TOP;
		wmLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmLayoutParams.y = ypos;
		wmLayoutParams.x = xpos;
		wmLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		wmLayoutParams.dimAmount = 0;

		dialog.getWindow().setAttributes(wmLayoutParams);
		dialog.getWindow().setBackgroundDrawable(dialogDrawable);
		dialog.setCanceledOnTouchOutside(true);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

	}

	private void setupViewHolder(View vi, final ViewHolder holder) {
		// One SwipeTouchListener per row, shared by the cover layout, description, thumbnail and
		// play button, so a swipe on any of them is handled the same way.
		SwipeTouchListener swiping = new SwipeTouchListener(context, listView,
				swipeRefresh);

		holder.thumbnail = (ImageView) vi.findViewById(R.id.video_thumbnail);
		holder.animationView = (ImageView) vi.findViewById(R.id.animation);

		holder.playAnimationView = (ImageView) vi.findViewById(R.id.play_animation);
		holder.title = (TextView) vi.findViewById(R.id.video_title);
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ViewImage.titleTextSize);
		holder.title.setShadowLayer(1, 0, 0, 0xff00009f);
		holder.title.setTextColor(Color.WHITE);

		holder.title.setTypeface(FontCache.loadTypeface(context,
				"fonts/robotomedium.ttf"));

		holder.title.setShadowLayer(1, 0, 0, 0xff00009f);
		holder.description = (TextView) vi.findViewById(R.id.video_description);
		holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ViewImage.descriptionTextSize);
		holder.description.setTextColor(0xffd8d8d8);
		holder.description.setLinkTextColor(0xff51c1fb);
		holder.description.setTypeface(FontCache.loadTypeface(context,
				"fonts/robotoregular.ttf"));
		holder.agoText = (TextView) vi.findViewById(R.id.ago_TextView);
		holder.agoText.setTextColor(Color.WHITE);
		holder.agoText
				.setPadding(ViewImage.horizontalPadding, 0,
						ViewImage.horizontalPadding, 0);
		holder.agoText.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.thumbnailsinfo));
		holder.agoText.setTypeface(FontCache.loadTypeface(context,
				"fonts/robotobold.ttf"));
		holder.agoText.setBackgroundColor(Color.BLACK);
		holder.agoText.getBackground().setAlpha(80);

		holder.durationText = (TextView) vi.findViewById(R.id.duration_TextView);
		holder.durationText.setTextColor(Color.WHITE);
		holder.durationText.setPadding(ViewImage.horizontalPadding, 0,
				ViewImage.horizontalPadding, 0);
		holder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(R.dimen.thumbnailsinfo));
		holder.durationText.setTypeface(FontCache.loadTypeface(context,
				"fonts/robotobold.ttf"));
		holder.durationText.setBackgroundColor(Color.BLACK);
		holder.durationText.getBackground().setAlpha(80);
		holder.availableText = (TextView) vi
				.findViewById(R.id.TextView_Video_available);
		holder.availableText
				.setPadding(ViewImage.horizontalPadding, 0, 0, 0);
		holder.availableText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ViewImage.availableTextSize);
		holder.availableText.setTypeface(FontCache.loadTypeface(context,
				"fonts/robotobold.ttf"));
		final RelativeLayout coverLayout = (RelativeLayout) vi
				.findViewById(R.id.RighLayout);
		// The cover layout takes no clicks but still passes its touches to the swipe listener.
		coverLayout.setClickable(false);
		coverLayout.setEnabled(false);
		coverLayout.setOnTouchListener(swiping);

		holder.imageLayout = (LinearLayout) vi.findViewById(R.id.LayoutImg);

		// Each row gets its own link handler instance, but all of them write the adapter's shared
		// touch fields.
		holder.description.setMovementMethod(new UrlTouchHandler() {

		});

		// The description has both the link movement method and the swipe listener, so links and
		// swipes are handled on the same view.
		holder.description.setOnTouchListener(swiping);
		holder.thumbnail.setOnTouchListener(swiping);

		holder.thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (clickBlocked)

					return;
				// The 500 ms reset is posted before the ViewImage.clickDisabled check, so the flag
				// set below is always cleared again.
				holder.thumbnail.postDelayed(new Runnable() {

					@Override
					public void run() {
						clickBlocked = false;

					}
				}, 500);
				if (ViewImage.clickDisabled) {

					return;
				}

				clickBlocked = true;
				// The text before the first colon is the video id and everything after it is the
				// URL. For example, "a:b:c" gives video id "a" and URL "b:c".
				String videoId = holder.thumbnail.getTag().toString()
						.substring(0, holder.thumbnail.getTag().toString().indexOf(":"));
				// The row position comes from playAnimationView's tag, which getView sets on every
				// bind, so the etag matches the row currently shown.
				String etag = ViewImage.videoList
						.get((Integer) holder.playAnimationView.getTag())
						.getEtag();

				String url = holder.thumbnail.getTag().toString()
						.substring(holder.thumbnail.getTag().toString().indexOf(":") + 1);
				
				// Fetches the thumbnail again while skipping the memory and disk caches; the image
				// shown now stays as the placeholder until the new one arrives.
				picasso.load(url)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.placeholder(holder.thumbnail.getDrawable())
				.into((ImageView) v, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(Exception e) {

					}
				});

				playerCallback.playVideo(videoId,
						v, true, null);

				((ViewImage) context).startUpdateInfoRightTask(
						videoId,
						Integer.parseInt(holder.animationView
								.getTag().toString()), etag);
				// Recorded after playback starts so getPlayingPosition reports the tapped row.
				playingPosition = (Integer) holder.playAnimationView.getTag();
			}
		});

		holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// While a row is selected the long press is not consumed and no mini image opens.
				if (selectedPosition != -1)
					return false;
				String videoId = holder.thumbnail.getTag().toString()
						.substring(0, holder.thumbnail.getTag().toString().indexOf(":"));
				dialogs.openMiniImage(v, videoId, self);

				return true;
			}

		});
		holder.playButton = (Button) vi.findViewById(R.id.PlayOptions);
		holder.playButton.setTypeface(FontCache.loadTypeface(context,
				"fonts/xenixefollowc.ttf"));
		holder.playButton.setText(context.getResources().getString(
				R.string.icon_menu_right));
		holder.playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ViewImage.titleTextSize);

		holder.playButton
				.setOnTouchListener(swiping);
		holder.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The options dialog opens at the button's on-screen position and receives the row
				// position from animationView's tag.
				int[] screenPos = new int[2];
				v.getLocationOnScreen(screenPos);
				dialogs.showPlayOptionsDialog(screenPos[0],
						screenPos[1],
						Integer.parseInt(holder.animationView.getTag()
								.toString()));

			}
		});
	}

	private void startAnimation(ImageView animationView) {
		((ViewImage) context).startLoadingAnimation(animationView);
	}

	/**
	 * Builds the link list dialog, first placed at the touch point and then centred on it once its
	 * size is known. pos is the index of the link that was touched, or -1.
	 */
	private void showLinkMenu(String[] urls, int pos, final int xpos,
			final int ypos) {
		if (clickBlocked)
			return;
		// Blocks further menus and thumbnail taps for 1000 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				clickBlocked = false;

			}
		}, 1000);
		clickBlocked = true;
		final Dialog dialog = new Dialog(context, R.style.hidetitle);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		final LinkAdapter adapter = new LinkAdapter(context, urls, pos, dialog,
				this, playerCallback);
		View layout = layoutInflater.inflate(R.layout.custom, null);
		ListView lv = (ListView) layout.findViewById(R.id.listView1);

		ColorDrawable border = new ColorDrawable(0xff51c1fb);
		border.setAlpha(150);
		lv.setDivider(border);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDividerHeight(1);
		lv.setAdapter(adapter);
		// The pressed state shows a translucent highlight; the non-pressed state has an empty
		// drawable, so no selector is drawn.
		StateListDrawable mStateListDrawable = new StateListDrawable();
		mStateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.parseColor("#664da6ff")));
		mStateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
				new StateListDrawable());
		lv.setSelector(mStateListDrawable);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				adapter.setSelectedPosition(position);
				adapter.refresh();
				// Links whose domain is "youtube2" are played inside the app from their extracted
				// video id. If no id is found, the handler returns and the dialog stays open.
				// Every other link opens through an ACTION_VIEW intent.
				if (adapter.getLink(position).getDomain().equals("youtube2")) {
					String videoId = ChannelViewHelper
							.getYoutubeVideoId(adapter.getLink(position)
									.getUrl());
					if (videoId == null)
						return;
					playerCallback.playLink(videoId);
				} else {
					Intent launcher = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse(adapter.getLink(position)
									.getUrl()));
					context.startActivity(launcher);

				}
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		// Initial placement uses the touch point as the top-left corner; onShow moves it later.
		this.positionDialog(dialog, xpos, ypos);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {

				// Only one link menu stays visible at a time: a menu shown while another is up
				// dismisses itself.
				if (dialogShowing) {
					dialog.dismiss();

				}
				dialogShowing = true;
				Dialog d = (Dialog) dialog;
				Window window = d.getWindow();

				if (window != null) {
					// The width is the widest item plus 50 px; the height wraps the content.
					window.setLayout(adapter.getMaxItemWidth() + 50, WindowManager.LayoutParams.WRAP_CONTENT);
					WindowManager.LayoutParams wmLayoutParams = window
							.getAttributes();
					wmLayoutParams.gravity = Gravity.START | Gravity.TOP;
					wmLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					// Centres the dialog on the touch point. For example, ypos 800 with a decor
					// height of 200 gives y 700.
					wmLayoutParams.y = ypos - window.getDecorView().getHeight()
							/ 2;
					wmLayoutParams.x = xpos - window.getDecorView().getWidth() / 2;
					window.setAttributes(wmLayoutParams);
					// Any touch on the dialog's root view closes it; returning false lets the
					// event continue.
					window.getDecorView().getRootView()
							.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									dialog.dismiss();
									v.performClick();

									return false;
								}
							});
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Releases the LinkAdapter and clears dialogShowing so the next menu can stay
				// open.
				adapter.release();
				dialogShowing = false;

			}
		});
		dialog.show();

	}

	private void stopAnimation(ImageView animationView) {
		((ViewImage) context).stopLoadingAnimation(animationView);
	}

	/**
	 * Replaces the shared static list that ViewImage also reads. It does not notify the list
	 * itself; refresh() does that.
	 */
	public void setVideos(List<VideoDetails> d) {
		ViewImage.videoList = d;
		lastPosition = -1;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * An id of -1 clears playingPosition. Any other id shifts it by that amount, and only while a
	 * row is playing. For example, playing 3 with id 1 gives 4.
	 */
	public void moveSelection(int id) {
		
		if (id != -1) {
			if (playingPosition == -1)
				return;
			playingPosition = playingPosition + id;
		} else {
			playingPosition = -1;
		}

	}

	public int getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(int position) {
		lastPosition = position;
	}

	public synchronized void refresh() {
		this.notifyDataSetChanged();
	}

	public void onPause() {

	}

	@Override
	public int getCount() {
		return ViewImage.videoList.size();
	}

	@Override
	public Object getItem(int position) {
		return ViewImage.videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		if (convertView == null) {

			vi = inflater.inflate(R.layout.video_list_items, null, false);
			// Padding is given in dp and converted to px: density 2 gives 16, 12, 0 and 52 px.
			vi.setPadding((int) (ViewImage.density * 8),
					(int) (ViewImage.density * 6), 0,
					(int) (ViewImage.density * 26));
			final ViewHolder holder = new ViewHolder();
			// The parent is cast to ListView, so this adapter must back a ListView; the touch
			// handlers and width reads use this reference.
			listView = (ListView) parent;
			setupViewHolder(vi, holder);
			vi.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) vi.getTag();

		// Both tags get the current position on every bind, so recycled rows report their new
		// position to the click handlers.
		holder.animationView.setTag(position);
		holder.playAnimationView.setTag(position);
		holder.video = ViewImage.videoList.get(position);

		// With a selection active, only the selected row's loading animation runs and all other
		// rows are stopped.
		if (selectedPosition != -1) {

			if (position != selectedPosition) {
				stopAnimation(holder.animationView);
			} else {
				startAnimation(holder.animationView);
			}

		}
		holder.animation = holder.video.getAnimation();
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// When showBackground is set, the animation view's background is cleared, then the
				// item's animation is restarted from its first frame on the play animation view.
				if (ViewImage.showBackground)
					BackgroundCompat.setBackgroundCompat(holder.animationView,
							null);

				BackgroundCompat.setBackgroundCompat(holder.playAnimationView,
						holder.animation);

				if (holder.animation != null) {
					if (holder.animation.isRunning())
						holder.animation.stop();
					holder.animation.start();

				}
			}
		});
		holder.title.setText(holder.video.getTitle());
		holder.thumbnailUrl = holder.video.getThumbnailLowUrl();
		// Stored as "videoId:thumbnailUrl"; the click handlers split it at the first colon.
		holder.thumbnail.setTag(holder.video.getVideoId() + ":" + holder.thumbnailUrl);
		holder.agoText.setText(holder.video.getTimeAgo());

		holder.durationText.setText(holder.video.getFormattedDuration());
		holder.availableText.setText(holder.video.getStyledText());
		holder.description.setText(holder.video.getDescription());

		// Compares pixel sizes. When ViewImage's global text sizes change, all four text views are
		// restyled and the list width is recorded for ViewImage.
		if (holder.description.getTextSize() != ViewImage.descriptionTextSize) {
			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ViewImage.descriptionTextSize);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ViewImage.titleTextSize);
			holder.availableText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ViewImage.availableTextSize);
			holder.playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ViewImage.titleTextSize);
			ViewImage.listViewWidth = listView.getWidth();

		}

		// In both branches the thumbnail ends up loading holder.thumbnailUrl. With resizeThumbs set,
		// that request is issued from the first request's no-argument callback.
		if (ViewImage.resizeThumbs) {
			picasso.load(R.drawable.back)
					.resize(ViewImage.thumbWidth, ViewImage.thumbHeight)
					.into(holder.thumbnail, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
							// The placeholder is the resized back drawable that the first request
							// has just shown, so the row never appears blank.
							picasso.load(holder.thumbnailUrl)
							.resize(ViewImage.thumbWidth, ViewImage.thumbHeight)
							.placeholder(holder.thumbnail.getDrawable())
							.into(holder.thumbnail);

						}

						@Override
						public void onError(Exception e) {

						}
					});

		} else {

			// Without resizing, the back drawable is the placeholder and the thumbnail loads at
			// its natural size.
			picasso.load(holder.thumbnailUrl)
					.placeholder(DrawableCache.getInstance().loadDrawable(context,
							R.drawable.back)).into(holder.thumbnail);
		}

		return vi;
	}
	
}
