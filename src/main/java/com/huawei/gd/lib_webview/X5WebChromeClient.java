/*
 * Chrome client that routes page file-chooser requests to a single FileChooserPresenter per
 * client. The host reaches that presenter through getFileChooserPresenter so it can forward
 * activity results.
 */
package com.huawei.gd.lib_webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Message;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class X5WebChromeClient extends WebChromeClient {

    /**
     * Set only when the page opens a new window; openFileChooser passes this value on.
     */
    WebView webView;
    FileChooserPresenter fileChooserPresenter = new FileChooserPresenter();
    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        this.webView = webView;

        return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        fileChooserPresenter.onOpenFileChooser(webView,valueCallback,acceptType,capture);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {

        // Delegates so the presenter keeps the callback until onActivityResult reaches it.
        return fileChooserPresenter.onShowFileChooser(webView,valueCallback,fileChooserParams);
    }

    public FileChooserPresenter getFileChooserPresenter(){
        return fileChooserPresenter;
    }


}
