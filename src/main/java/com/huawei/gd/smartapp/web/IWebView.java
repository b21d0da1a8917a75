/*
 * Operations a web container offers: loading URLs, calling page callbacks with arguments, and
 * rotating the screen.
 */
package com.huawei.gd.smartapp.web;

/**
 * WebLoader
 *
 */
public interface IWebView {

    void loadUrl(String url);

    void loadCallback(String cb, String... args);

    void rotateScreen(String direction);
}
