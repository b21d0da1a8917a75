/*
 * Host hooks that JsBridge calls to open signatures and answer JS callbacks.
 */
package com.huawei.gd.smartapp.web;

public interface WebCallback {

    void openSignature(String toCallback);

    void sendToJs(String callback, String... args);
}
