/*
 * Checks start-up and exit behaviour: the main screen's first page and bridge, crash capture and
 * bundled config, the camera permission request, the block on rooted devices, back-key handling on
 * both web screens, and required versus optional config keys. Each test launches through
 * AppHarness, so permissions and device traits are set before the activity is built. Exits are
 * caught by assertExits instead of ending the test run.
 */
package com.huawei.gd.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.permission.PermissionActivity;
import com.huawei.gd.smartapp.web.WebActivity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;


public class LaunchTest extends AppHarness {

    @Test
    public void launchShowsThePageWithItsBridgeAndAsksForTheCamera() {
        launch();
        // Without a Chinese locale the page gets lang=en; no permission is granted here, so a
        // permission screen follows.
        assertEquals("file:///android_asset/html/index.html?lang=en", shadowOf(page).getLastLoadedUrl());
        assertTrue(jsSDK() instanceof LoginJsBridge);
        // The default uncaught-exception handler being an xcrash class shows crash capture was
        // installed during start.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("xcrash."));
        // api_base_url is loaded from the bundled properties during start.
        assertEquals("http://127.0.0.1:8090/", PropertiesConfig.getString("api_base_url"));

        Intent ask = nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Denying the camera for request code 10004 must produce the missing-camera toast.
        asking.onRequestPermissionsResult(10004, new String[] {Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.nce_lack_camera_permission_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aChineseDeviceGetsTheChinesePage() {
        launch(Manifest.permission.CAMERA);
        assertEquals("file:///android_asset/html/index.html?lang=zh", shadowOf(page).getLastLoadedUrl());
        // With the camera already granted no permission screen is started.
        assertNull("no permission asked once granted", nextStarted());
    }

    @Test
    public void aRootedDeviceGetsTheTipsAndTheButtonExits() {
        // test-keys alongside release-keys is enough for the root check, since it matches a
        // substring of the tags.
        ShadowBuild.setTags("release-keys,test-keys");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rooted_tips), shadowOf(dialog).getMessage());
        // A rooted device gets no page at all, only the tips dialog.
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertExits(() -> {
            // Idling the looper runs the posted click, which must call System.exit.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void backGoesBackInThePageButOnHomeOrLoginTwoPressesExit() {
        launch(Manifest.permission.CAMERA);
        shadowOf(page).pushEntryToHistory("file:///android_asset/html/index.html?lang=en");
        shadowOf(page).pushEntryToHistory("file:///android_asset/html/index.html#/orders");
        // On an orders route back goes back in the WebView and shows no toast.
        pressBack();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // On the home route back is not passed to the page: the go-back count stays at 1, an exit
        // tip shows, and the next press exits.
        shadowOf(page).pushEntryToHistory("file:///android_asset/html/index.html#/home");
        pressBack();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(app.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertExits(this::pressBack);
    }

    @Test
    public void backOnAnotherPageScreenGoesBackThenTwoPressesExit() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
            new Intent(app, WebActivity.class).putExtra("url", "https://example.org/a")).setup().get();
        shadowOf(pageOf(web)).pushEntryToHistory("https://example.org/a");
        shadowOf(pageOf(web)).pushEntryToHistory("https://example.org/b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On WebActivity the first back press, with two history entries, goes back in the page.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(pageOf(web)).getGoBackInvocations());

        // The second press shows the exit toast instead, and a third exits.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.exit_system), ShadowToast.getTextOfLatestToast());
        assertExits(() -> web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void aMissingRequiredKeyIsNamedButAnOptionalOneIsEmpty() {
        // Loading a stream replaces the config; the assertions show the value comes back without
        // its trailing space and the key matches in any case.
        PropertiesConfig.load(new ByteArrayInputStream("api_base_url = http://here/ \n".getBytes()));
        assertEquals("http://here/", PropertiesConfig.getString("Api_Base_Url"));
        // With required false a missing key gives an empty string, while the one-argument form
        // throws with the key at the end of the message.
        assertEquals("", PropertiesConfig.getString("api_add_error_record", false));
        try {
            PropertiesConfig.getString("api_add_error_record");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith("api_add_error_record"));
        }
    }

    private void pressBack() {
        // Sends the key-down event straight to MainActivity, as a back press would.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
