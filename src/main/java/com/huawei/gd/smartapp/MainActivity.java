/*
 * Main screen that refuses to run on a rooted device and otherwise hosts the bundled login web
 * app. On a normal device it configures the WebView, exposes LoginJsBridge to scripts and loads
 * the local index page with a language parameter. Camera permission is requested on both paths.
 * Activity results go to the bridge, and the back key walks web history or exits after a second
 * press.
 */
package com.huawei.gd.smartapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.base.BaseWebActivity;
import com.huawei.gd.smartapp.model.Constants;
import com.huawei.gd.smartapp.util.DeviceUtils;
import com.huawei.gd.smartapp.permission.PermissionCallback;
import com.huawei.gd.smartapp.permission.PermissionHelper;
import com.tencent.smtt.sdk.WebSettings;

public class MainActivity extends BaseWebActivity
{

    private LoginJsBridge jsBridge;

    /**
     * Time in milliseconds of the previous back press that reached the exit check. It starts at 0,
     * so the first such press always shows the exit toast.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 检查设备是否Root
        if (DeviceUtils.isRooted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.rooted_tips);
            // Confirming ends the whole process, so the web app is never loaded on a rooted
            // device.
            builder.setPositiveButton(R.string.confirm_btn_text, (dialog, which) -> System.exit(0));
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
            }
            dialog.show();
        } else {
            jsBridge = new LoginJsBridge(this);
            webView = findViewById(R.id.web);
            WebSettings webSetting = webView.getSettings();
            webSetting.setAllowFileAccess(true);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setBuiltInZoomControls(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Scripts reach writeLoginHistory and readLoginHistory under the name held in
            // Constants.PLATFORM.
            webView.addJavascriptInterface(jsBridge, Constants.PLATFORM);
            webView.requestFocus();
            webView.requestFocusFromTouch();
            if (DeviceUtils.isChineseLocale()) {
                webView.loadUrl("file:///android_asset/html/index.html?lang=zh");
            } else {
                webView.loadUrl("file:///android_asset/html/index.html?lang=en");
            }
        }

        // Runs whether or not the device is rooted. A denial only shows a toast and the app
        // continues.
        if (!PermissionHelper.checkPermissions(this, Manifest.permission.CAMERA)) {
            PermissionHelper.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {

                    }

                    @Override
                    public void onDenied()
                    {
                        Toast.makeText(MainActivity.this, R.string.nce_lack_camera_permission_tips,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        jsBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webView.getUrl();
            // History navigation stops at pages ending in /home or /login, so back on those pages
            // goes to the exit check instead.
            if (webView.canGoBack() && url != null && !url.endsWith("/home") && !url.endsWith("/login")) {
                webView.goBack();
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                // Two presses within 1000 ms exit. A press at 5000 shows the toast and one at 5600
                // (600 ms later) exits, while a press at 6200 would show the toast again.
                if (currentTimeMillis - lastBackPressTime > 1000) {
                    Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
                } else {
                    System.exit(0);
                }

                lastBackPressTime = currentTimeMillis;
            }
            // The back key is always consumed here, so the default back handling never runs for
            // it.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
