/*
 * Adapts an Android Bitmap to ZXing's LuminanceSource by storing one byte per pixel in row-major
 * order. One constructor reads the bitmap as it is; the other first runs it through BlurScript via
 * RenderScript and recycles the input.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
    private byte[] luminances;
    private RenderScript renderScript;

    protected BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        luminances = new byte[bitmap.getWidth() * bitmap.getHeight()];

        // Get pixel data from bitmap
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());

        /* get luminance data from raw bitmap data */
        for (int index = 0; index < pixels.length; index++) {
            // The cast keeps the lowest 8 bits of each ARGB pixel, its blue channel: 0xFF336699
            // becomes 0x99.
            luminances[index] = (byte) pixels[index];
        }

    }

    /**
     * The passed bitmap is recycled here, so callers cannot use it afterwards. The processed copy
     * has the same size, so getWidth() and getHeight() still describe it.
     */
    protected BitmapLuminanceSource(Bitmap bitmap, Context context) {
        super(bitmap.getWidth(), bitmap.getHeight());
        // A RenderScript context is created on every call of this constructor, and destroyed once
        // the blur is done.
        renderScript = RenderScript.create(context);
        Bitmap blurBitmap = blur(bitmap);
        renderScript.destroy();
        bitmap.recycle();
        int[] pixels = new int[blurBitmap.getWidth() * blurBitmap.getHeight()];
        luminances = new byte[blurBitmap.getWidth() * blurBitmap.getHeight()];
        // Get pixel data from bitmap
        blurBitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());

        /* get luminance data from raw bitmap data */
        for (int index = 0; index < pixels.length; index++) {
            luminances[index] = (byte) pixels[index];
        }
    }

    @Override
    public byte[] getMatrix() {
        return luminances;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
        return row;
    }

    /**
     * The output bitmap matches the input's size and config. Both allocations are destroyed after
     * the result is copied back, while the RenderScript context is destroyed by the caller.
     */
    private Bitmap blur(Bitmap bitmapOriginal) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), bitmapOriginal.getConfig());
        Allocation allocationIn = Allocation.createFromBitmap(renderScript, bitmapOriginal);
        Allocation allocationOut = Allocation.createFromBitmap(renderScript, bitmap);
        BlurScript blurScript = new BlurScript(renderScript);
        blurScript.apply(allocationIn, allocationOut);
        allocationOut.copyTo(bitmap);
        allocationIn.destroy();
        allocationOut.destroy();
        return bitmap;
    }

}
