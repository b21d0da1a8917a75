/*
 * Shows an image loaded from a URI inside a square crop box. The user can drag it with one finger,
 * pinch-zoom it with two, and render the boxed region to a square bitmap. The first onDraw starts
 * a background thread that decodes, downsamples and rotates the image, then fits it so its short
 * side fills the box, then posts to loadHandler, which marks it ready and redraws. Touch handling
 * and fitBitmap keep scale, offsetX/offsetY and matrix in step; onDraw paints through matrix and
 * cropBitmap reuses scale and the offsets. setFileUri has to be called before the first draw, and
 * a layout has to have happened before the bitmap is fitted.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.gd.smartapp.util.ScreenUtils;

import java.io.IOException;
import java.io.InputStream;

public class CropView extends View {

    /**
     * Set on every canvas used here so that scaled bitmaps are drawn with anti-aliasing and bitmap
     * filtering.
     */
    private PaintFlagsDrawFilter drawFilter;

    /**
     * SRC_IN keeps the source only where the layer already has pixels, so the image drawn with it
     * survives only inside the crop rectangle.
     */
    private PorterDuffXfermode xfermode;

    /**
     * Maps bitmap pixels to view pixels: scale first, then translate by offsetX/offsetY; it is
     * rebuilt from those fields after each change.
     */
    private Matrix matrix;

    /**
     * Translucent black (alpha 150 of 255) laid over the whole view to dim the image outside the
     * box.
     */
    private Paint maskPaint;

    /**
     * 存放图片的画笔
     */
    private Paint paint;

    /**
     * White 2-pixel outline drawn last around the crop box.
     */
    private Paint borderPaint;

    /**
     * 最小缩放大小
     */
    private float minScale = 1.0f;

    /**
     * 最大缩放大小
     */
    private float maxScale = 10.0f;

    /**
     * 图片缩放时候的偏移值
     */
    private float offsetX, offsetY;

    /**
     * 裁剪框的四个裁剪边
     */
    private float cropLeft, cropTop, cropRight, cropBottom;

    /**
     * Side of the square crop box in pixels, fixed in initView; onLayout centres
     * cropLeft..cropBottom from it.
     */
    private int cropWidth, cropHeight;

    /**
     * Read from the canvas on the first draw before loading starts; loadBitmap caps the image's
     * longer side at the smaller of the two when it is positive.
     */
    private int maxBitmapWidth, maxBitmapHeight;

    /**
     * Set in onLayout; fitBitmap does nothing while viewHeight is still 0.
     */
    private int viewWidth, viewHeight;

    /**
     * Bitmap缩放后的宽高
     */
    private float scaledWidth;

    /**
     * Kept equal to originalHeight * scale (and scaledWidth to originalWidth * scale); both clamp
     * methods bound the offsets with them.
     */
    private float scaledHeight;

    /**
     * 图片原始宽度,初始化后不会被拉伸缩小改变
     */
    private int originalWidth;

    /**
     * 图片原始高度,初始化后不会被拉伸缩小改变
     */
    private int originalHeight;

    /**
     * 手指点下时的坐标
     */
    private float touchDownX,touchDownY;

    /**
     * 当前缩放比例
     */
    private float scale = 1.0f;

    /**
     * Used for its content resolver to open the image stream.
     */
    private Context context;

    /**
     * Set on the handler's thread; onDraw paints nothing until it is true and bitmap is non-null.
     */
    private boolean bitmapReady;

    /**
     * False until the first one-finger move after a down; that move only records a baseline.
     */
    private boolean dragging;

    /**
     * Finger displacement from touchDown at the drag's first move; later moves subtract it so only
     * motion after that point moves the image.
     */
    private float dragStartX,dragStartY;

    /**
     * 双指缩放时两指中心点在图片中的相对位置（x轴）
     */
    private float focusRatioX;

    /**
     *  双指缩放时两指中心点在图片中的相对位置（y轴）
     */
    private float focusRatioY;

    /**
     * Finger distance at the pinch baseline; the new scale is the current distance over this,
     * times pinchStartScale.
     */
    private double pinchStartSpan;

    private float pinchStartScale;

    /**
     * Scaled image size at the pinch baseline; the size change since then is what gets spread
     * around the focus point.
     */
    private float pinchBitmapWidth;

    private float pinchBitmapHeight;

    /**
     * Image offset when the drag or pinch baseline was taken; new offsets are computed relative to
     * it.
     */
    private float dragOriginX,dragOriginY;

    /**
     * 当前在手指缩放另一手指现在还在屏幕上
     */
    private boolean pinching;

    private Uri imageUri;

    /**
     * Written by the load thread and read on the UI side; null before loading, after a failed
     * decode and after recycleBitmap.
     */
    private Bitmap bitmap;

    /**
     * Ensures only one load thread is ever started.
     */
    private boolean loadStarted;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the view, so
     * handleMessage runs there. what 1 means a bitmap was decoded and fitted, and triggers a
     * redraw. what 2 means decoding returned null: only the flag is set, and onDraw still draws
     * nothing because bitmap is null.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bitmapReady = true;
                CropView.this.invalidate();
            } else {
                bitmapReady = true;
            }
        }
    };

    /**
     * Runs on the thread started by onDraw. If opening or reading the URI throws IOException, the
     * trace is printed and no message is sent, so bitmapReady stays false.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Message msg = new Message();
                bitmap = loadBitmap(imageUri);
                if (bitmap != null) {
                    // Fitting happens here, before the message is posted, so scale, offsets and
                    // matrix are ready when the redraw runs.
                    fitBitmap();
                    msg.what = 1;
                } else {
                    msg.what = 2;
                }
                loadHandler.sendMessage(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public CropView(Context context) {
        super(context);
        initView(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        matrix = new Matrix();

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setAlpha(150);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2f);

        // The box side is the screen's short side less ScreenUtils.scaleDesignPx(240), and the box
        // is square.
        cropWidth = ScreenUtils.getShortSide() - ScreenUtils.scaleDesignPx(240);
        cropHeight = cropWidth;
    }

    /**
     * Only takes effect if it is set before the first onDraw; later calls do not reload the image.
     */
    public void setFileUri(Uri fileUri) {
        this.imageUri = fileUri;
    }

    /**
     * Renders the crop box region into an outputSize square. ratio maps crop-box pixels to output
     * pixels, e.g. cropWidth 480 and outputSize 240 give 0.5, halving both scale and offset. Null
     * while no image is loaded.
     */
    public Bitmap cropBitmap(final int outputSize) {
        if (bitmap == null) {
            return null;
        }
        float ratio = (float) outputSize / cropWidth;
        float newScale = scale * ratio;

        // Moves the offset so it is relative to the box's top-left corner before scaling; e.g.
        // viewWidth 1080, cropWidth 480 and offsetX 200 give (200 - 300) * 0.5 = -50.
        float newOffsetX = (offsetX - (viewWidth - cropWidth) / 2) * ratio;
        float newOffsetY = (offsetY - (viewHeight - cropHeight) / 2) * ratio;
        // Offsets are truncated toward zero to whole pixels.
        int offsetX = (int) newOffsetX;
        int offsetY = (int) newOffsetY;

        Matrix matrix = new Matrix();
        matrix.postScale(newScale, newScale);
        matrix.postTranslate(offsetX, offsetY);

        // A new ARGB_8888 bitmap starts transparent, so any part of the output that the image does
        // not cover stays transparent.
        Bitmap output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(bitmap, matrix, null);

        return output;
    }

    /**
     * Frees the pixels and clears the field, so cropBitmap then returns null and onDraw skips the
     * image.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // Centres the box; e.g. a view 1080 wide with cropWidth 480 gives cropLeft 300 and
        // cropRight 780.
        cropLeft = (viewWidth - cropWidth) / 2.0f;
        cropRight = cropLeft + cropWidth;
        cropTop = (viewHeight - cropHeight) / 2.0f;
        cropBottom = cropTop + cropHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Loading starts on the first draw because it needs the canvas's maximum bitmap size;
        // loadStarted keeps it to one thread.
        if (!loadStarted) {
            loadStarted = true;
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
            new Thread(loadRunnable).start();
        }

        canvas.setDrawFilter(drawFilter);

        // Reset because the layer pass below leaves the SRC_IN mode set on paint.
        paint.reset();
        paint.setAntiAlias(true);

        if (bitmapReady && bitmap != null) {
            // Draws in four passes: the full image, the dark mask over everything, then inside a
            // separate layer the crop rectangle followed by the image in SRC_IN so that only the
            // boxed part reappears undimmed, and finally the white border.
            canvas.drawBitmap(bitmap, matrix, paint);

            canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);

            // The offscreen layer holds only the rectangle, so SRC_IN composites against it rather
            // than against the dimmed image already on the canvas.
            canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, paint);  // 矩形区域
            paint.setXfermode(xfermode);
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();

            canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, borderPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are handled here instead of onTouchEvent, and the method returns true for every
        // event, so this view consumes all gestures sent to it.
        switch(event.getActionMasked()) {
            // A second finger going down also resets both flags, so a pinch takes a fresh baseline
            // on its next move; getX/getY read the first pointer.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                dragging = false;
                pinching = false;
                break;
            // Lifting any finger ends both gestures; if a finger remains, its next move starts a
            // new drag baseline.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                dragging = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                if (event.getPointerCount() == 1) {
                    float dx = moveX - touchDownX;
                    float dy = moveY - touchDownY;

                    // The first move only records the baseline, so the image does not jump by the
                    // distance already covered before this move.
                    if (!dragging) {
                        dragging = true;
                        dragStartX = dx;
                        dragStartY = dy;
                        dragOriginX = offsetX;
                        dragOriginY = offsetY;
                    } else {
                        matrix.reset();
                        dx -= dragStartX;
                        dy -= dragStartY;

                        // E.g. dragOriginX 100, a dx of 5 recorded at the first move and a current
                        // dx of 25 give offsetX 120.
                        offsetX = dragOriginX + dx;
                        offsetY = dragOriginY + dy;

                        // Keeps the crop box covered by the image after the move.
                        clampOffset(scaledWidth, scaledHeight);

                        matrix.postScale(scale, scale);
                        matrix.postTranslate(offsetX, offsetY);

                        invalidate();
                    }
                } else if (event.getPointerCount() == 2) {
                    float p1x = event.getX(0);
                    float p1y = event.getY(0);
                    float p2x = event.getX(1);
                    float p2y = event.getY(1);
                    float distanceX = Math.abs(p1x - p2x);
                    float distanceY = Math.abs(p1y - p2y);

                    double span = pinchSpan(p1x, p2x, p1y, p2y);

                    if (!pinching) {
                        pinching = true;
                        savePinchState(p1x, p2x, p1y, p2y, distanceX, distanceY, span);
                    } else {
                        // Scale follows the ratio of finger distances; e.g. a span going from 200
                        // to 300 at pinchStartScale 0.5 gives 0.75, which is then clamped to
                        // minScale..maxScale.
                        scale = (float) (span / pinchStartSpan) * pinchStartScale;
                        if (scale > maxScale) {
                            scale = maxScale;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        scaledHeight = originalHeight * scale;
                        scaledWidth = originalWidth * scale;
                        // Truncated to whole pixels; the value is negative while zooming in and
                        // positive while zooming out.
                        int changeWidth = (int) (pinchBitmapWidth - scaledWidth);
                        int changeHeight = (int) (pinchBitmapHeight - scaledHeight);

                        // Shifting by the size change times the focus fraction keeps the fingers'
                        // midpoint over the same image point; e.g. focusRatioX 0.25 with the image
                        // 400 pixels wider moves offsetX left by 100.
                        offsetX = dragOriginX + changeWidth * focusRatioX;
                        offsetY = dragOriginY + changeHeight * focusRatioY;

                        // When clamping changes an offset, the baseline is taken again at the
                        // clamped position, so further pinching continues from there instead of
                        // snapping back.
                        clampAndSavePinch(p1x, p2x, p1y, p2y, distanceX, distanceY, span, scaledWidth, scaledHeight);

                        matrix.reset();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(offsetX, offsetY);

                        invalidate();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private Bitmap loadBitmap(Uri imageUri) throws IOException {
        // The budget is half of the heap the runtime can still add. desiredSize is half the side
        // of a square 4-byte-per-pixel bitmap of that size; e.g. 64 MiB gives 32 MiB,
        // sqrt(8388608) ≈ 2896, so 1448.
        int availableMemory = (int) (0.5f * (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
        int desiredSize = (int) Math.sqrt(availableMemory / 4.0) / 2;
        // The smaller canvas limit lowers desiredSize, but only when the limit is positive.
        int maxWidth = maxBitmapWidth < maxBitmapHeight ? maxBitmapWidth : maxBitmapHeight;
        if (maxWidth > 0 && maxWidth < desiredSize) {
            desiredSize = maxWidth;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // The first pass decodes only the bounds and the MIME type; the stream is consumed, so a
        // new one is opened for the real decode.
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        if (inputStream != null) {
            inputStream.close();
        }
        bitmapOptions.inJustDecodeBounds = false;

        int maximumBitmapSize = bitmapOptions.outWidth > bitmapOptions.outHeight ? bitmapOptions.outWidth : bitmapOptions.outHeight;
        // The integer ratio of the longer side to desiredSize, e.g. 4000 / 1448 = 2; it is 0 for a
        // smaller image, and that becomes 1, meaning no subsampling.
        int inSampleSize = maximumBitmapSize / desiredSize;
        bitmapOptions.inSampleSize = inSampleSize == 0 ? 1 : inSampleSize;

        inputStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap result = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
        if (inputStream != null) {
            inputStream.close();
        }

        if (result != null) {
            int width = result.getWidth();
            int height = result.getHeight();
            int maximumSize = maxWidth;
            int realSize = width > height ? width : height;
            // If the decoded image still exceeds the canvas limit, it is redrawn so that its
            // longer side equals the limit while keeping the aspect ratio; e.g. 5000x3000 with a
            // limit of 4096 gives 4096x2457.
            if (maximumSize > 0 && maximumSize < realSize) {
                Bitmap.Config config = result.getConfig();
                // getConfig can return null, in which case the copy uses ARGB_8888.
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }

                float ratio = (float)width / height;
                int newWidth = maximumSize;
                int newHeight = maximumSize;
                if (ratio > 1) {
                    newHeight = (int) (newWidth / ratio);
                } else {
                    newWidth = (int) (newHeight * ratio);
                }

                Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
                Canvas canvas = new Canvas(newBitmap);

                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawBitmap(result, null, new Rect(0, 0, newWidth, newHeight), null);
                result.recycle();

                result = newBitmap;
            }
        }

        // Only JPEGs are checked for EXIF orientation. Rotations of 90, 180 and 270 are applied so
        // the image shows upright; any other orientation value leaves the bitmap as decoded.
        if (result != null && bitmapOptions.outMimeType.equals("image/jpeg")) {
            // A third stream is opened because the earlier ones were read to the end and closed.
            inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream != null) {
                int degree = 0;
                ExifInterface exifInterface = new ExifInterface(inputStream);
                int orientationExif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix orientationMatrix = null;

                switch (orientationExif) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;

                    default:
                        break;
                }
                if (degree != 0) {
                    orientationMatrix = new Matrix();
                    orientationMatrix.setRotate(degree);
                }

                if (orientationMatrix != null) {
                    Bitmap newBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
                            result.getHeight(), orientationMatrix, false);
                    result.recycle();
                    result = newBitmap;
                }
            }
        }

        if (inputStream != null) {
            inputStream.close();
        }
        return result;
    }

    /**
     * Sets the starting fit: the image's short side matches the box side, the image is centred in
     * the view, and maxScale is 6 times that fit. E.g. a 2000x1500 bitmap with cropHeight 480
     * gives minScale 0.32 and a scaled size of 640x480.
     */
    private void fitBitmap() {
        // Without a layout the centring cannot be computed, so scale and offsets are left as they
        // were.
        if (viewHeight == 0) {
            return;
        }

        scaledWidth = bitmap.getWidth();
        scaledHeight = bitmap.getHeight();

        // Stored unscaled because each pinch step recomputes the scaled size from these.
        originalWidth = (int)scaledWidth;
        originalHeight = (int)scaledHeight;

        if (scaledHeight > scaledWidth) {
            minScale = cropWidth/scaledWidth;
        } else {
            minScale = cropHeight/scaledHeight;
        }
        scale = minScale;

        scaledWidth = originalWidth * scale;
        scaledHeight = originalHeight * scale;

        // 居中
        offsetX = (viewWidth - scaledWidth) / 2;
        offsetY = (viewHeight - scaledHeight) / 2;
        maxScale = minScale * 6;

        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
    }

    /**
     * Straight-line distance between the two fingers.
     */
    private double pinchSpan(float p1x, float p2x, float p1y, float p2y) {
        float ox = Math.abs(p1x - p2x);
        float oy = Math.abs(p1y - p2y);
        return Math.sqrt(ox * ox + oy * oy);
    }

    /**
     * Records the pinch baseline. The focus point is the midpoint of the two fingers, stored as a
     * fraction of scaled size.
     */
    private void savePinchState(float p1x, float p2x, float p1y, float p2y, float distanceX, float distanceY, double span) {
        dragOriginX = this.offsetX;
        dragOriginY = this.offsetY;

        float minY = p1y < p2y ? p1y : p2y;
        //Min X
        float minX = p1x < p2x ? p1x : p2x;
        float midX = minX + distanceX / 2;
        float midY = minY + distanceY / 2;
        // The midpoint's position from the image's top-left, divided below by the scaled size;
        // e.g. a midpoint x of 500, offsetX 100 and scaledWidth 1600 give 0.25.
        float tx = midX - this.offsetX;
        float ty = midY - this.offsetY;

        focusRatioX = tx/scaledWidth;
        focusRatioY = ty/scaledHeight;

        // From here on, later pinch moves are measured against this moment's span, scale and size.
        pinchStartSpan = span;
        pinchStartScale = scale;
        pinchBitmapWidth = scaledWidth;
        pinchBitmapHeight = scaledHeight;

    }

    /**
     * Keeps the image covering the box: its left and top edges go no further right or down than
     * the box's, and its right and bottom edges no further in. E.g. cropTop 500, cropBottom 980
     * and scaledHeight 640 allow offsetY from 340 to 500. The parameters shadow the fields of the
     * same names.
     */
    private void clampOffset(float scaledWidth, float scaledHeight) {
        if (offsetX > (viewWidth - cropWidth) / 2.0f) {
            offsetX = (viewWidth - cropWidth) / 2.0f;
        } else if (offsetX < -(scaledWidth - viewWidth) - (viewWidth - cropWidth) / 2.0f) {
            offsetX = -(scaledWidth - viewWidth + (viewWidth - cropWidth) / 2.0f);
        }

        if (offsetY > (viewHeight - cropHeight) / 2.0f) {
            offsetY = (viewHeight - cropHeight) / 2.0f;
        } else if (offsetY < cropBottom - scaledHeight) {
            offsetY = cropBottom - scaledHeight;
        }
    }

    /**
     * Uses the same bounds as clampOffset, but each hit also takes the pinch baseline again at the
     * clamped offset.
     */
    private void clampAndSavePinch(float p1x, float p2x, float p1y, float p2y, float distanceX, float distanceY, double span, float scaledWidth, float scaledHeight) {
        if (offsetX > (viewWidth - cropWidth) / 2.0f) {
            offsetX = (viewWidth - cropWidth) / 2.0f;
            savePinchState(p1x, p2x, p1y, p2y, distanceX, distanceY, span);
        } else if (offsetX < -(scaledWidth - viewWidth) - (viewWidth - cropWidth) / 2) {
            offsetX = -(scaledWidth - viewWidth + (viewWidth - cropWidth) / 2.0f);
            savePinchState(p1x, p2x, p1y, p2y, distanceX, distanceY, span);
        }

        if (offsetY > (viewHeight - cropHeight) / 2.0f) {
            offsetY = (viewHeight - cropHeight) / 2.0f;
            savePinchState(p1x, p2x, p1y, p2y, distanceX, distanceY, span);
        } else if (offsetY < cropBottom - scaledHeight) {
            offsetY = cropBottom - scaledHeight;
            savePinchState(p1x, p2x, p1y, p2y, distanceX, distanceY,span);
        }
    }
}
