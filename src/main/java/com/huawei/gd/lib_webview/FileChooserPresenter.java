/*
 * Bridges web page file inputs to an Android chooser and hands the picked file back to the page.
 * onShowFileChooser keeps the page's callback and launches a chooser with request code 0 that
 * offers content pickers plus a camera capture entry. The host must later pass its activity result
 * to onActivityResult, which delivers a Uri or null once and then clears the stored callback.
 * onOpenFileChooser only logs its arguments.
 */
package com.huawei.gd.lib_webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class FileChooserPresenter
{

    private ValueCallback<Uri> fileCallback;
    /**
     * Pending multi-Uri callback from onShowFileChooser. A newer request replaces it, and it is
     * set to null after one delivery so the page is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public void onOpenFileChooser(WebView webView, ValueCallback<Uri> valueCallback, String acceptType, String capture)
    {
        Log.i("FileChooserPresenter", "acceptType:" + acceptType + ";capture" + capture);
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        Log.i("FileChooserPresenter", "fileChooserParams:" + fileChooserParams.toString());
        filePathCallback = valueCallback;
        // Only the first accept type is read, so the array must hold at least one entry. The
        // webView's context must be an Activity because startFileChooser casts it.
        startFileChooser(webView.getContext(), fileChooserParams.getAcceptTypes()[0]);
        // Returning true tells the WebView that this class owns the callback and will call it.
        return true;
    }

    private void startFileChooser(Context context, String acceptType) {
        Intent getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getFileIntent.setType("*/*");
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, new File(Environment
                .getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg"));
        // The chooser lists GET_CONTENT handlers and adds the camera intent as an extra initial
        // option. Request code 0 is the one that onActivityResult matches.
        Intent chooser = Intent.createChooser(getFileIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        ((Activity) context).startActivityForResult(chooser, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK with request code 0 delivers data.getData() wrapped in a one-element array,
        // which is {null} when data is null. RESULT_CANCELED delivers null. Any other result code
        // leaves the callbacks pending.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 0: {
                        if (fileCallback != null) {
                            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                            fileCallback.onReceiveValue(result);
                            fileCallback = null;
                        }

                        if (filePathCallback != null) {
                            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                            filePathCallback.onReceiveValue(new Uri[]{result});
                            filePathCallback = null;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            case Activity.RESULT_CANCELED: {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }

                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

}
