/*
 * Lazily builds a Picasso instance that downloads through an OkHttp client with a disk cache in a
 * "thumbnails" directory, on external cache storage when mounted and in internal storage
 * otherwise. getPicasso creates the client, disk cache and memory cache on first use; invalidate
 * drops only the Picasso reference, so the next getPicasso rebuilds everything. The client and
 * caches are static and shared by every instance, and each rebuild replaces them. The remaining
 * methods remove disk entries by URL substring, evict entries from both caches, or clear and close
 * them.
 */
package com.renmenia.followchannel.cache;

import android.content.Context;
import android.os.Environment;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ThumbnailCache {
    public static OkHttpClient okHttpClient;
    public static Cache httpCache;
    /**
     * Static, so it is shared and replaced by any instance's initPicasso; it is null before the
     * first one.
     */
    private static LruCache memoryCache;
    public Picasso picasso = null;
    private Context context;

    public ThumbnailCache(Context context) {
        this.context = context;
    }

    private File createCacheDir(Context context) {
        // Used only when external storage is not mounted; mkdirs failure goes unnoticed.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "thumbnails");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private void initPicasso() {
        File cacheDir;

        if (isExternalStorageMounted()) {
            cacheDir = new File(context.getExternalCacheDir() + File.separator + "thumbnails");
        } else {
            cacheDir = createCacheDir(context);
        }

        // Integer.MAX_VALUE bytes means entries leave the disk cache practically only through the
        // removal methods below.
        httpCache = new Cache(cacheDir, Integer.MAX_VALUE);
        memoryCache = new LruCache(context);
        okHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            // The one-year value is 31,536,000 seconds and replaces any header the server sent; a
            // network interceptor does not see responses served from the disk cache.
            @Override
            public Response intercept(Chain chain) throws IOException {
                // mark every response as cacheable for one year
                return chain.proceed(chain.request()).newBuilder()
                        .header("Cache-Control", "only-if-cached,max-age=" + 60 * 60 * 24 * 365
                                + ",max-stale=" + 60 * 60 * 24 * 365)
                        .build();
            }

        }).cache(httpCache).build();


        OkHttp3Downloader okHttpDownloader = new OkHttp3Downloader(okHttpClient);
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.memoryCache(memoryCache);
        builder.downloader(okHttpDownloader);
        // The built Picasso uses the same memoryCache object as the static field, so clearing the
        // field clears its images.
        picasso = builder.build();
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Rebuilding here also replaces the static client and caches that other instances use.
     */
    public Picasso getPicasso() {
        if (picasso == null) {
            initPicasso();
            return picasso;
        }
        return picasso;
    }

    /**
     * Needs a prior getPicasso, since okHttpClient starts as null. Matching is a plain substring
     * test, so keyword "abc" removes every cached URL containing it and an empty keyword removes
     * all of them; Picasso's memory cache is not touched.
     */
    public void removeEntriesContaining(String keyword) {
        try {
            Iterator<String> i = okHttpClient.cache().urls();
            while (i.hasNext()) {
                String next = i.next();
                if (next.contains(keyword)) {
                    i.remove();
                }
            }
        } catch (IOException ignored) {
        }
    }

    public void closeCache() {
        try {
            // Before the first getPicasso there is no client, so nothing is closed.
            if (okHttpClient != null)
                okHttpClient.cache().close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The static client and caches remain until the next getPicasso replaces them.
     */
    public void invalidate() {
        picasso = null;
    }

    public void clearMemoryCache() {
        if (memoryCache != null) memoryCache.clear();
    }

    /**
     * Each URL goes to picasso.invalidate before its disk entry is removed, so picasso must be
     * non-null.
     */
    public void evictAll() {
        try {
            // okHttpClient must also be set, which happens only in getPicasso; an IOException from
            // urls() ends the loop silently.
            Iterator<String> i = okHttpClient.cache().urls();
            while (i.hasNext()) {
                String next = i.next();
                picasso.invalidate(next);
                // Deletes the disk entry for the URL just returned, after Picasso has dropped its
                // in-memory copy.
                i.remove();

            }
        } catch (IOException ignored) {
        }
    }

    public void releaseMemoryCache() {
        if (memoryCache != null) memoryCache.clear();
        // The static reference is dropped only once this instance's Picasso has been invalidated.
        if (picasso == null) {
            memoryCache = null;
        }
    }
}
