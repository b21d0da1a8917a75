/*
 * Drives the page's takePhoto and scanQRCode calls under Robolectric and checks what comes back to
 * the page. Each test launches the main screen, makes the call, then, where needed, plays the
 * other side by hand. That means writing a picture to the capture intent's output URI and
 * returning RESULT_OK, or answering the permission screen's request. The JavaScript the app then
 * runs is read back through the harness, so a test passes only once the named callback has been
 * answered.
 */
package com.huawei.gd.smartapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.huawei.gd.smartapp.permission.PermissionActivity;

import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoTest extends AppHarness {
    /**
     * Camera first, then storage; the permission test expects exactly this order in the request
     * intent's apply_permissions extra.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void aPhotoComesBackAsABase64JpegOfAboutOneHundredKilobytesAtMost() throws Exception {
        launch(BOTH);
        jsSDK().takePhoto("onPhoto");
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // Per-pixel noise keeps JPEG from compressing well at quality 100, so the file handed
            // to the app is large.
            noisyPhoto(2400, 1800).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        // The capture result carries no data intent; the app has to read the picture from the
        // output URI it chose itself.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        String answer = awaitJs();
        assertTrue(answer.startsWith("javascript:onPhoto('data:image/jpg;base64,"));
        // Takes the text after the first comma and drops the last two characters, the quote and
        // bracket that close the call, leaving only the Base64 payload.
        byte[] jpeg = Base64.decode(answer.substring(answer.indexOf(',') + 1, answer.length() - 2), Base64.DEFAULT);
        // 101 * 1024 = 103424 bytes; the message shows the real size if the check fails.
        assertTrue(jpeg.length + " bytes", jpeg.length < 101 * 1024);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The width is still 2400, so the size limit has to be met by compression, not by scaling
        // the picture down.
        assertEquals(2400, photo.getWidth());
    }

    @Test
    public void aPhotoThatCannotBeReadAnswersAnEmptyImage() {
        launch(BOTH);
        jsSDK().takePhoto("onPhoto");
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // Nothing was written to the output URI, so the app has no picture to read and must answer
        // with an empty Base64 payload.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:onPhoto('data:image/jpg;base64,')", awaitJs());
    }

    @Test
    public void withoutPermissionsItAsksAndADenialOffersTheSettings() {
        launch();
        // Takes the intent started during launch out of the way, so the next one read is the
        // request caused by takePhoto.
        nextStarted();
        jsSDK().takePhoto("onPhoto");
        Intent ask = nextStarted();
        assertArrayEquals(BOTH, ask.getStringArrayExtra("apply_permissions"));
        // 10004 is the request code answered here, the same one PermissionFlowTest uses; both
        // permissions come back denied.
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().get()
            .onRequestPermissionsResult(10004, BOTH, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请先授予相机和存储权限", dialogMessage());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work on the main looper before the started settings intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen must open on the app's own package details.
        assertEquals("package:com.huawei.g3.smartapp", settings.getDataString());
    }

    @Test
    public void scanningWithoutTheCameraAsksForItInsteadOfOpeningTheScanner() {
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        nextStarted();
        jsSDK().scanQRCode("onScan");
        // With only storage granted, the request asks for the camera alone.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, nextStarted().getStringArrayExtra("apply_permissions"));
        // No further activity is started, so the scanner did not open while the request was
        // pending.
        assertEquals(null, nextStarted());
    }

    private static Bitmap noisyPhoto(int width, int height) {
        // A fixed seed makes the same picture on every run.
        Random random = new Random(7);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The column ramp gives 0..199 and the noise adds up to 55, so the shade stays within
            // 0..254 and fits one colour channel; for width 2400, column 1200 gives 100 before
            // noise.
            int shade = (i % width) * 200 / width + random.nextInt(56);
            // Alpha is opaque, red follows the shade, green its inverse, and blue is pure noise.
            pixels[i] = 0xFF000000 | shade << 16 | (255 - shade) << 8 | random.nextInt(256);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
