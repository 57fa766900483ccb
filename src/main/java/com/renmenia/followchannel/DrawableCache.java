/*
 * Keeps one process-wide LRU cache of drawables keyed by resource entry name. getInstance creates
 * the instance lazily. loadDrawable checks for the name, loads through BackgroundCompat on a miss
 * and returns the cached entry, all while holding the cache lock. clear empties the cache and
 * drops the instance, so the next getInstance builds a new one.
 */
package com.renmenia.followchannel;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

public class DrawableCache
{
    private static DrawableCache instance;


    private final LruCache<String, Drawable> cache;


    private DrawableCache()
    {
        // Capacity is the max heap in KiB divided by 8; a 256 MiB heap gives 32768. A bitmap
        // counts its size in KiB, any other drawable 1.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8; 
        cache = new LruCache<String, Drawable>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Drawable drawable)
            {
                // Math.max keeps every entry at one unit or more; a 600-byte bitmap divides to 0
                // and counts as 1.
                return drawable instanceof BitmapDrawable ? Math.max(1, ((BitmapDrawable) drawable).getBitmap().getByteCount() / 1024) : 1;
            }
        };
    }

    public static synchronized DrawableCache getInstance()
    {
        if (instance == null)
            instance = new DrawableCache();
        return instance;
    }
    private Drawable getCached(final String resName )
    {
        return cache.get(resName);
    }
    static DrawableCache peekInstance()
    {
    	if (instance==null) return null;
    	else return instance;
    }
	void evictResource(Context context, int resId )
    {
    	// The key is the entry name, not the numeric id, which matches how loadDrawable stores
    	// entries.
    	String resName = context.getResources().getResourceEntryName(resId);
    	if ( cache.get(resName) != null )
    	{
    		cache.remove(resName);
    	}
    }
    void cacheDrawable(final String resName, final Drawable drawable)
    {
        if (getCached(resName) == null)
        {
            cache.put(resName, drawable);
        }
    }
    boolean isCached( String resName )
    {
        return (getCached(resName) != null);
    }
    public Drawable loadDrawable(Context context, int resId)
    {
        synchronized (cache)
        {
            final String resName = context.getResources().getResourceEntryName(resId);
            if (!isCached(resName)) 
            {
            	// A failed load returns null and caches nothing, so the next call tries again.
            	try {
            		cacheDrawable(resName, BackgroundCompat.loadDrawable(context, resId));
            		}
                catch(Exception e) {return null;}
            }
            return getCached(resName);
        }
    }
	public void clear() 
	{
		if (cache !=null) cache.evictAll();
		instance = null;
	}
}
