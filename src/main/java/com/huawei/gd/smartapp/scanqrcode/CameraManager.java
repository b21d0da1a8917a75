/*
 * Owns the back-facing android.hardware.Camera: it opens and configures the camera, runs the
 * preview, and drives autofocus, tap-to-focus and zoom. A static instance made by createInstance
 * is shared through getInstance. Focus bookkeeping uses the focusing flag and two main-thread
 * Runnables: resetFocusingTask clears the flag if an autofocus callback is late, and
 * retryFocusTask clears it and starts one more autofocus after tap focus or zoom. requestAutoFocus
 * depends on the preview start time recorded by startPreview.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {
    /**
     * Null until createInstance is called; each call replaces it.
     */
    private static CameraManager instance;
    private Camera camera;
    private boolean previewing;
    private Handler handler;
    private boolean focusing;    // 是否正在自动聚焦
    private Runnable resetFocusingTask;    // 重置 focusing 标记
    private Runnable retryFocusTask;    // 完成聚焦或失败时延迟再聚焦任务
    private Point previewSize;
    private long lastPreviewStartTime;

    public static void createInstance() {
        instance = new CameraManager();
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public CameraManager() {
        handler = new Handler(Looper.getMainLooper());

        resetFocusingTask = new Runnable() {
            @Override
            public void run() {
                focusing = false;
            }
        };

        retryFocusTask = new Runnable() {
            @Override
            public void run() {
                focusing = false;
                requestAutoFocus(null);
            }
        };
    }

    /**
     * Chooses a preview size, rounds it down to multiples of 8, turns the flash off and rotates
     * the display 90 degrees; previewSize keeps the chosen size for getPreviewSize.
     */
    private void configureCamera(Camera camera, Point screenResolution) {
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size maxSize = null;
        if (supportedPreviewSizes != null) {
            // First pass: among sizes with more than 90% of the screen's pixel count, it keeps the
            // one whose width/height ratio is closest to the screen's, starting from a tolerance
            // of 0.9. Example for a 1920x1080 screen: the threshold is 1866240 pixels, and
            // 1920x1080 has a ratio difference of 0 and 2073600 pixels, so it wins.
            float maxDiff = 0.9f;
            float screenAspectRatio = (float) screenResolution.x / (float) screenResolution.y;
            int maxResolution = screenResolution.x * screenResolution.y;
            int bestResolutionPre = maxResolution * 9 / 10;

            for (Camera.Size s : supportedPreviewSizes) {
                int resolution = s.width * s.height;

                float diff = Math.abs(screenAspectRatio - s.width / (float) s.height);
                if (diff < maxDiff && resolution > bestResolutionPre) {
                    maxDiff = diff;
                    maxSize = s;
                }
            }

            if (maxSize == null) {
                // Fallback when no size passes: the size whose pixel count is nearest the
                // screen's.
                int minDiff = Integer.MAX_VALUE;
                for (Camera.Size s : supportedPreviewSizes) {
                    int resDiff = Math.abs(s.width * s.height - maxResolution);
                    if (minDiff > resDiff) {
                        minDiff = resDiff;
                        maxSize = s;
                    }
                }
            }

            if (maxSize != null) {
                // Clearing the low 3 bits rounds down to a multiple of 8, so 1926 becomes 1920 and
                // 1080 stays 1080.
                int width = (maxSize.width >> 3) << 3;
                int height = (maxSize.height >> 3) << 3;
                previewSize = new Point(width, height);
            }

            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.x, previewSize.y);
            }
        }

        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setDisplayOrientation(90);

        camera.setParameters(parameters);
    }

    /**
     * Returns true at once if a camera is already open. Otherwise it opens the back camera, binds
     * it to holder, configures it and starts the preview; on an IOException the camera is released
     * and false is returned.
     */
    public boolean open(SurfaceHolder holder, Point screenResolution) {
        if (camera == null) {
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                if (camera == null) {
                    return false;
                }
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                return false;
            }

            configureCamera(camera, screenResolution);
            startPreview();
        }
        return true;
    }

    /**
     * Stops the preview before releasing; the camera can be opened again with open afterwards.
     */
    public void release() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            // Recorded so requestAutoFocus can skip the first 100 ms after a preview starts.
            lastPreviewStartTime = System.currentTimeMillis();
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears the preview callback, so setPreviewCallback must be called again after the
            // next startPreview.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * Prefers the size the open camera reports and falls back to the configured previewSize, which
     * is null if configureCamera never chose one.
     */
    public Point getPreviewSize() {
        Point sz = null;
        if (camera != null) {
            Camera.Size s = camera.getParameters().getPreviewSize();
            if (s != null) {
                sz = new Point(s.width, s.height);
            }
        }
        return sz != null ? sz : previewSize;
    }

    /**
     * 自动聚焦，重复请求聚焦时（系统未回调 {@link Camera.AutoFocusCallback#onAutoFocus} 前再次调用）忽略后续调用。
     * @param autoFocusCallback 系统回调 {@link Camera.AutoFocusCallback#onAutoFocus} 此函数时回调该接口
     */
    public void requestAutoFocus(final Camera.AutoFocusCallback autoFocusCallback) {
        if (camera != null && previewing) {
            // 预览开始后100毫秒内不聚焦
            if (System.currentTimeMillis() - lastPreviewStartTime <= 100) {
                return;
            }
            // focusing blocks overlapping requests until the callback arrives or resetFocusingTask
            // clears it 2 seconds later, whichever comes first.
            if (!focusing) {
                focusing = true;
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        focusing = false;
                        // 聚焦已回调，移除重置聚焦标记任务
                        handler.removeCallbacks(resetFocusingTask);
                        if (autoFocusCallback != null) {
                            autoFocusCallback.onAutoFocus(success, camera);
                        }
                    }
                });
                // 延迟一定时间后，重置聚焦标记变量
                handler.postDelayed(resetFocusingTask, 2000);
            }
        }
    }

    /**
     * 取消自动聚焦
     */
    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * 触屏聚焦
     */
    void focusOnRect(Rect rect) {
        // Weight 1000 is the largest that Camera.Area allows, and rect must already be in the
        // camera's -1000..1000 area coordinates. Requires an open camera.
        Camera.Area focusArea = new Camera.Area(rect, 1000);

        List<Camera.Area> focusAreas = new ArrayList<>(1);
        List<Camera.Area> meteringAreas = new ArrayList<>(1);

        Camera.Parameters parameters = camera.getParameters();
        // Areas are set only when metering areas are supported; otherwise empty lists are passed
        // for both.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            focusAreas.add(focusArea);
            meteringAreas.add(focusArea);
        }

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(focusAreas);
        parameters.setMeteringAreas(meteringAreas);
        // Any pending retry is removed and the running autofocus is cancelled before the new
        // parameters are applied. Two seconds after this focus completes, retryFocusTask runs one
        // plain autofocus.
        handler.removeCallbacks(retryFocusTask);
        camera.cancelAutoFocus();
        camera.setParameters(parameters);
        focusing = true;
        camera.autoFocus((success, camera) -> handler.postDelayed(retryFocusTask, 2000));
    }

    /**
     * Steps zoom up by one, up to getMaxZoom(). Each step refocuses and schedules retryFocusTask 1
     * second after the focus completes.
     */
    void zoomIn() {
        if (camera != null && previewing) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int zoom = parameters.getZoom() + 1;
                if (zoom <= parameters.getMaxZoom()) {
                    handler.removeCallbacks(retryFocusTask);
                    parameters.setZoom(zoom);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus((success, camera) -> handler.postDelayed(retryFocusTask, 1000));
                }
            }
        }
    }

    /**
     * Mirror of zoomIn, stopping at zoom 0.
     */
    void zoomOut() {
        if (camera != null && previewing) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int zoom = parameters.getZoom() - 1;
                if (zoom >= 0) {
                    handler.removeCallbacks(retryFocusTask);
                    parameters.setZoom(zoom);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus((success, camera) -> handler.postDelayed(retryFocusTask, 1000));
                }
            }
        }
    }
}
