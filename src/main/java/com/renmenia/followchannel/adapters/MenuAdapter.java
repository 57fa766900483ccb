/*
 * Shows a list of styled text items, one TextView per row, reusing inflated rows through a
 * MenuRowHolder kept in the view tag. While getView hands out rows it records the widest measured
 * row width it has seen, and getMaxWidth returns it. That width depends on which rows have been
 * built and measured so far, so it can be zero before any layout pass.
 */
package com.renmenia.followchannel.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmenia.followchannel.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter{

	protected Context appContext;

	private List<SpannableStringBuilder> items;
	private int maxWidth = 0;

	public MenuAdapter(final Context context, List<SpannableStringBuilder> items){
	    // Only the application context is kept, so the adapter does not hold a reference to the
	    // caller's context.
	    this.appContext = context.getApplicationContext();
	    this.maxWidth = 0;
	    this.items = items;
	}

	public int getMaxWidth(){
	  return this.maxWidth;
	}

	@Override
	public int getCount() {
	  return items.size();
	}

	@Override
	public Object getItem(int position) {
	  return items.get(position);
	}

	@Override
	public long getItemId(int position) {
	  return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
	
		
		MenuRowHolder holder;
		
		if (convertView == null) {
	
			LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.menu_row_simple, parent, false);
			holder = new MenuRowHolder();
			holder.title = (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.ppalmenus));

	
			convertView.setTag(holder);
		} else {
			holder = (MenuRowHolder) convertView.getTag();
		}
		
		
		// keep track of the widest row measured so far
		int width = convertView.getMeasuredWidth();
		// A freshly inflated row has not been measured and reports 0. Measured widths of 0, 120
		// and 90, in that order, leave maxWidth at 0, then 120, then 120.
		if(this.maxWidth == 0 || width > this.maxWidth){
			this.maxWidth = width;
		}
	
	
		// Items are read from the caller's list at call time; after that list changes, the adapter
		// must be notified so that getCount agrees with it.
		SpannableStringBuilder item = items.get(position);
		holder.title.setText(item);
	
		return convertView;
	}
	
	
	
	private class MenuRowHolder {
		protected TextView title;
	
	}
	

}
