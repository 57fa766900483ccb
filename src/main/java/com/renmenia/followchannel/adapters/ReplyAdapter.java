/*
 * Binds the shared static reply list to rows of a ListView, showing each comment's author,
 * formatted time, text and avatar. The owning activity calls showCommentsMessage after a load,
 * sortComments when the sort order changes and refreshComments otherwise, and each can end in
 * notifyDataSetChanged, after which the ListView calls getCount and getView. getView inflates and
 * styles a row once, keeps its child views in a CommentRowHolder tag, and on each fresh inflate
 * records the parent ListView and computes the avatar size that rebinding reuses. sortComments
 * reads the dialogs' sortOrder and the activity's resources, so both must be in place before it
 * runs.
 */
package com.renmenia.followchannel.adapters;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImageDialogs;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.CommentItem;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Rows come from the static ViewImage.replyList. Status text is written to dialogs.updatingText.
 */
public class ReplyAdapter extends BaseAdapter {
		/**
		 * Avatar width and height in pixels; zero until getView first inflates a row, and computed
		 * again on every fresh inflate.
		 */
		private int imageSize;
		/**
		 * Starts false and becomes true only after the delayed jump to the last entry succeeds;
		 * nothing in this class sets it back.
		 */
		private boolean scrolledToEnd;
		private LayoutInflater inflater;
		private ViewImage activity;
		private ViewImageDialogs dialogs;
		/**
		 * Null until getView inflates its first row, which is why the delayed selection in
		 * sortComments can fail.
		 */
		private ListView listView;
		
		/**
		 * The inflater is built from the stored activity field, so that field must be assigned
		 * before it.
		 */
		public ReplyAdapter(ViewImage activity, ViewImageDialogs dialogs) {
			this.activity = new WeakReference<ViewImage>(activity).get();
			this.dialogs = dialogs;
			this.scrolledToEnd = false;
			this.inflater = LayoutInflater.from(this.activity);
		}
		
		// code 1: comments loaded, 0: no comments, 3: leave the message unchanged, other: error
		public synchronized void showCommentsMessage(int code){
			// Only code 1 refreshes the list and hides the status text. Code 0 and errors change
			// the text but leave it visible and do not notify.
			if(code == 1){
				notifyDataSetChanged();	
				dialogs.updatingText.setVisibility(View.GONE);
			}else if(code == 0){
				dialogs.updatingText.setText("S\ufffd el primero en comentar este video");
				
			}else if(code == 3){
				return;
			}else{
				dialogs.updatingText.setText("ERROR al Solicitar los comentarios...");
			}
		}
		
		/**
		 * Reports whether the delayed selection of the last entry has run at least once.
		 */
		public boolean isScrolledToEnd(){
			return this.scrolledToEnd;
		}
		
		/**
		 * If the sort order matches the "oldest" string, the list order is kept and the view jumps
		 * to the last entry. Otherwise the list is reversed in place, so two calls bring back the
		 * original order: [a,b,c] becomes [c,b,a], then [a,b,c].
		 */
		public synchronized void sortComments(){
			if(dialogs.sortOrder.equals(activity.getResources().getString(R.string.dateaddedoldest))){	
				notifyDataSetChanged();
				if(ViewImage.replyList.size()>0){
					// The 100 ms delay lets the list lay out the new data before selecting. The
					// no-argument Handler binds to the calling thread's Looper, so this must run
					// on a thread that has one.
					new Handler().postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	// listView is set only when getView first inflates a row. Before
						    	// that the call fails inside this try, and scrolledToEnd stays
						    	// false.
						    	try{
									listView.setSelection(ViewImage.replyList.size()-1);
									ReplyAdapter.this.scrolledToEnd = true;
								}catch(Exception e){
									
								}
						    }
						}, 100); 
				}
			}else{
				Collections.reverse(ViewImage.replyList);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Redraws rows without reordering them, and shares this object's lock with sortComments
		 * and showCommentsMessage.
		 */
		public synchronized void refreshComments(){
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Read fresh on every call, so changes to the static list appear after the next
			// notify.
			return ViewImage.replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return ViewImage.replyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the position, so after sortComments reverses the list the same id
			// names a different comment.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommentRowHolder holder;
			// No view to recycle: the row is inflated and styled here once, while a recycled row
			// only has its holder read back and is then rebound below.
			if (convertView == null) {
				
				// This cast assumes the adapter is attached to a ListView.
				this.listView = (ListView) parent;

				// imageSize is kept in a field and also sizes avatar URLs for recycled rows. For
				// example, footerHeight 100 with aspectRatio 1.5 gives 150.
				if(ViewImage.useAspectRatio){
					imageSize = (int) (ViewImage.footerHeight * ViewImage.aspectRatio);
				}else{
					imageSize = ViewImage.footerHeight;
				}
				// Inflated with no parent and attachToRoot false, leaving the ListView to add the
				// row itself.
				convertView = inflater.inflate(R.layout.item_comment_row, null, false);
				holder = new CommentRowHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
				// Padding comes from ViewImage's static horizontalPadding, and text sizes from
				// dimension resources passed through addIconPadding.
				holder.title.setPadding(ViewImage.horizontalPadding * 2, 0, 0, 0);
	        	holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogcommentnameuser), activity));
				holder.date = (TextView) convertView.findViewById(R.id.PublishedAtAgo); 
				holder.description = (TextView) convertView.findViewById(R.id.TextViewDescription); 
				holder.description.setPadding(ViewImage.horizontalPadding * 2, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image.getLayoutParams().width = imageSize;
				holder.image.getLayoutParams().height = imageSize;
				LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.MainLayout);
				mainLayout.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding, ViewImage.horizontalPadding * 2);
				
	        	holder.title.setTypeface(FontCache.loadTypeface(activity, "fonts/robotoregular.ttf"));
	        	holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogcommentdescriptiontext), activity));
	        	holder.date.setTypeface(FontCache.loadTypeface(activity, "fonts/robotobold.ttf"));
	        	holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogcommentinfodate), activity));
	        	holder.description.setTextColor(0xFFD8D8D8);
	        	holder.title.setTextColor(Color.YELLOW);
	        	
				// The holder rides on the row as its tag, which the else branch reads back when
				// the row is recycled.
				convertView.setTag(holder);
				
			} else {
				holder = (CommentRowHolder) convertView.getTag();
			}
			// With an empty list the row is returned unbound rather than calling get(position).
			if(ViewImage.replyList.isEmpty()){
				return convertView;
			}
			CommentItem item = ViewImage.replyList.get(position);
			holder.title.setText(item.getAuthorName());
			holder.date.setText(item.getFormattedTime(activity));
			holder.description.setText(item.getText());
			// Each bind overwrites this tag, so a recycled ImageView always carries the position
			// it now shows.
			holder.image.setTag(position);
			// The avatar URL is built from the same imageSize that sized the ImageView.
			activity.loadChannelImage(activity, item.getAuthorImageUrl(imageSize), holder.image, DrawableCache.getInstance().loadDrawable(activity, R.drawable.photo));

			return convertView;
		}
		
		/**
		 * Keeps a row's child views so rebinding needs no further findViewById lookups.
		 */
		private class CommentRowHolder {
			protected TextView title;
			protected TextView description;
			TextView date;
			ImageView image;
		}


	}
