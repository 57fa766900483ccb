/*
 * Lazily builds a Picasso instance that downloads through an OkHttp client backed by a disk cache
 * in a "picasso_cache" directory, placed in external cache storage when it is mounted and in
 * internal cache storage otherwise. getPicasso builds the client, disk cache and memory cache on
 * first use, and invalidate clears only the Picasso reference so the next call rebuilds them. The
 * client and caches live in static fields, so all instances share them and each rebuild replaces
 * them for everyone.
 */
package com.renmenia.followchannel.cache;

import android.content.Context;
import android.os.Environment;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class PicassoCache {
    public static OkHttpClient okHttpClient;
    public static Cache httpCache;
    /**
     * Static and shared; stays null until initPicasso runs.
     */
    private static LruCache memoryCache;
    public Picasso picasso = null;
    private Context context;

    public PicassoCache(Context context) {
        this.context = context;
    }

    private File createCacheDir(Context context) {
        // Internal fallback used when external storage is not mounted; a failed mkdirs is not
        // detected.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "picasso_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private void initPicasso() {
        File cacheDir;

        if (isExternalStorageMounted()) {
            cacheDir = new File(context.getExternalCacheDir() + File.separator + "picasso_cache");
        } else {
            cacheDir = createCacheDir(context);
        }

        // Capped at Integer.MAX_VALUE bytes, so size-based eviction practically never happens.
        httpCache = new Cache(cacheDir, Integer.MAX_VALUE);
        // Picasso's LruCache(Context) sizes itself from the app's available memory.
        memoryCache = new LruCache(context);
        okHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            // Overrides the server's caching header on every network response; the value 60 * 60 *
            // 24 * 365 equals 31,536,000 seconds.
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
        // Picasso shares memoryCache with the static field, so clearMemoryCache and releaseAll
        // affect images it already holds.
        picasso = builder.build();
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A rebuild here also replaces the static client and caches used by any other instance.
     */
    public Picasso getPicasso() {
        if (picasso == null) {
            initPicasso();
            return picasso;
        }
        return picasso;
    }

    public void closeCache() {
        try {
            // Nothing to close before the first getPicasso, because okHttpClient is still null.
            if (okHttpClient != null)
                okHttpClient.cache().close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The shared client and caches are left as they are; only the next getPicasso replaces them.
     */
    public void invalidate() {
        picasso = null;
    }

    public void clearMemoryCache() {
        if (memoryCache != null) memoryCache.clear();
    }

    /**
     * Clears memory, then deletes every disk entry and ignores I/O errors. The static fields are
     * nulled only when this instance's Picasso was already invalidated.
     */
    public void releaseAll() {
        if (memoryCache != null) memoryCache.clear();
        try {
            if (httpCache != null) {
                httpCache.evictAll();
            }
        } catch (IOException e) {

        }
        if (picasso == null) {
            memoryCache = null;
            httpCache = null;
        }
    }

}
