/*
 * Shows the channels in the shared static ViewImage.pendingList as rows of the comment row layout,
 * each with title, formatted publish time, description and a square thumbnail. The row count is a
 * snapshot taken in the constructor and in refresh, while getItem and getView read the live list,
 * so refresh must run after pendingList changes before the list view asks for new positions.
 * getView inflates and styles a row only when no view is recycled, then binds the channel at that
 * position and starts its thumbnail load.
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
import com.renmenia.followchannel.preferences.ChannelInfo;

import java.lang.ref.WeakReference;

public class VideoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ViewImage context;
	private int itemWidth;

	private class VideoHolder {
		protected TextView title;
		protected TextView description;
		private ImageView thumbnail;
		private TextView date;
	}

	/**
	 * Snapshot of pendingList.size(); getCount returns it instead of the live size.
	 */
	private int count;

	public VideoAdapter(ViewImage context)
	{

		this.context = new WeakReference<>(context).get();
		this.inflater= LayoutInflater.from(this.context);
		// Rows already in pendingList at construction are counted without a refresh call.
		this.count = ViewImage.pendingList.size();
	}


	/**
	 * Asks the list to query getCount and getView again against the current pendingList. The
	 * count is taken here, on the UI thread, because the search adds to pendingList from its
	 * background thread and the list must not see rows it was not told about.
	 */
	public synchronized void refresh() {
		count = ViewImage.pendingList.size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return ViewImage.pendingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VideoHolder holder;

		// itemWidth is computed as in CommentAdapter: footerHeight 120 times aspectRatio 1.5 gives
		// 180, or footerHeight alone when useAspectRatio is off.
		if (convertView == null) {
			if (ViewImage.useAspectRatio)
				itemWidth =  (int) (ViewImage.footerHeight * ViewImage.aspectRatio);
			else 
				itemWidth = ViewImage.footerHeight;

			// The comment row layout is reused; only the dimension resources, the description
			// color and the placeholder drawable differ from comments.
			convertView = inflater.inflate(R.layout.item_comment_row, null, false);
			holder = new VideoHolder();
			holder.title= (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
			holder.title.setPadding(ViewImage.horizontalPadding * 2, 0, 0, 0);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogchannelnameuser), context));
			holder.date = (TextView) convertView.findViewById(R.id.PublishedAtAgo);
			holder.description = (TextView) convertView.findViewById(R.id.TextViewDescription);
			holder.description.setPadding(ViewImage.horizontalPadding * 2, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
			holder.thumbnail.getLayoutParams().width = itemWidth;
			holder.thumbnail.getLayoutParams().height = itemWidth;

			LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.MainLayout);
			mainLayout.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding*2);
			
			
			//fonts
			holder.title.setTypeface(FontCache.loadTypeface(context, "fonts/robotoregular.ttf"));

			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogchanneldescriptiontext), context));
			holder.date.setTypeface(FontCache.loadTypeface(context, "fonts/robotobold.ttf"));

			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX,  ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogchannelinfodate), context));
			holder.description.setTextColor(Color.WHITE);

			holder.title.setTextColor(Color.YELLOW);


			convertView.setTag(holder);
		} else {
			holder = (VideoHolder) convertView.getTag();
		}

		// An empty list returns the styled row with no data bound.
		if (ViewImage.pendingList.isEmpty()) 
			return convertView;

		// position comes from the snapshot count, so it stays within the live list as long as
		// pendingList only grows between refreshes.
		ChannelInfo channel = ViewImage.pendingList.get(position);

		holder.title.setText(channel.getTitle());
		holder.date.setText(channel.getFormattedPublishedAt(),BufferType.SPANNABLE);
		holder.description.setText(channel.getDescription());


		// The position tag is set before the image request; the iconchannel drawable is passed as
		// the last argument.
		holder.thumbnail.setTag(position);
		context.loadChannelImage(context, channel.getThumbnailUrl(itemWidth), holder.thumbnail, DrawableCache.getInstance().loadDrawable(context,R.drawable.iconchannel));

		return convertView;
	}


}
