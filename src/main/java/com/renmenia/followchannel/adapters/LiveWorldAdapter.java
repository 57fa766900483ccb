/*
 * Fills a list view with rows for the VideoItem entries in the static ViewImage.liveList, each
 * showing a title, a formatted publish date and a thumbnail loaded through the activity's
 * livePicasso loader. A row view is inflated and styled only once, with sizes derived from
 * ViewImage.footerHeight and horizontalPadding and with cached fonts, and is then reused through a
 * LiveRowHolder stored as its tag. getItem and getView read the list at call time, so their
 * positions must stay below the size in the list at that moment.
 */
package com.renmenia.followchannel.adapters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.VideoItem;

import java.lang.ref.WeakReference;

/**
 * Rows come straight from the static ViewImage.liveList; the count is the list's size at the last
 * refresh. Call refresh after changing it so the list view picks up the new size.
 */
public class LiveWorldAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ViewImage activity;
		/**
		 * Snapshot of liveList's size, set in the constructor and in refresh; getCount reports it
		 * rather than the live size.
		 */
		private int count;
		
		public LiveWorldAdapter(ViewImage activity) {
			this.activity = new WeakReference<ViewImage>(activity).get();
			this.inflater = LayoutInflater.from(this.activity);
			this.inflater = LayoutInflater.from(this.activity);
			this.count = ViewImage.liveList.size();
		}
		
		// The count is taken here, on the UI thread: the next page is added to liveList from a
		// background thread, and the list must not see rows it was not told about.
		public synchronized void refresh(){
			count = ViewImage.liveList.size();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return ViewImage.liveList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LiveRowHolder holder;
			// Every row is sized from footerHeight: with footerHeight 100 the thumbnail is 300
			// wide and 168 tall (300 × 0.5625 = 168.75, truncated), and its surrounding layout is
			// 178 tall.
			int imageSize = ViewImage.footerHeight;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_live_world_row, null, false);
				holder = new LiveRowHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
				holder.title.setPadding(ViewImage.horizontalPadding * 2, 0, ViewImage.horizontalPadding, 0);
	        	// Each text size is a dimension resource converted to pixels and passed through
	        	// ChannelViewHelper.addIconPadding, so it must be set with COMPLEX_UNIT_PX and not
	        	// in sp.
	        	holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchannelnameuser), activity));
				holder.date = (TextView) convertView.findViewById(R.id.PublishedAtAgo);   
				holder.date.setPadding(0, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
				holder.description = (TextView) convertView.findViewById(R.id.TextViewDescription); 
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				// 16:9 thumbnail
				holder.image.getLayoutParams().width = imageSize * 3;
				holder.image.getLayoutParams().height = (int)((imageSize * 3) * 0.5625);
            	LinearLayout backLayout = (LinearLayout) convertView.findViewById(R.id.layout_horizonte);
            	ViewGroup.LayoutParams param = backLayout.getLayoutParams();
            	// The extra 10 pixels make the row's horizontal layout slightly taller than the
            	// thumbnail it holds.
            	param.height = (int)((imageSize * 3) * 0.5625)+10;
            	backLayout.setLayoutParams(param);
				
				LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.MainLayout);
				mainLayout.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding/4, ViewImage.horizontalPadding, ViewImage.horizontalPadding/4);
				
	        	holder.title.setTypeface(FontCache.loadTypeface(activity, "fonts/robotoregular.ttf"));
	        	holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchanneldescriptiontext), activity));
	        	holder.date.setTypeface(FontCache.loadTypeface(activity, "fonts/robotobold.ttf"));
	        	holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchannelinfodate), activity));
	        	holder.description.setTextColor(Color.WHITE);
	        	holder.title.setTextColor(Color.WHITE);	
	        	
				// Holding the looked-up views in the tag lets recycled rows skip the findViewById
				// calls and the styling above.
				convertView.setTag(holder);
			} else {
				holder = (LiveRowHolder) convertView.getTag();
			}
			// If liveList has been emptied since the last refresh, count can still be above zero;
			// the styled but empty row is returned so that get is not called on an empty list.
			if(ViewImage.liveList.isEmpty()){
				return convertView;
			}
			VideoItem item = ViewImage.liveList.get(position);
			holder.title.setText(item.getTitle());
			holder.date.setText(item.getFormattedPublishedAt(), BufferType.SPANNABLE);
			holder.image.setTag(position);
			// The placeholder drawable shows until the thumbnail arrives, and Picasso cancels any
			// earlier request on the same recycled ImageView, so an old image does not land in a
			// reused row.
			activity.livePicasso
				.load(item.getThumbnailUrl())
				.placeholder(DrawableCache.getInstance().loadDrawable(activity, R.drawable.default_live))
				.into(holder.image);
			return convertView;
		}
		
		/**
		 * Holds the views found in one inflated row, so that each recycled row is filled without
		 * new lookups.
		 */
		private class LiveRowHolder {
			protected TextView title;
			protected TextView description;
			TextView date;
			ImageView image;
		}
	}
