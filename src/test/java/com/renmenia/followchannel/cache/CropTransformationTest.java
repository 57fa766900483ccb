package com.renmenia.followchannel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

        Bitmap cell = new CropTransformation(0, 17, 25, 17).transform(sprite);

        assertEquals(25, cell.getWidth());
        assertEquals(17, cell.getHeight());
        assertEquals(Color.BLUE, cell.getPixel(0, 0));
        assertEquals(Color.BLUE, cell.getPixel(24, 16));
        assertTrue(sprite.isRecycled());
    }
}
