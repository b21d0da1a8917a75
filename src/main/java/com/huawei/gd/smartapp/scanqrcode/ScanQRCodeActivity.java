/*
 * Scans codes from the live camera preview or from a cropped album image and returns the decoded
 * text to the caller as the activity result. When the preview surface exists, openCamera takes the
 * shared CameraManager, starts an autofocus loop that repeats every 2 seconds, and passes each
 * preview frame, cut to the scan window, to BarcodeDecoder. The album path picks an image, sends
 * it to CropImageActivity, then decodes the cropped bitmap from BitmapCache. Meanwhile
 * pickingImage makes previewCallback skip frames, and cropping keeps surfaceCreated from opening
 * the camera. decodeCallback either shows a not-found dialog that resumes scanning, or vibrates,
 * sets the result and finishes.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.model.Constants;
import com.huawei.gd.smartapp.util.DeviceUtils;
import com.huawei.gd.smartapp.util.ScreenUtils;

/**
 * 二维码识别
 */
public class ScanQRCodeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Bound to the main looper, so the autofocus loop and its delayed posts run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume opens the camera directly only in
     * that state, and otherwise waits for surfaceCreated.
     */
    private boolean surfaceReady;

    /**
     * Vibration on success happens only while this is true.
     */
    private boolean resumed;

    /**
     * While true, preview frames are skipped; it is set when the album opens and cleared when
     * picking or cropping ends without a decode, or in resumeScan.
     */
    private boolean pickingImage;

    /**
     * True from a successful pick until the crop ends or scanning resumes; surfaceCreated does not
     * open the camera while it is set.
     */
    private boolean cropping;

    private SurfaceView surfaceView;

    private ScanView scanView;

    private CameraManager camera;

    /**
     * Built with a null listener; onCreate attaches decodeCallback before the camera is opened.
     */
    private BarcodeDecoder decoder = new BarcodeDecoder(null);

    private FrameLayout backButton;

    private TextView albumButton;

    private ScanLoadingDialog loadingDialog;

    private ScaleGestureDetector scaleDetector;

    /**
     * Converts the scan window from view pixels to frame pixels. The frame's y extent is matched
     * to the view's width and its x extent to the view's height; e.g. a 1920x1080 preview in a
     * 720x1280 view maps a left of 140 to 210 and a top of 330 to 495.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte [] data,Camera camera) {
            if (!pickingImage) {
                //预览尺寸
                Point previewSize = ScanQRCodeActivity.this.camera.getPreviewSize();
                if (data != null) {
                    Rect rect = new Rect();
                    Rect frame = scanView.getWindowFrame();
                    int viewWidth = scanView.getWidth();
                    int viewHeight = scanView.getHeight();

                    rect.left = previewSize.y * frame.left/viewWidth;
                    rect.right = previewSize.y * frame.right/viewWidth;

                    rect.top = previewSize.x * frame.top/viewHeight;
                    rect.bottom = previewSize.x * frame.bottom/viewHeight;

                    decoder.decodeFrame(data,previewSize.x, previewSize.y,rect);
                }
            }
        }
    };

    /**
     * Null results are ignored. A text of "time_out" is treated as "nothing found"; any other text
     * is taken as the decoded value.
     */
    private BarcodeDecoder.DecodeListener decodeCallback = new BarcodeDecoder.DecodeListener() {
        @Override
        public void onDecoded(Result rawResult) {
            if (rawResult != null) {
                if ("time_out".equals(rawResult.getText())) {
                    loadingDialog.dismiss();
                    AlertDialog dialog = new AlertDialog.Builder(ScanQRCodeActivity.this)
                            .setMessage(getResources().getString(R.string.barcode_not_found_tips))
                            .setPositiveButton(getResources().getString(R.string.confirm_button_text), (dialog1, which) -> {
                                resumeScan();
                            }).create();
                    // Closing the dialog by any route, and not only with the button, resumes
                    // scanning.
                    dialog.setOnDismissListener(dialogInterface -> resumeScan());
                    dialog.show();
                } else {
                    scanView.stopScanning();
                    loadingDialog.dismiss();
                    if (resumed) {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // A 200 ms vibration, given only while the activity is resumed.
                        vibrator.vibrate(200);
                    }
                    Intent data = new Intent();
                    data.putExtra(Constants.QR_CODE_RESULT_DATA,rawResult.getText());
                    setResult(Activity.RESULT_OK,data);
                    finish();
                }
            }
        }
    };

    /**
     * Re-posts itself every 2000 ms until stopAutoFocus removes it from the handler.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            ScanQRCodeActivity.this.camera.requestAutoFocus(null);
            handler.postDelayed(autoFocusRunnable,2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        // Sets up the shared CameraManager instance that openCamera later fetches.
        CameraManager.createInstance();
        surfaceReady = false;

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(view->ScanQRCodeActivity.this.onBackPressed());
        albumButton = findViewById(R.id.btn_album_tv);
        albumButton.setOnClickListener(view->openAlbum());
        pickingImage = false;

        loadingDialog = new ScanLoadingDialog(ScanQRCodeActivity.this);
        surfaceView = findViewById(R.id.scan_surfaceView);
        scanView = findViewById(R.id.scan_preView);
        ScreenUtils.initMetrics(this);

        // Square scan window 440 design pixels wide, centred horizontally and 330 design pixels
        // from the top; e.g. if scaleDesignPx(440) is 660 on a screen with a short side of 1080,
        // left is 210.
        int frameSize = ScreenUtils.scaleDesignPx(440);
        int left = (ScreenUtils.getShortSide() - frameSize)/2;
        int top = ScreenUtils.scaleDesignPx(330);
        Rect windowFrame = new Rect(left,top,left + frameSize,top + frameSize);

        scanView.setWindowFrame(windowFrame);
        decoder.setListener(decodeCallback);
        scaleDetector = new ScaleGestureDetector(this,new ScaleListener());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so only the first finger's ACTION_DOWN triggers tap-to-focus.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    // Maps the touch to focus coordinates from -1000 to 1000, e.g. x 270 on a
                    // surface 1080 wide gives -500; the 600-wide square is clipped at the edges.
                    int x = (int)(event.getX()/surfaceView.getWidth() * 2000f - 1000f);
                    int y = (int)(event.getY()/surfaceView.getHeight() * 2000f - 1000f);
                    Rect focusRect = new Rect();
                    focusRect.left = Math.max(x - 300,-1000);
                    focusRect.top = Math.max(y - 300, -1000);
                    focusRect.right = Math.min(x + 300, 1000);
                    focusRect.bottom = Math.min(y + 300, 1000);
                    camera.focusOnRect(focusRect);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only two-finger moves reach the detector, and ScaleListener turns them into
                // camera zoom steps.
                if (event.getPointerCount() == 2 && scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Reopens at once when the surface survived; otherwise surfaceCreated opens the camera
        // once the surface is ready.
        if (surfaceReady) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            //设置為推送类型(此种类型即历史弃用的SURFACE_TYPE_PUSH_BUFFERS属性值)
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing resumed here stops vibration while the activity is in the background.
        resumed = false;
        //停止自动对焦
        stopAutoFocus();
        if (camera != null) {
            //关闭相机，释放资源
            camera.release();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopAutoFocus();
        if (camera != null) {
            //停止预览
            camera.stopPreview();
            //关闭相机，释放资源
            camera.release();
        }
        scanView.stopScanning();
        decoder.release();
        // Frees the cropped bitmap shared through BitmapCache.
        BitmapCache.getInstance().recycleBitmap();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // cropping blocks reopening while the crop screen is in use, and surfaceReady blocks a
        // second open.
        if (!cropping && !surfaceReady) {
            surfaceReady = true;
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    private void openCamera(SurfaceHolder surfaceHolder) {
        camera = CameraManager.getInstance();
        // The requested preview size is the screen's short side by its long side minus the status
        // bar.
        boolean opened = camera.open(surfaceHolder,new Point(ScreenUtils.getShortSide(),ScreenUtils.getLongSide() - ScreenUtils.getStatusBarHeight()));
        if (opened) {
            //自动对焦
            startAutoFocus();
            //设置预览回调
            camera.setPreviewCallback(previewCallback);
        } else {
            Toast.makeText(this,"相机开启失败，请检查是否禁用了APP的镜头使用权限",Toast.LENGTH_LONG).show();
        }
    }

    public void startAutoFocus() {
        // Removing first keeps a single loop running; the first focus comes 10 ms later.
        handler.removeCallbacks(autoFocusRunnable);
        handler.postDelayed(autoFocusRunnable,10);
    }

    public void stopAutoFocus() {
        handler.removeCallbacks(autoFocusRunnable);
    }

    private void openAlbum() {
        stopAutoFocus();
        // Stops preview frames from being decoded while the picker is open.
        pickingImage = true;
        // SELECT_PICTURE_TO_DECODE_REQ_CODE picks an image; CROP_BARCODE_REQ_CODE crops it; the
        // cropped bitmap comes back through BitmapCache.
        String action = DeviceUtils.isOpenDocumentSupported() ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, Constants.SELECT_PICTURE_TO_DECODE_REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SELECT_PICTURE_TO_DECODE_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Set before the crop screen starts so that surfaceCreated does not open the
                // camera meanwhile.
                cropping = true;
                Uri uri = data.getData();
                if (uri == null) {
                    cropping = false;
                    pickingImage = false;
                    return;
                }
                Intent intent = new Intent(this, CropImageActivity.class);
                // The picked URI is passed to the crop screen under the key imgUri.
                intent.putExtra("imgUri",uri);
                startActivityForResult(intent,Constants.CROP_BARCODE_REQ_CODE);
            } else {
                pickingImage = false;
                cropping = false;
            }
        } else  {
            if (requestCode == Constants.CROP_BARCODE_REQ_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The crop screen reports through hasCroppedBitmap whether BitmapCache now
                    // holds the cropped image.
                    boolean success = data.getBooleanExtra("hasCroppedBitmap", false);
                    if (success) {
                        cropping = false;
                        // Autofocus is stopped now and again 500 ms later, clearing any loop that
                        // is posted in between.
                        handler.postDelayed(this::stopAutoFocus,500);
                        camera.cancelAutoFocus();
                        stopAutoFocus();
                        loadingDialog.show();
                        // pickingImage stays true here, so live frames stay ignored until
                        // decodeCallback resumes scanning or finishes the activity.
                        decoder.decodeBitmap(this,BitmapCache.getInstance().getBitmap());
                    } else {
                        cropping = false;
                        pickingImage = false;
                    }
                } else {
                    cropping = false;
                    pickingImage = false;
                }
            }
        }
    }

    /**
     * Clears both flags so frames are decoded again, then restarts autofocus and reattaches the
     * frame callback.
     */
    private void resumeScan() {
        cropping = false;
        pickingImage = false;
        startAutoFocus();
        camera.setPreviewCallback(previewCallback);
    }

    /**
     * Zooms by direction only: each onScale step calls zoomIn if the fingers moved apart since the
     * previous step, and zoomOut otherwise, tracking the span itself in previousSpan.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float previousSpan;


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (previousSpan < detector.getCurrentSpan()) {
                camera.zoomIn();
            } else {
                camera.zoomOut();
            }
            previousSpan = detector.getCurrentSpan();
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            previousSpan = detector.getCurrentSpan();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            previousSpan = detector.getCurrentSpan();
            // Autofocus restarts once the zoom gesture ends.
            startAutoFocus();
        }
    }

}
