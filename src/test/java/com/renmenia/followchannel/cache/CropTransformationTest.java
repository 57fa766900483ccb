/*
 * Tests CropTransformation on its own and through the app's Picasso. The first test builds a 25x34
 * bitmap, red above row 17 and blue from row 17 down, crops the cell at (0, 17), and expects a
 * 25x17 cell that is blue at both corners, with the source bitmap recycled. The second test loads
 * two flags with different offsets from one sprite resource through ThumbnailCache's Picasso. It
 * compares a pixel of the second flag with the sprite, so a cache that returned the first crop for
 * the second load would fail.
 */
package com.renmenia.followchannel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renmenia.followchannel.AppRun;
import com.renmenia.followchannel.R;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTransformationTest {

    @Test
    public void cutsTheCellAtItsOffsetFromTheSprite() {
        // A sprite of two 25x17 cells stacked vertically, as the flags sprite is cut.
        Bitmap sprite = Bitmap.createBitmap(25, 34, Bitmap.Config.ARGB_8888);
        sprite.eraseColor(Color.RED);
        for (int y = 17; y < 34; y++) {
            for (int x = 0; x < 25; x++) {
                sprite.setPixel(x, y, Color.BLUE);
            }
        }

        // The arguments read as x, y, width, height: (0, 17, 25, 17) gives a 25-wide, 17-high cell
        // whose top row is the sprite's row 17, the first blue one.
        Bitmap cell = new CropTransformation(0, 17, 25, 17).transform(sprite);

        assertEquals(25, cell.getWidth());
        assertEquals(17, cell.getHeight());
        assertEquals(Color.BLUE, cell.getPixel(0, 0));
        assertEquals(Color.BLUE, cell.getPixel(24, 16));
        // Picasso's transformation contract asks for the source to be recycled when a new bitmap
        // is returned.
        assertTrue(sprite.isRecycled());
    }

    @Test
    public void twoFlagsCutFromTheSpriteInTurnEachShowTheirOwnCell() throws Exception {
        // The app's loader keeps what it loads in memory: the second flag must not be the first.
        Context context = RuntimeEnvironment.getApplication();
        Picasso picasso = new ThumbnailCache(context).getPicasso();
        ImageView germany = new ImageView(context);
        ImageView unitedStates = new ImageView(context);
        picasso.load(R.drawable.flags).transform(new CropTransformation(0, 952, 25, 17)).into(germany);
        AppRun.until(() -> germany.getDrawable() != null);
        picasso.load(R.drawable.flags).transform(new CropTransformation(0, 3944, 25, 17)).into(unitedStates);
        AppRun.until(() -> unitedStates.getDrawable() != null);

        Bitmap sprite = BitmapFactory.decodeResource(context.getResources(), R.drawable.flags);
        // The x offset is 0, so the cell's pixel (12, 8) is the sprite's pixel (12, 3944 + 8).
        assertEquals(sprite.getPixel(12, 3944 + 8), ((BitmapDrawable) unitedStates.getDrawable()).getBitmap().getPixel(12, 8));
    }
}
