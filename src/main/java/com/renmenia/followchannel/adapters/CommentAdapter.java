/*
 * Feeds a list view with comment rows read straight from the shared static ViewImage.commentList,
 * so row count and row contents follow that list each time the view asks. getView inflates and
 * styles a row only when no recycled view is offered: it sizes a square avatar from ViewImage's
 * footer height and aspect ratio and sets fonts, sizes, colors and padding once. Every call then
 * binds author, time and text and starts the avatar load. setStatus receives a load result and
 * either refreshes the list or writes a message into the dialog's status text.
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
import com.renmenia.followchannel.ViewImageDialogs;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.CommentItem;

import java.lang.ref.WeakReference;

/**
 * Adapter over the static ViewImage.commentList. dialogs.updatingText, in the list header, shows
 * the status text.
 */
public class CommentAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	/**
	 * Avatar side length in pixels. It is recomputed whenever a new row view is inflated and is
	 * also passed to getAuthorImageUrl for every bound row.
	 */
	private int itemWidth;
	private ViewImage context;
	private ViewImageDialogs dialogs;

	public CommentAdapter(ViewImage context, ViewImageDialogs dialogs)
	{

		this.context = new WeakReference<>(context).get();
		this.inflater= LayoutInflater.from(this.context);
		this.dialogs = dialogs;
	}
	
	public void clear()
	{
	
	}

	/**
	 * Status codes: 1 refreshes the list and hides the status text; 3 does nothing; 0 shows the
	 * no-more-results string; any other value shows the error string. The 0 and error branches
	 * change only the text and leave its visibility as it was.
	 */
	public synchronized void setStatus(int value) {
		if (value == 1){
			notifyDataSetChanged();
			dialogs.updatingText.setVisibility(View.GONE);
		}
		else {
			if (value == 3){
				return;
			}
			else {
				if (value == 0){
					//empty result
					dialogs.updatingText.setText(context.getResources().getString(R.string.nomoreresults));

				}
				else
				{
					dialogs.updatingText.setText(context.getResources().getString(R.string.anerroroccurred));
				}

			}
		}	
	}
	
	
	@Override
	public int getCount() {
		return ViewImage.commentList.size();
	}

	@Override
	public Object getItem(int position) {		
		return ViewImage.commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class CommentHolder{
		protected TextView title;
		protected TextView description;
		private ImageView thumbnail;
		private TextView date;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommentHolder holder;

		// With useAspectRatio set, footerHeight 120 and aspectRatio 1.5 give itemWidth 180. The
		// cast truncates, so a ratio of 1.33 gives 159 (159.6 rounded down).
		if (convertView == null) {
			if (ViewImage.useAspectRatio)
				itemWidth =  (int) (ViewImage.footerHeight * ViewImage.aspectRatio);
			else 
				itemWidth = ViewImage.footerHeight;

			convertView = inflater.inflate(R.layout.item_comment_row, null, false);
			holder = new CommentHolder();
			holder.title= (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
			holder.title.setPadding(ViewImage.horizontalPadding * 2, 0, 0, 0);
			// getDimension already returns pixels, so sizes are applied as COMPLEX_UNIT_PX after
			// ChannelViewHelper.addIconPadding has processed each value.
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogcommentnameuser), context));
			holder.date = (TextView) convertView.findViewById(R.id.PublishedAtAgo);
			holder.description = (TextView) convertView.findViewById(R.id.TextViewDescription);
			holder.description.setPadding(ViewImage.horizontalPadding * 2, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
			// Width and height both take itemWidth, so the avatar area is square.
			holder.thumbnail.getLayoutParams().width = itemWidth;
			holder.thumbnail.getLayoutParams().height = itemWidth;
			LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.MainLayout);
			mainLayout.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding*2);
			
			//fonts
			holder.title.setTypeface(FontCache.loadTypeface(context, "fonts/robotoregular.ttf"));
			holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogcommentdescriptiontext), context));
			holder.date.setTypeface(FontCache.loadTypeface(context, "fonts/robotobold.ttf"));
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(context.getResources().getDimension(R.dimen.dialogcommentinfodate), context));
			holder.description.setTextColor(0xffd8d8d8);
			holder.title.setTextColor(Color.YELLOW);
			
			// The holder is stored on the view so that recycled rows skip the findViewById lookups
			// and the styling above.
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}

		// With an empty list the styled row is returned without any text bound, and get(position)
		// is never reached.
		if (ViewImage.commentList.isEmpty()) 
			return convertView;

		CommentItem comment = ViewImage.commentList.get(position);
		holder.title.setText(comment.getAuthorName());
		// SPANNABLE makes the TextView keep a Spannable buffer, so styling spans in the formatted
		// time survive.
		holder.date.setText(comment.getFormattedTime(this.context),BufferType.SPANNABLE);
		holder.description.setText(comment.getText());


		// The row position is stored on the thumbnail before loadChannelImage runs; the photo
		// drawable is passed as that call's last argument.
		holder.thumbnail.setTag(position);
		context.loadChannelImage(context,comment.getAuthorImageUrl(itemWidth), holder.thumbnail, DrawableCache.getInstance().loadDrawable(context, R.drawable.photo));

		return convertView;
	}

}
