/*
 * Keeps one RenderScript blur intrinsic, set up once with a fixed radius, and blurs one allocation
 * into another on each apply call.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs an image with RenderScript's intrinsic blur, smoothing noise before a second decode.
 */
public class BlurScript {
    private static final float RADIUS = 2f;

    private ScriptIntrinsicBlur blur;

    public BlurScript(RenderScript renderScript) {
        // U8_4 means both allocations passed to apply must hold four unsigned bytes per pixel, as
        // RGBA bitmaps do.
        blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setRadius(RADIUS);
    }

    public void apply(Allocation in, Allocation out) {
        blur.setInput(in);
        blur.forEach(out);
    }
}
