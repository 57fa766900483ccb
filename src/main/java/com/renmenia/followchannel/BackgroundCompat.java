/*
 * Wraps View and ViewTreeObserver calls whose names changed at Jelly Bean, picking the old or new
 * method by the running SDK level, and adds a drawable loader that goes through ContextCompat.
 */
package com.renmenia.followchannel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;

@SuppressLint("NewApi")
public class BackgroundCompat
{
	/**
	 * True below Jelly Bean, where views only have setBackgroundDrawable.
	 */
	private static Boolean useLegacyBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Recomputes the value the static initializer already set, so creating an instance changes
	 * nothing.
	 */
	public BackgroundCompat()
	{	
		useLegacyBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
    public static Drawable loadDrawable(Context context, int resId )
    {
		return ContextCompat.getDrawable(context, resId);
	}
	public @SuppressWarnings("deprecation") 
	static void  setBackgroundCompat(View view, Drawable drawable )
	{
		if (useLegacyBackground) view.setBackgroundDrawable(drawable);
		else view.setBackground (drawable);
	}

	
	@SuppressWarnings("deprecation")
	public static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) 
	{
		// Checks the SDK level directly instead of reading useLegacyBackground, with the same
		// Jelly Bean cut-off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) observer.removeGlobalOnLayoutListener(listener);
		else observer.removeOnGlobalLayoutListener(listener);
	}
	
	
}
