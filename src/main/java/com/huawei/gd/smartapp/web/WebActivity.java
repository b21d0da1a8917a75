/*
 * Shows a page in a WebView with JavaScript enabled, exposes a JsBridge to it under the platform
 * name, and loads the url extra of the starting intent.
 */
package com.huawei.gd.smartapp.web;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.base.BaseWebActivity;
import com.huawei.gd.smartapp.model.Constants;

/**
 * Shows the page named by the "url" extra.
 */
public class WebActivity extends BaseWebActivity {

    private JsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        jsBridge = new JsBridge(this);
        webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the first page can already call the bridge.
        webView.addJavascriptInterface(jsBridge, Constants.PLATFORM);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the bridge after the base class has handled it.
        jsBridge.onActivityResult(requestCode, resultCode, data);
    }
}
