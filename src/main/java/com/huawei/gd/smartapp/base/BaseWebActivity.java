/*
 * Base activity for screens that host an X5WebView; subclasses must assign webView because this
 * class never creates it. Activity results go to the web view's file chooser. The back key walks
 * web history first and then needs a double press to exit. WebCallback is implemented by building
 * javascript: URLs that are loaded through the view's message queue.
 */
package com.huawei.gd.smartapp.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.lib_webview.X5WebView;
import com.huawei.gd.smartapp.web.WebCallback;
import com.huawei.gd.smartapp.web.WebUtil;

public class BaseWebActivity extends AppCompatActivity implements WebCallback {

    private String tag = BaseWebActivity.class.getSimpleName();

    protected X5WebView webView;
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // webView itself must already be set, since only the presenter is checked for null.
        if (webView.getFileChooserPresenter() != null) {
            webView.getFileChooserPresenter().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // With no web history left, the first press shows a toast and records the time,
                // and a second press within 2000 ms ends the process. For example, presses at t=0
                // and t=1500 exit, while presses at t=0 and t=2500 each only show the toast.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(this, getString(R.string.exit_system), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    System.exit(0);
                }
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void sendToJs(String function, String... params) {
        if (params != null) {
            StringBuilder stringBuilder = new StringBuilder("javascript:" + function + "(");
            for (int i = 0; i < params.length; i++) {
                // Null or empty arguments become empty quoted strings, so sendToJs("f", "a", null)
                // builds javascript:f('a',''); a null varargs array sends nothing.
                if (params[i] == null || params[i].isEmpty()) {
                    params[i] = "";
                }
                stringBuilder.append("'");
                stringBuilder.append(params[i]);
                stringBuilder.append("'");
                if (i < params.length - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(")");
            String loadCallback = stringBuilder.toString();
            Log.d(tag, "loadCallback =" + loadCallback);
            // post queues loadUrl on the view's message queue, so the load happens on the UI
            // thread whichever thread called this.
            webView.post(() -> webView.loadUrl(loadCallback));
        }
    }

    @Override
    public void openSignature(String url) {
        WebUtil.dispatch(this, url);
    }
}
