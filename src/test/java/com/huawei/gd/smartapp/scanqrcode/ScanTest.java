/*
 * Exercises the QR scan screen under Robolectric. The page's scanQRCode call starts
 * ScanQRCodeActivity for a result. Each test feeds it either a synthetic camera preview frame or
 * an album image that goes through the crop screen. The scan's result is then handed back to the
 * main activity and the JavaScript it produces is read. The camera is reached through
 * CameraManager's private field, so preview frames and focus can be driven through its shadow.
 */
package com.huawei.gd.smartapp.scanqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.AppHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppHarness {
    /**
     * The scan request as the main activity started it, kept to route the scan's result back.
     */
    private ShadowActivity.IntentForResult scanning;
    private ActivityController<ScanQRCodeActivity> screen;
    private ScanQRCodeActivity scan;

    @Before
    public void openTheScanScreen() {
        // Registers one back-facing camera so the scan screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        launch(Manifest.permission.CAMERA);
        jsSDK().scanQRCode("onScan");
        scanning = shadowOf(main).getNextStartedActivityForResult();
        // 10001 is the request code the main activity uses for scanning.
        assertEquals(10001, scanning.requestCode);
        screen = Robolectric.buildActivity(ScanQRCodeActivity.class, scanning.intent).setup();
        scan = screen.get();
        SurfaceView surface = scan.findViewById(R.id.scan_surfaceView);
        // The fake surface holder's callbacks are fired by hand with surfaceCreated.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    @After
    public void closeTheScanScreen() {
        // Tears the activity down through pause, stop and destroy after every test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aCodeInTheCameraPreviewGoesToTheCallback() {
        // The frame is built to put the code inside the scan window.
        shadowOf(camera()).invokePreviewCallback(previewFrameWith("ORDER-1001"));
        assertEquals("javascript:onScan('ORDER-1001')", answerToThePage());
    }

    @Test
    public void aTapFocusesThere() {
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        // A touch at (40, 60) should request autofocus and switch the focus mode to auto.
        scan.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
    }

    @Test
    public void backReturnsNothing() {
        scan.onBackPressed();
        assertEquals("javascript:onScan('')", answerToThePage());
    }

    @Test
    public void aCodeInACroppedAlbumImageGoesToTheCallback() throws Exception {
        cropFromAlbum(qrImage("ALBUM-42"));
        assertEquals("javascript:onScan('ALBUM-42')", answerToThePage());
    }

    @Test
    public void anAlbumImageWithoutACodeEndsInTheTimeOutDialogAndScanningResumes() throws Exception {
        // A plain white image holds no code.
        Bitmap blank = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        cropFromAlbum(blank);
        // Advances the main looper 100 ms at a time until the not-found dialog shows.
        settleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return dialogMessage() != null;
        });
        assertEquals(app.getString(R.string.barcode_not_found_tips), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(camera()).invokePreviewCallback(previewFrameWith("AFTER-TIMEOUT"));
        assertEquals("javascript:onScan('AFTER-TIMEOUT')", answerToThePage());
    }

    @Test
    public void aSmallerCropShowsTheSameRegionOfTheImage() throws Exception {
        Bitmap white = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        CropView cropView = openCropScreen(white).findViewById(R.id.crop_view);
        // cropWidth is private, so it is read reflectively; halving it asks for a smaller output
        // of the same region.
        int cropWidth = ReflectionHelpers.getField(cropView, "cropWidth");
        Bitmap half = cropView.cropBitmap(cropWidth / 2);
        // Every column but the last along the middle row must be white, so the white source must
        // fill the smaller crop across.
        for (int x = 0; x < half.getWidth() - 1; x++) {
            assertEquals("column " + x, Color.WHITE, half.getPixel(x, half.getHeight() / 2));
        }
    }

    private void cropFromAlbum(Bitmap image) throws Exception {
        CropImageActivity cropping = openCropScreen(image);
        // Saving finishes the crop screen; its result code and data are then handed to the scan
        // screen through its shadow.
        cropping.findViewById(R.id.btn_save).performClick();
        assertTrue(cropping.isFinishing());
        shadowOf(scan).receiveResult(cropping.getIntent(), shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
    }

    private CropImageActivity openCropScreen(Bitmap image) throws Exception {
        File picture = new File(app.getCacheDir(), "album.png");
        // The album image is saved as PNG in the cache folder and later returned as a file URI.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scan.findViewById(R.id.btn_album_tv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Answers the document picker with that file; the scan screen then starts the crop screen
        // for a result.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadowOf(scan).getNextStartedActivityForResult();
        CropImageActivity cropping = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        CropView cropView = cropping.findViewById(R.id.crop_view);
        // Draws once off-screen, then waits for the private bitmapReady flag, so the crop screen
        // has its image before it is returned.
        cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
        settleUntil(() -> ReflectionHelpers.getField(cropView, "bitmapReady"));
        return cropping;
    }

    private String answerToThePage() {
        // Waits until the scan screen finishes, then passes its result code and data to the main
        // activity as the answer to the scan request.
        settleUntil(scan::isFinishing);
        shadowOf(main).receiveResult(scanning.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return awaitJs();
    }

    private static Camera camera() {
        // Reads CameraManager's private camera field to reach the shadow camera.
        return ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
    }

    /** An NV21 preview frame with the code where the scan window looks. */
    private byte[] previewFrameWith(String text) {
        // size.x is the frame width and size.y its height; the frame's x axis runs along the
        // view's height, so the window's top and bottom are scaled by size.x over the view height.
        Point size = CameraManager.getInstance().getPreviewSize();
        ScanView scanView = scan.findViewById(R.id.scan_preView);
        Rect window = scanView.getWindowFrame();
        int top = size.x * window.top / scanView.getHeight();
        int bottom = size.x * window.bottom / scanView.getHeight();
        // The code side is four fifths of the smaller of the window span and the frame height.
        // Example: a 1920x1080 preview, view height 1920 and window rows 600..1200 give top 600,
        // bottom 1200, side 480, left 660 and upper 300.
        int side = Math.min(bottom - top, size.y) * 4 / 5;
        BitMatrix code = encode(text, side);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        // 0xFF makes the luma white; only luma is written below, where dark modules get 0.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (top + bottom - side) / 2;
        int upper = (size.y - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Row-major luma index: row upper + y, column left + x.
                    frame[(upper + y) * size.x + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static Bitmap qrImage(String text) {
        // The side of 400 matches the 400x400 bitmap, so each pixel reads one matrix cell.
        BitMatrix code = encode(text, 400);
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return image;
    }

    private static BitMatrix encode(String text, int side) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (Exception e) {
            // The writer's checked exception is turned into a test failure so callers need not
            // declare it.
            throw new AssertionError(e);
        }
    }
}
