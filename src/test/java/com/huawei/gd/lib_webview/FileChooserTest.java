/*
 * Checks the page's file input path through the web view's chrome client. Given an image accept
 * type, it must start a chooser for result with request code 0 that wraps a get-content intent and
 * offers camera capture first. A chosen Uri reaches the page callback as a one-element array, and
 * a cancel delivers null. The camera is granted at launch.
 */
package com.huawei.gd.lib_webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.huawei.gd.smartapp.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FileChooserTest extends AppHarness {

    @Test
    public void thePagesFileInputOpensAChooserAndGetsTheChosenFileOrNull() {
        launch(Manifest.permission.CAMERA);
        // Each call to the page callback is appended here, so the list size counts deliveries and
        // a null entry records a cancel.
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> pageCallback = received::add;

        ShadowActivity.IntentForResult chooser = showFileChooser(pageCallback);
        assertEquals(0, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent getFile = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getFile.getAction());
        Parcelable[] offered = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) offered[0]).getAction());

        Uri chosen = Uri.parse("content://media/external/file/7");
        // The result goes to the main activity, which must route it to the chrome client for the
        // page callback to fire.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, received.get(0));

        // A second chooser with the same callback shows the path works again after one answer; the
        // cancel carries no data intent.
        shadowOf(main).receiveResult(showFileChooser(pageCallback).intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    private ShadowActivity.IntentForResult showFileChooser(ValueCallback<Uri[]> pageCallback) {
        // The chrome client is read from the shadow of the inner platform WebView that pageOf
        // takes from the X5WebView.
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // onShowFileChooser must return true, meaning the client keeps the callback; the params
        // ask for a single image with capture off.
        assertTrue(chrome.onShowFileChooser(page, pageCallback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        }));
        // The chooser intent is taken from the activity's queue of started-for-result intents,
        // which also yields its request code.
        return shadowOf(main).getNextStartedActivityForResult();
    }
}
