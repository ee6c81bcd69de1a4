/*
 * Checks two Collage model rules: the frames that ship cover one to six items, and copy keeps some
 * parts of an item by reference.
 */
package com.lorreria.vidgrid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

import com.lorreria.vidgrid.app.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {

    @Test
    public void shippedFramesGoUpToSixAndTheDefaultFitsTheCount() throws Exception {
        assertEquals(6, Collage.getMaximumCollageItems());
        Collage collage = new Collage();
        // For each count from 1 to 6, the default frame has exactly that many cells and an icon
        // name that resolves to a drawable, since getIdentifier returns 0 when none exists.
        for (int count = 1; count <= 6; count++) {
            collage.addItem(new CollageItem());
            Frame frame = collage.getDefaultFrame();
            assertEquals(count, frame.getCellCount());
            assertNotEquals(0, TheApp.getApp().getResources().getIdentifier(frame.getIconName(), "drawable",
                    TheApp.getApp().getPackageName()));
        }
        // A seventh item, one over the maximum, leaves no default frame.
        collage.addItem(new CollageItem());
        assertNull(collage.getDefaultFrame());
    }

    @Test
    public void copyKeepsCropRectTranslateMatrixAndImageSize() {
        CollageItem item = new MediaCollageItem();
        item.setCropRect(new RectF(0.1f, 0.2f, 0.5f, 0.5f));
        item.setTranslateMatrix(new Matrix());
        item.setCurrentImageSize(new Point(40, 30));
        // The copy holds the very same RectF, Matrix and Point objects, so changing one through
        // either item shows in both.
        CollageItem copy = item.copy();
        assertSame(item.getCropRect(), copy.getCropRect());
        assertSame(item.getTranslateMatrix(), copy.getTranslateMatrix());
        assertSame(item.getCurrentImageSize(), copy.getCurrentImageSize());
    }
}
