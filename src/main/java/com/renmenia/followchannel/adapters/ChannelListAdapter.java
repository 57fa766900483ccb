/*
 * Shows the rows of the static ViewImage.savedList, one row per saved VideoItem, with Picasso
 * loading each thumbnail. getView builds and styles a row only when no recycled view is given, and
 * stores its child views in a ChannelViewHolder tag. Every call then fills that holder from the
 * item at the row's position. Sizes come from static ViewImage values and dimension resources
 * scaled through ChannelViewHelper.addIconPadding.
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

import com.squareup.picasso.Picasso;
import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.cache.ChannelViewHelper;
import com.renmenia.followchannel.preferences.VideoItem;

import java.lang.ref.WeakReference;

/**
 * Rows come from the static ViewImage.savedList list.
 */
public class ChannelListAdapter extends BaseAdapter {

    /**
     * Shared image loader passed in by the caller; every thumbnail request in getView goes through
     * it.
     */
    private Picasso picasso;
    private LayoutInflater inflater;
    private ViewImage activity;
    /**
     * Read from ViewImage.footerHeight each time a new row is inflated and used as the base unit
     * for the thumbnail and row heights.
     */
    private int itemWidth;


    /**
     * Caches a row's child views so a recycled row is rebound without calling findViewById again.
     */
    private class ChannelViewHolder {
        protected TextView title;
        protected TextView publishedAgo;
        protected TextView description;
        protected ImageView thumbnail;

    }

    public ChannelListAdapter(ViewImage c, Picasso picasso) {
        this.picasso = picasso;
        // The reference is dereferenced at once, so the field holds the activity itself; the
        // inflater, resources and typefaces below all come from it.
        activity = new WeakReference<>(c).get();
        this.inflater = LayoutInflater.from(activity);

    }

    @Override
    public int getCount() {
        return ViewImage.savedList.size();
    }

    @Override
    public Object getItem(int position) {
        return ViewImage.savedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View vi = convertView;

        // Sizing and styling happen only for freshly inflated rows; recycled rows keep what was
        // set here and only get new text and images below.
        if (vi == null) {
            itemWidth = ViewImage.footerHeight;
            vi = inflater.inflate(R.layout.item_live_world_row, null, false);
            ChannelViewHolder holder = new ChannelViewHolder();

            holder.title = (TextView) vi.findViewById(R.id.TextViewChannelTitle);
            holder.title.setPadding(ViewImage.horizontalPadding * 2, 0, ViewImage.horizontalPadding, 0);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchannelnameuser), activity));
            holder.publishedAgo = (TextView) vi.findViewById(R.id.PublishedAtAgo);
            holder.publishedAgo.setPadding(0, ViewImage.horizontalPadding, ViewImage.horizontalPadding, 0);
            holder.description = (TextView) vi.findViewById(R.id.TextViewDescription);
            holder.thumbnail = (ImageView) vi.findViewById(R.id.image);

            // thumbnails use a 16:9 ratio
            holder.thumbnail.getLayoutParams().width = itemWidth * 3;
            // For example, itemWidth 100 gives a 300 px wide thumbnail and a height of 300 ×
            // 0.5625 = 168.75, truncated to 168.
            holder.thumbnail.getLayoutParams().height = (int) (itemWidth * 3 * 0.5625);

            LinearLayout backLayout = (LinearLayout) vi.findViewById(R.id.layout_horizonte);
            ViewGroup.LayoutParams params = backLayout.getLayoutParams();
            // The row's horizontal layout is 10 px taller than the thumbnail, 178 px in the
            // example above.
            params.height = (int) (itemWidth * 3 * 0.5625) + 10;
            backLayout.setLayoutParams(params);
            LinearLayout parentLayout = (LinearLayout) vi.findViewById(R.id.MainLayout);
            parentLayout.setPadding(ViewImage.horizontalPadding, ViewImage.horizontalPadding / 4, ViewImage.horizontalPadding, ViewImage.horizontalPadding / 4);
            holder.title.setTypeface(FontCache.loadTypeface(activity, "fonts/robotoregular.ttf"));
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchanneldescriptiontext), activity));
            holder.publishedAgo.setTypeface(FontCache.loadTypeface(activity, "fonts/robotobold.ttf"));
            holder.publishedAgo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChannelViewHelper.addIconPadding(activity.getResources().getDimension(R.dimen.dialogchannelinfodate), activity));

            holder.description.setTextColor(Color.WHITE);
            holder.title.setTextColor(Color.WHITE);
            // The holder is stored on the view so the lookup just after this block works for both
            // new and recycled rows.
            vi.setTag(holder);
        }

        ChannelViewHolder holder = (ChannelViewHolder) vi.getTag();
        // With an empty list the row is returned with no data bound to it.
        if (ViewImage.savedList.isEmpty()) {
            return vi;
        }
        VideoItem item = ViewImage.savedList.get(position);
        holder.title.setText(item.getTitle());

        holder.publishedAgo.setText(item.getFormattedPublishedAt(), TextView.BufferType.SPANNABLE);

        // Tags the thumbnail with its row position, and Picasso shows the default_live drawable
        // until the image arrives.
        holder.thumbnail.setTag(position);
        picasso.load(item.getThumbnailUrl())
                .placeholder(DrawableCache.getInstance().loadDrawable(activity, R.drawable.default_live))
                .into(holder.thumbnail);

        return vi;
    }

}
