package com.huawei.gd.smartapp.web;

/**
 * Empty default implementations for {@link IWebView} methods.
 *
 */
public abstract class IWebViewDefaults {
    /**
     * Static no-op defaults for IWebView methods; these calls have no effect.
     */
    public static void loadUrl(IWebView webLoader, String url) {

    }

    public static void rotateScreen(IWebView webLoader, String direction) {

    }

}
