/*
 * Turns an array of link URLs into rows that show each URL above a glyph chosen by its domain. The
 * constructor runs buildLinks once: each key loses its non-ASCII characters, the part after "//"
 * is percent-encoded, and the host is cut down to a short key. That key's position in the
 * domain_flags array picks the entry at the same index of the parallel font_logos array, and
 * unknown domains get index 0. getView draws from the built links, records the widest measured row
 * and highlights selectedPosition; release drops the links and both arrays.
 */
package com.renmenia.followchannel.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ChannelInfoPanel;
import com.renmenia.followchannel.cache.ChannelViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkAdapter extends BaseAdapter {

	private Context context;
	
	private LayoutInflater inflater;
	private List<Link> links;
	/**
	 * -1 highlights no row, since row positions start at 0.
	 */
	private int selectedPosition= -1;
	/**
	 * Matches the four sequences in URLEncoder output that encodeUrlPart rewrites to turn form
	 * encoding into path-style percent encoding. Pattern.quote makes + and * literal.
	 */
	private static final Pattern encodePattern = Pattern.compile(Pattern.quote("+") + "|" + Pattern.quote("*") + "|" + Pattern.quote("%7E") + "|" + Pattern.quote("%2F"));

	public  class Link{

		private String url;
		private String logo;
		private String domain;
		private String encodedUrl;

		Link( String url, String logo, String domain, String encodedUrl )
		{
			this.url = url;
			this.logo = logo;
			this.domain = domain;
			this.encodedUrl = encodedUrl;
		}
		public String getUrl()
		{
			return url;
		}
		
		String getDomain()
		{
			return domain;
		}

		public String getLogo()
		{
			return logo;
		}
		
		String getEncodedUrl()
		{
			return encodedUrl;
		}

	}
	private class LinkHolder
	{
		protected TextView titleView;
		protected TextView descriptionView;
	}

	
	/**
	 * Widest measured row width seen by getView, reported through getMaxItemWidth.
	 */
	private int maxItemWidth = 0;
	private String [] fontLogos;
	private String [] domainFlags;
	/**
	 * Links Provider
	 * @param keys String [] link urls
	 * @param selectedPosition int
	 */
	public LinkAdapter(Context context, String [] keys, int selectedPosition, Dialog dialog, VideoListAdapter listener, ChannelInfoPanel view)
	{
		// The application context is used for inflating, fonts and resources, so the adapter does
		// not depend on the calling context's lifetime.
		this.context = context.getApplicationContext();
		this.selectedPosition = selectedPosition;
		this.maxItemWidth = 0;
		
		this.inflater= LayoutInflater.from(this.context);

		buildLinks(keys);

	}

	private String getHost(String url)
	{
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
		}

		// A link that is no valid URI, or whose host cannot be read (an underscore in it, or a
		// port whose colon was encoded), has no domain and gets the plain link logo.
		String domain = (uri == null || uri.getHost() == null) ? "" : uri.getHost();
		return domain.startsWith("www.") ? domain.substring(4) : domain;
	}

	/**
	 * Example with preserveSlash true: "a b/c~" is form-encoded to "a+b%2Fc%7E", which then
	 * becomes "a%20b/c~". With preserveSlash false, %2F stays as is. A null string gives "".
	 */
	private String encodeUrlPart(String string, boolean preserveSlash) {
		if (string == null)
			return "";

		try {
			// UTF-8 is a charset every Java platform must support, so the catch only rethrows as
			// an unchecked exception.
			String encoded = URLEncoder.encode(string, "UTF-8");

			Matcher matcher = encodePattern.matcher(encoded);
			StringBuffer buffer = new StringBuffer(encoded.length());

			while (matcher.find()) {
				String replacement = matcher.group(0);

				if ("+".equals(replacement))
					replacement = "%20";
				else if ("*".equals(replacement))
					replacement = "%2A";
				else if ("%7E".equals(replacement))
					replacement = "~";
				else if (preserveSlash && "%2F".equals(replacement))
					replacement = "/";

				// None of the replacement strings contain $ or \, so appendReplacement inserts
				// them literally. It also copies the text between matches, and appendTail adds the
				// rest.
				matcher.appendReplacement(buffer, replacement);
			}
			matcher.appendTail(buffer);
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}


	private void buildLinks(String [] keys)
	{
		links = new ArrayList<>();
		String match = null;
		// Three slots, indexed like keys.
		String [] encodedUrls = {null,null,null};
		String domain = "link";


		fontLogos = context.getResources().getStringArray(R.array.font_logos);
		domainFlags = context.getResources().getStringArray(R.array.domain_flags);

		for ( int i=0 ; i<keys.length;i++){

			// The caller's keys array is changed in place, so "café.com" becomes "caf.com" there
			// too.
			keys [i] = keys [i].replaceAll("[^\\p{ASCII}]", "");
			encodedUrls[i] = keys[i];
			// A limit of 2 splits only at the first "//", giving the scheme part and everything
			// after it. A key without "//" stays unencoded.
			String refComp[] = encodedUrls[i].split("//", 2);

			if (refComp.length >= 2){

				String encodedPath = encodeUrlPart(refComp[1], true);
				encodedUrls[i] = refComp[0] + "//" + encodedPath;
			}
			// Host labels: "news.example.org" gives ["news","example","org"].
			refComp = getHost(encodedUrls[i]).split("\\.");
			if (refComp.length < 2)
			{
				// A host with one label or none is padded with "" so refComp[1] always exists, for
				// example "localhost" becomes ["localhost",""].
				refComp = new String[] {getHost(encodedUrls[i]).toLowerCase(), ""};
			}
			if (refComp.length >2)
			{
				refComp [0] = refComp [0] +refComp [1];
			}
			match = refComp [0] + refComp [1];

			// match equals "youtube" only for the bare host "youtube", because refComp[1] is then
			// "". For "youtube.com" the second test applies instead.
			if (match.equals("youtube") || (refComp [0].equals("youtube"))) {
				if (ChannelViewHelper.getYoutubeVideoId(keys [i]) != null)
					refComp [0] = "youtube2";
			}

			// Matching is case-insensitive on the first label. The found index is also used in
			// font_logos, so that array needs at least as many entries as domain_flags.
			if (Arrays.asList(domainFlags).contains(refComp [0].toLowerCase())){
				domain = refComp [0].toLowerCase();
				match= String.valueOf(Arrays.asList(domainFlags).indexOf(refComp [0].toLowerCase()));
			}
			else{
				match= "0";
				domain = "link";
			}




			// url keeps the ASCII-stripped key, while encodedUrl holds the encoded form.
			links.add(new Link(keys [i], fontLogos[Integer.valueOf(match)], domain, encodedUrls[i]));

		}
	}

	public int getMaxItemWidth()
	{
		return maxItemWidth;	
	}

	/**
	 * Only stores the position; the highlight changes after refresh() or another notification
	 * redraws the rows.
	 */
	public void setSelectedPosition(int position)
	{
		this.selectedPosition = position;		
	}
	
	@Override
	public int getCount() {
		return links.size();
	}

	@Override
	public Object getItem(int position) {
		return links.get(position);
	}

	/**
	 * Typed form of getItem, avoiding the cast from Object.
	 */
	public Link getLink(int position) {
		return links.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public synchronized void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinkHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_link_row, null, false);
			holder = new LinkHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.TextViewChannelTitle);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.TextViewDescription);

			//set font
			holder.titleView.setTypeface(FontCache.loadTypeface(context, "fonts/robotoregular.ttf"));   
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.linkfont));
			holder.titleView.setTextColor(Color.WHITE); 	
			holder.descriptionView.setTypeface(FontCache.loadTypeface(context, "fonts/xenixefollowc.ttf"));	
			holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.LinkLogo));
			holder.descriptionView.setTextColor(Color.argb(150, 255, 255, 255));

			convertView.setTag(holder);
		} else {
			holder = (LinkHolder) convertView.getTag();
		}
		
		Link link = links.get(position);
		
		holder.titleView.setText(link.getUrl());
		holder.descriptionView.setText(link.getLogo());
		
		// A freshly inflated row has not been measured yet and reports 0, so maxItemWidth only
		// grows once recycled, measured rows come back.
		int measuredWidth = convertView.getMeasuredWidth();
		if ((maxItemWidth == 0)||(measuredWidth > maxItemWidth))
			maxItemWidth = measuredWidth;

		// highlight the selected item
		if (position == selectedPosition)
			convertView.setBackgroundResource(R.drawable.list_link_selected_item);
		else
			convertView.setBackgroundResource(R.drawable.list_link_default_bg);

		return convertView;
	}

	/**
	 * fontLogos and domainFlags are read only in buildLinks, which runs from the constructor, so
	 * clearing them does not affect drawing rows already built.
	 */
	void release() {
		if ((links != null) && (!links.isEmpty()))
			ViewImage.clearList(links);

		fontLogos = null;
		domainFlags = null;
		
	}

}
