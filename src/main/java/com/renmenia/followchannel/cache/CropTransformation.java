/*
 * Crops a fixed rectangle out of each bitmap Picasso passes in: transform copies the region
 * starting at (x, y) into a new ARGB_8888 bitmap of width by height, and key() names that
 * rectangle so cached results for different crops are kept apart.
 */
package com.renmenia.followchannel.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

public class CropTransformation implements Transformation {

    private int cropWidth;
    private int cropHeight;
    private int cropX;
    private int cropY;

    public CropTransformation(int x, int y, int width, int height) {
        this.cropX = x;
        this.cropY = y;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The source rectangle is not clamped to the bitmap; for example x=10, width=50 reads
        // source columns 10 through 59.
        Rect srcRect = new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight);
        Rect dstRect = new Rect(0, 0, cropWidth, cropHeight);

        Bitmap dstBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(source, srcRect, dstRect, null);
        // Picasso's Transformation contract requires the input to be recycled when a different
        // bitmap is returned, so the source must not be used after this.
        source.recycle();
        return dstBitmap;
    }

    @Override
    public String key() {
        // All four crop values go into the key, so two crops differing in any one of them get
        // separate cache entries.
        return "CropTransformation(x=" + cropX + ", y=" + cropY + ", width=" + cropWidth + ", height=" + cropHeight + ")";
    }

}
