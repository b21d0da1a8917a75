package com.huawei.gd.smartapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.lib_webview.X5WebView;
import com.huawei.gd.smartapp.web.JsBridge;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does (BaseApplication, then MainActivity) and plays the page's part:
 * calls on the screen's jsSDK object, and what the screen then loads as javascript: URLs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected MainActivity main;
    protected WebView page;
    protected final List<String> jsCalls = new ArrayList<>();
    private String lastUrl;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // External storage mounted as on a device: public folders under the storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it found, which were the previous test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected MainActivity launch(String... grantedPermissions) {
        shadowOf(app).grantPermissions(grantedPermissions);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = pageOf(main);
        lastUrl = shadowOf(page).getLastLoadedUrl();
        return main;
    }

    protected static WebView pageOf(Activity activity) {
        return (WebView) ((X5WebView) activity.findViewById(R.id.web)).getView();
    }

    protected JsBridge jsSDK() {
        return (JsBridge) shadowOf(page).getJavascriptInterface("jsSDK");
    }

    /**
     * Lets the main looper and the app's worker threads run until nothing has happened for a
     * while, noting each javascript: URL the page is sent.
     */
    protected void settle() {
        run(null);
    }

    /** Lets the app run, as settle does, until the condition holds. */
    protected void settleUntil(BooleanSupplier condition) {
        run(condition);
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app did not get there in time");
        }
    }

    /** Settles until the page has been sent another javascript: URL, for answers from elsewhere. */
    protected String awaitJs() {
        int before = jsCalls.size();
        settleUntil(() -> jsCalls.size() > before);
        return lastJs();
    }

    private void run(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline
            && (condition == null ? System.currentTimeMillis() - quietSince < 400 : !condition.getAsBoolean())) {
            if (looper.isIdle()) {
                sleep(10);
                continue;
            }
            looper.runOneTask();
            String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
            if (url != lastUrl && url != null && url.startsWith("javascript:")) {
                jsCalls.add(url);
            }
            lastUrl = url;
            quietSince = System.currentTimeMillis();
        }
    }

    protected String lastJs() {
        return jsCalls.isEmpty() ? null : jsCalls.get(jsCalls.size() - 1);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Installs another app's activity that views files of this type. */
    protected void installViewerFor(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The message of the dialog shown last, framework or support AlertDialog alike. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /** Runs the action, which must end the app through System.exit. */
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not exit");
        } catch (ExitCalled expected) {
            // the app asked to exit
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static class ExitCalled extends SecurityException {
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
