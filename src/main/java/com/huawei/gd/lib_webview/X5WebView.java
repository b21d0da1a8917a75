/*
 * Wraps the third-party WebView so instances built from code or from layout XML both get a fresh
 * page client and the one chrome client this view holds, whose file-chooser presenter callers
 * reach through getFileChooserPresenter.
 */
package com.huawei.gd.lib_webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class X5WebView extends WebView
{
    private X5WebChromeClient chromeClient = new X5WebChromeClient();

    public X5WebView(Context context)
    {
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWebViewClient(new X5WebViewClient());
        setWebChromeClient(chromeClient);
    }

    public FileChooserPresenter getFileChooserPresenter()
    {
        return chromeClient.getFileChooserPresenter();
    }
}
