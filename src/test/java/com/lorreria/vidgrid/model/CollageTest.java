package com.lorreria.vidgrid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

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
        for (int count = 1; count <= 6; count++) {
            collage.addItem(new CollageItem());
            Frame frame = collage.getDefaultFrame();
            assertEquals(count, frame.getCellCount());
            assertNotEquals(0, TheApp.getApp().getResources().getIdentifier(frame.getIconName(), "drawable",
                    TheApp.getApp().getPackageName()));
        }
        collage.addItem(new CollageItem());
        assertNull(collage.getDefaultFrame());
    }
}
