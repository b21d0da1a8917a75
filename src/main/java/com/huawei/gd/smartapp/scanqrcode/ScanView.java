/*
 * Draws the scanner overlay: a translucent dark mask outside windowFrame, a border around it, four
 * corner images and a scan line that sweeps down inside the frame. A background thread started on
 * attach moves linePosition every 20 ms and asks for a redraw of the frame area, and onDraw paints
 * the line wherever linePosition is. setWindowFrame must be called before the view is attached,
 * because the animation starts only from onAttachedToWindow and only when a frame is set.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.g3.smartapp.R;

public class ScanView extends View {
    private Paint paint;
    private Rect windowFrame;    // 二维码扫描窗口坐标区域
    // 四个角图片
    private Bitmap cornerTopLeft;
    private Bitmap cornerTopRight;
    private Bitmap cornerBottomRight;
    private Bitmap cornerBottomLeft;
    private Bitmap scanLine;    // 二维码扫描线条图片
    private Rect lineRect;    // 扫描线条区域坐标
    private int linePosition;    // 二维码扫描线条位置
    private boolean scanning;    // 是否已启动动画
    private Thread scanThread;    // 扫描动画线程
    /**
     * Target time in ms for one top-to-bottom sweep; scanRunnable derives the per-tick step from
     * it.
     */
    private int scanDuration = 2500;    // 扫描总时长（从上到下）

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRect = new Rect();
        loadCornerBitmaps();
    }

    /**
     * windowFrame must be non-null; the line starts at its top edge.
     */
    public void setWindowFrame(Rect windowFrame) {
        this.windowFrame = windowFrame;
        linePosition = this.windowFrame.top;
    }

    public Rect getWindowFrame() {
        return windowFrame;
    }

    private void loadCornerBitmaps() {
        cornerTopLeft = BitmapFactory.decodeResource(getResources(), R.drawable.scan_corner1);
        cornerTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.scan_corner2);
        cornerBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.scan_corner3);
        cornerBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.scan_corner4);
        scanLine = BitmapFactory.decodeResource(getResources(), R.drawable.scan_line);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a frame is set, none of the overlay is drawn.
        if (windowFrame == null) {
            super.onDraw(canvas);
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // 阴影部分，上
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, windowFrame.top, paint);

        // 阴影部分，下
        canvas.drawRect(0, windowFrame.bottom, width, height, paint);

        // 阴影部分，左
        canvas.drawRect(0, windowFrame.top, windowFrame.left, windowFrame.bottom, paint);

        // 阴影部分，右
        canvas.drawRect(windowFrame.right, windowFrame.top, width, windowFrame.bottom, paint);

        paint.setColor(0xFF3DAFFF);
        // 上边线
        canvas.drawLine(windowFrame.left, windowFrame.top, windowFrame.right, windowFrame.top, paint);
        // 下边线
        canvas.drawLine(windowFrame.left, windowFrame.bottom, windowFrame.right, windowFrame.bottom, paint);
        // 左边线
        canvas.drawLine(windowFrame.left, windowFrame.top, windowFrame.left, windowFrame.bottom, paint);
        // 右边线
        canvas.drawLine(windowFrame.right, windowFrame.top, windowFrame.right, windowFrame.bottom, paint);

        paint.setColor(Color.WHITE);
        // 左上角图片
        canvas.drawBitmap(cornerTopLeft, windowFrame.left + 1, windowFrame.top + 1, paint);
        // 右上角图片
        canvas.drawBitmap(cornerTopRight, windowFrame.right - cornerTopRight.getWidth() - 1, windowFrame.top + 1,
                paint);
        // 右下角图片
        canvas.drawBitmap(cornerBottomRight, windowFrame.right - cornerBottomRight.getWidth() - 1, windowFrame.bottom
                - cornerBottomRight.getWidth() - 1, paint);
        // 左下角图片
        canvas.drawBitmap(cornerBottomLeft, windowFrame.left + 1, windowFrame.bottom - cornerBottomLeft.getWidth() - 1,
                paint);

        // 扫描线条
        lineRect.set(windowFrame.left + 30, linePosition, windowFrame.right - 30, linePosition + scanLine.getHeight());
        // The line is inset 30 px from each side and stretched to fill lineRect, following
        // linePosition as set by the animation thread.
        canvas.drawBitmap(scanLine, null, lineRect, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /**
     * 结束扫描动画
     */
    public void stopScanning() {
        stopAnimation();
    }

    /**
     * 启动动画
     */
    private void startAnimation() {
        // Does nothing if the animation is already running or no frame is set yet.
        if (scanning || windowFrame == null) {
            return;
        }
        scanning = true;
        scanThread = new Thread(scanRunnable);
        scanThread.start();
    }

    /**
     * 结束动画
     */
    private void stopAnimation() {
        scanning = false;
        if (scanThread != null) {
            // interrupt ends any sleep at once; the loop then sees scanning as false and exits.
            scanThread.interrupt();
        }
    }

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: a 600 px frame and a 10 px line give linePositionMax 590 and 2500/20 = 125
            // ticks, so the step is (int)(590/125) = 4. Because the step is truncated, a sweep
            // takes about 148 ticks, roughly 3 seconds.
            long tickTime = 20;    // 更新线条位置的间隔时间
            int linePositionMax = windowFrame.height() - scanLine.getHeight();
            int linePositionStep = (int) (linePositionMax / ((float) scanDuration / tickTime)); // 线条位置更新步长（每次移动的距离）
            int nextLinePosition = 0;
            while (scanning) {
                nextLinePosition += linePositionStep;    // 计算更新线条位置
                // Once past the bottom, the line jumps back to the top of the frame.
                if (nextLinePosition > linePositionMax) {
                    nextLinePosition = 0;
                }
                linePosition = windowFrame.top + nextLinePosition;
                // Only the frame area is invalidated; postInvalidate is used because this runs off
                // the UI thread.
                postInvalidate(windowFrame.left, windowFrame.top, windowFrame.right, windowFrame.bottom);
                try {
                    Thread.sleep(tickTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            scanning = false;
        }
    };
}
