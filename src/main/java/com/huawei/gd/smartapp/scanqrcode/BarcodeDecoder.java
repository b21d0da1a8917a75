/*
 * Decodes barcodes and QR codes with ZXing off the main thread, from camera preview frames or from
 * a Bitmap, and reports each result on the main thread through DecodeListener. decodeFrame and
 * decodeBitmap store their input in fields and hand one of the Runnable tasks to a single-thread
 * executor. The decoding flag stops a second request from starting while one runs, and decoded
 * blocks every later request once a result has been found. Bitmap decoding first tries the plain
 * pixels, then a RenderScript-processed copy. While it works, timeoutTask is armed on the main
 * Handler and reports failure as a Result whose text is time_out.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 条码解码
 */
public class BarcodeDecoder {
    /**
     * Set on the calling thread before a task is queued and cleared by the worker when the task
     * ends; volatile so both threads see the change.
     */
    private volatile boolean decoding;
    /**
     * A single worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper, so listener callbacks and timeoutTask run on the UI thread.
     */
    private Handler handler;
    private DecodeListener listener;
    private byte[] frameData;
    private int frameWidth;
    private int frameHeight;
    private Bitmap bitmap;
    /**
     * Soft reference to the Context given to decodeBitmap; it is used to open image streams and to
     * build the RenderScript-based luminance source.
     */
    private SoftReference<Context> contextRef;
    private MultiFormatReader decoder;
    private Uri imageUri;
    /**
     * Becomes true after the first successful decode and is never cleared in this class, so the
     * decoder yields at most one decoded result.
     */
    private volatile boolean decoded;
    /**
     * Crop band in rotated, portrait frame coordinates; only its top and height() are used.
     */
    private Rect cropRect;

