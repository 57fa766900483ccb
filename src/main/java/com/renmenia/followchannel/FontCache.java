/*
 * Caches Typeface objects loaded from app assets, keyed by asset path, so each font file is read
 * only once; every lookup and load in loadTypeface happens while holding the lock on the shared
 * static table.
 */
package com.renmenia.followchannel;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context context, String assetPath) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context
                            .getAssets(), assetPath);
                    typefaceCache.put(assetPath, t);
                } catch (Exception e) {
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }

    public static void clearCache() {
        typefaceCache.clear();
    }
}
