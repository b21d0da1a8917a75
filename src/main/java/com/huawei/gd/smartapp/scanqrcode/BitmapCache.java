/*
 * Process-wide single-slot holder for one Bitmap, created lazily by the holder-class idiom, which
 * the JVM initializes thread-safely. Adding a bitmap recycles and drops the one held before, and
 * recycleBitmap recycles and empties the slot.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapCache {
    private ArrayList<Bitmap> bitmaps;

    private BitmapCache() {
        bitmaps = new ArrayList<>(1);
    }

    private static final class InstanceHolder {
        private static final BitmapCache INSTANCE = new BitmapCache();
    }

    public static BitmapCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The replaced bitmap is recycled, so any code still holding it must not draw it.
     */
    public void addBitmap(Bitmap bitmap) {
        if (bitmaps.size() > 0) {
            Bitmap oldBitmap = bitmaps.get(0);
            if (oldBitmap != null) {
                oldBitmap.recycle();
                bitmaps.remove(oldBitmap);
            }
        }
        bitmaps.add(bitmap);
    }

    public Bitmap getBitmap() {
        if (bitmaps.size() > 0) {
            return bitmaps.get(0);
        }
        return null;
    }

    public void recycleBitmap(){
        if (bitmaps.size() > 0) {
            Bitmap bitmap = bitmaps.get(0);
            if (bitmap != null) {
                bitmap.recycle();
                bitmaps.remove(bitmap);
            }
        }
    }
}
