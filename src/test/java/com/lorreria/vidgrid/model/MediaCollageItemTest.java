package com.lorreria.vidgrid.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCollageItemTest {

    @Test
    public void trimmedVideoComesBackWholeThroughAnIntent() {
        MediaCollageItem item = new MediaCollageItem();
        item.setId(7);
        item.setSrcPath("/sdcard/clip.mp4");
        item.setThumbPath("/sdcard/clip.jpg");
        item.setStart(1500);
        item.setEnd(4000);
        item.setOrder(2);
        item.setDuration(6000);
        item.setRotation(90);
        item.setOffset(1.25);
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("extra.collage.item", item).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        back.setExtrasClassLoader(getClass().getClassLoader());

        MediaCollageItem got = back.getParcelableExtra("extra.collage.item");
        assertEquals(item, got);
        assertEquals("/sdcard/clip.jpg", got.getThumbPath());
        assertEquals("1500 4000 2 6000 90 1.250000", String.format("%d %d %d %d %d %f", got.getStart(), got.getEnd(),
                got.getOrder(), got.getDuration(), got.getRotation(), got.getOffset()));
    }
}