    /**
     * Builds one MultiFormatReader set up for the eleven formats below, with TRY_HARDER, and with
     * charSet when it is non-null; a null charSet leaves the character-set choice to ZXing.
     */
    public BarcodeDecoder(String charSet) {
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        // 设置解码格式
        Vector<BarcodeFormat> decodeFormats = new Vector<>();
        decodeFormats.add(BarcodeFormat.UPC_A);
        decodeFormats.add(BarcodeFormat.UPC_E);
        decodeFormats.add(BarcodeFormat.EAN_13);
        decodeFormats.add(BarcodeFormat.EAN_8);
        decodeFormats.add(BarcodeFormat.RSS_14);
        decodeFormats.add(BarcodeFormat.CODE_39);
        decodeFormats.add(BarcodeFormat.CODE_93);
        decodeFormats.add(BarcodeFormat.CODE_128);
        decodeFormats.add(BarcodeFormat.ITF);
        decodeFormats.add(BarcodeFormat.QR_CODE);
        decodeFormats.add(BarcodeFormat.DATA_MATRIX);

        // Capacity 3 matches the at most three hints put below.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>(3);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (charSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, charSet);
        }
        decoder = new MultiFormatReader();
        decoder.setHints(hints);
    }

    /**
     * Ignored while a decode is running or after a result has been found. frameData is copied, so
     * the caller may reuse its buffer as soon as this returns; the worker reads only the copy.
     */
    public void decodeFrame(byte[] frameData, int frameWidth, int frameHeight, Rect cropRect) {
        if (!decoding && !decoded) {
            decoding = true;
            this.frameData = null;
            this.frameData = new byte[frameData.length];
            System.arraycopy(frameData, 0, this.frameData, 0, frameData.length);
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.cropRect = cropRect;
            executor.execute(frameDecodeTask);
        }
    }

    /**
     * Has the same guard as decodeFrame. The bitmap is not copied and is recycled by the worker
     * when the task ends, so the caller must not use it afterwards.
     */
    void decodeBitmap(Context context, Bitmap bitmap) {
        if (!decoding && !decoded) {
            decoding = true;
            contextRef = new SoftReference<>(context);
            this.bitmap = bitmap;
            executor.execute(bitmapDecodeTask);
        }
    }

    /**
     * Runs on the executor thread: one attempt on the stored frame, a post to the listener only on
     * success, then decoding is cleared so the next frame can be accepted.
     */
    private Runnable frameDecodeTask = new Runnable() {
        @Override
        public void run() {
            Result result = decodeFrameData();
            if (result != null) {
                decoded = true;
                if (listener != null) {
                    handler.post(() -> listener.onDecoded(result));
                }
            }
            decoding = false;
        }
    };

    /**
     * Decodes the image at imageUri, then retries on the same bitmap with the context-based
     * luminance source if that fails; the bitmap is recycled either way.
     */
    private Runnable uriDecodeTask = new Runnable() {
        @Override
        public void run() {
            Result result = decodeUri();
            if (result != null) {
                decoded = true;
                if (listener != null) {
                    handler.post(() -> listener.onDecoded(result));
                }
            } else {
                Result retryResult = decodeBitmapWithContext();
                if (retryResult != null) {
                    decoded = true;
                    if (listener != null) {
                        handler.post(() -> listener.onDecoded(retryResult));
                    }
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            decoding = false;
        }
    };


    /**
     * Works like uriDecodeTask but starts from the bitmap passed to decodeBitmap. A failed second
     * attempt schedules timeoutTask two seconds later, so a failure reaches the listener as
     * time_out.
     */
    private Runnable bitmapDecodeTask = new Runnable() {
        @Override
        public void run() {
            Result result = decodeBitmapData();
            if (result != null) {
                decoded = true;
                if (listener != null) {
                    handler.post(() -> listener.onDecoded(result));
                }
            } else {
                Result retryResult = decodeBitmapWithContext();
                if (retryResult != null) {
                    decoded = true;
                    if (listener != null) {
                        handler.post(() -> listener.onDecoded(retryResult));
                    }
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            decoding = false;
        }
    };

    // 解码超时
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // 尝试终止解码操作，并通过 listener 回调外部提示
            if (decoding) {
                decoder.reset();
            }
            // Runs on the main thread after a 10 or 2 second delay, or at once when no bitmap
            // could be loaded. It drops the context reference and the URI, so decodeUri returns
            // null until both are set again.
            if (contextRef != null) {
                contextRef.clear();
            }
            imageUri = null;
            // 超时时回调 DecodeListener#onDecoded，结果文本为 time_out
            Result result = new Result("time_out", null, null, null);
            // setListener must be called before decoding starts, because this line uses listener
            // directly.
            listener.onDecoded(result);
        }
    };

    /**
     * Rotates the luminance samples 90 degrees clockwise so a landscape preview becomes portrait,
     * then decodes only the band given by cropRect. Returns null when frameData is null or nothing
     * is found.
     */
    private Result decodeFrameData() {
        Result result = null;
        if (this.frameData != null) {
            // Only the first width*height bytes, the luminance samples, are written; the rest stay
            // zero, and PlanarYUVLuminanceSource reads luminance only.
            byte[] rotatedData = new byte[frameData.length];
            int width = this.frameWidth;
            int height = this.frameHeight;
            // Pixel (x, y) moves to row x, column height-1-y of the rotated image. Example with
            // width 4 and height 2: (0,0) goes to index 0*2+2-0-1 = 1, the right end of row 0, and
            // (3,1) goes to index 3*2+2-1-1 = 6, the left end of the last row.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = frameData[x + y * width];
            }
            // 旋转，转为竖屏数据
            int tmp = width;
            width = height;
            height = tmp;
            // Takes a full-width band starting at cropRect.top with cropRect.height() rows; the
            // band must fit inside the rotated height, or the source constructor throws.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, width, height, 0,
                    this.cropRect.top, width, this.cropRect.height(), false);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                result = decoder.decodeWithState(binaryBitmap);
            } catch (ReaderException re) {
                // 未识别到条码，返回 null
            } finally {
                // 若要连续识别，请保留此句，否则只能识别一次
                decoder.reset();
            }
        }
        return result;
    }

    /**
     * Returns null without decoding when the context has been collected or no URI is set.
     * Otherwise it loads the image downsampled to roughly 1080 pixels wide and decodes it with the
     * plain luminance source under a 10 second timeout.
     */
    private Result decodeUri() {
        Result result = null;
        if (contextRef.get() == null || imageUri == null) {
            return result;
        }
        InputStream is = null;
        BitmapFactory.Options opts;
        try {
            is = contextRef.get().getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions and consumes the stream, so the stream is
        // reopened before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);
        opts.inJustDecodeBounds = false;
        int maxSize = 1080;
        // Integer ratio of width to 1080. A 4000-pixel-wide image gives 3, and any width under
        // 2160 ends up as 1 (widths under 1080 give 0, which is then replaced by 1).
        int scale = (int) (opts.outWidth / (float) maxSize);
        opts.inSampleSize = scale > 0 ? scale : 1;
        try {
            is = contextRef.get().getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap = BitmapFactory.decodeStream(is, null, opts);
        // An unreadable image is reported at once through timeoutTask as time_out.
        if (bitmap == null) {
            handler.post(timeoutTask);
            return result;
        }
        LuminanceSource source = new BitmapLuminanceSource(bitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // 10秒内仍未完成二维码识别时，提示解码超时
            handler.postDelayed(timeoutTask, 10 * 1000);
            result = decoder.decodeWithState(binaryBitmap);
            handler.removeCallbacks(timeoutTask);
        } catch (NotFoundException nfe) {
            nfe.printStackTrace();
        } finally {
            // 若要连续识别，请保留此句，否则只能识别一次
            decoder.reset();
        }
        return result;
    }

    /**
     * First attempt for decodeBitmap: luminance is taken straight from the stored bitmap, guarded
     * by a 10 second timeout; a missing bitmap is reported immediately as time_out.
     */
    private Result decodeBitmapData() {
        Result result = null;
        if (bitmap == null) {
            handler.post(timeoutTask);
            return result;
        }
        LuminanceSource source = new BitmapLuminanceSource(bitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // 10秒内仍未完成二维码识别时，提示解码超时
            handler.postDelayed(timeoutTask, 10 * 1000);
            result = decoder.decodeWithState(binaryBitmap);
            // Runs only when decodeWithState returns. If it throws, the 10 second timeout stays
            // armed until decodeBitmapWithContext removes it at its start.
            handler.removeCallbacks(timeoutTask);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } finally {
            // 若要连续识别，请保留此句，否则只能识别一次
            decoder.reset();
        }
        return result;
    }

    /**
     * Retry path: builds a luminance source from a RenderScript-processed copy, which recycles the
     * stored bitmap on the way. Any timeout left armed by the first attempt is removed before a
     * fresh 10 second one is posted.
     */
    private Result decodeBitmapWithContext() {
        Result result = null;
        if (bitmap == null) {
            return result;
        }
        LuminanceSource source = new BitmapLuminanceSource(bitmap, contextRef.get());
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // 10秒内仍未完成二维码识别时，提示解码超时
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 10 * 1000);
            result = decoder.decodeWithState(binaryBitmap);
            handler.removeCallbacks(timeoutTask);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } finally {
            // 若要连续识别，请保留此句，否则只能识别一次
            decoder.reset();
            // On failure the outcome becomes a time_out report two seconds later, replacing any
            // timeout still pending.
            if (result == null) {
                // 解码失败时，2秒后提示超时
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 2 * 1000);
            }
        }
        return result;
    }

    /**
     * Lets the worker finish queued tasks and then stops it; decode calls after this are rejected
     * by the executor with RejectedExecutionException.
     */
    public void release() {
        executor.shutdown();
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Receives either a decoded Result or a Result whose text is time_out, and is always invoked
     * on the main thread.
     */
    public interface DecodeListener {
        void onDecoded(Result result);
    }
}
