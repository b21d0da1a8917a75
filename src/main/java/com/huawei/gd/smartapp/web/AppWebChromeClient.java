/*
 * Connects a web page's file inputs to Android pickers. onShowFileChooser (API 21 and later) or
 * openFileChooser (older releases) stores the page's callback and accepted types, then
 * startActivity launches a camera, album, video/audio or document intent under
 * MEDIA_CHOOSER_REQUEST_CODE. The hosting Activity must forward its result to onActivityResult,
 * which passes one Uri to whichever callback is pending and then clears the callback and type
 * fields. mPhotoUri carries the camera output location from the launch to the result, and load
 * progress is passed on to an optional listener.
 */
package com.huawei.gd.smartapp.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.huawei.gd.smartapp.b.b;
import com.huawei.gd.smartapp.model.Constants;
import com.huawei.gd.smartapp.util.DeviceUtils;

import java.io.File;

/**
 * chrome client
 *
 */
public class AppWebChromeClient extends WebChromeClient {
    /**
     * Must be an Activity, because startActivity casts it to launch intents for a result.
     */
    protected Context mContext;
    /**
     * Holds the single MIME type that decides the routing in startActivity; onActivityResult
     * resets it to null.
     */
    protected String mAcceptType = "";
    protected OnProgressChangedListener mListener;
    protected ValueCallback<Uri> mValueCallback;
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Set when a camera intent is built, so onActivityResult can report the photo when the camera
     * returns no data Uri.
     */
    protected Uri mPhotoUri;
    private WebChromeClient.FileChooserParams mFileChooserParams;
    private String[] mAcceptTypes;
    private boolean isCaptureOnly;
    /**
     * Posts work to the main thread, used to delay the picker launch until the keyboard has
     * closed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AppWebChromeClient(Context context) {
        this.mContext = context;
    }

    public AppWebChromeClient(Context context, OnProgressChangedListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    @TargetApi(21)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        super.onShowFileChooser(webView, valueCallback, fileChooserParams);
        this.mFileChooserParams = fileChooserParams;
        this.mFilePathCallback = valueCallback;
        this.isCaptureOnly = fileChooserParams.isCaptureEnabled();
        mAcceptTypes = fileChooserParams.getAcceptTypes();
        // Only a single accept type is copied; with zero or several types, startActivity decides
        // from the mAcceptTypes array instead.
        if (mAcceptTypes != null && mAcceptTypes.length == 1) {
            mAcceptType = mAcceptTypes[0];
        }

        InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(webView.getWindowToken(), 0);

        // If the input method is still active after the hide request, the launch waits 200 ms so
        // the picker does not open under a closing keyboard.
        if (im.isActive()) {
            mHandler.postDelayed(this::startActivity, 200);
        } else {
            startActivity();
        }

        // Returning true tells the WebView that this client will answer valueCallback, which
        // onActivityResult always does on cancel.
        return true;
    }

    @Override
    @TargetApi(14)
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        this.mValueCallback = valueCallback;
        this.mAcceptType = acceptType;
        startActivity();
    }

    protected void startActivity() {
        if ("image/*".equalsIgnoreCase(mAcceptType)) {
            Intent capturePhotoIntent = createPhotoIntent();
            ((Activity) mContext).startActivityForResult(capturePhotoIntent, Constants.MEDIA_CHOOSER_REQUEST_CODE);
        } else if ("video/*".equalsIgnoreCase(mAcceptType)) {
            Intent captureVideoIntent = createCamcorderIntent();
            Intent audioIntent = createSoundRecorderIntent();
            Intent chooser = Intent.createChooser(captureVideoIntent, null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{audioIntent});
            ((Activity) mContext).startActivityForResult(chooser, Constants.MEDIA_CHOOSER_REQUEST_CODE);
        } else {
            Intent intent = null;
            if (mAcceptTypes == null || mAcceptTypes.length == 0) {
                mAcceptType = TextUtils.isEmpty(mAcceptType) ? "*/*" : mAcceptType;
                intent = createSingleFileIntent(mAcceptType);
            } else if (mAcceptTypes.length == 1) {
                mAcceptType = TextUtils.isEmpty(mAcceptTypes[0]) ? "*/*" : mAcceptTypes[0];
                intent = createSingleFileIntent(mAcceptType);
            } else {
                intent = createMultipleFileIntent();
            }
            ((Activity) mContext).startActivityForResult(intent, Constants.MEDIA_CHOOSER_REQUEST_CODE);
        }
    }

    private Intent createPhotoIntent() {
        return isCaptureOnly ? createCameraIntent() : createAlbumIntent(mAcceptType);
    }

    protected Intent createSingleFileIntent(String acceptTypes) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptTypes);
        return i;
    }

    protected Intent createMultipleFileIntent() {
        // Relies on mFileChooserParams, which only onShowFileChooser sets; the legacy path never
        // reaches here because its mAcceptTypes is null.
        Intent intent = mFileChooserParams.createIntent();
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mAcceptTypes);
        return intent;
    }

    protected Intent createCameraIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes into an "images" folder under the external cache, named IMG_ plus the
        // current epoch milliseconds with a .jpg suffix.
        File picDir = new File(mContext.getExternalCacheDir(), "images");
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        String photoPath = picDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
        File photoFile = new File(photoPath);
        // DeviceUtils decides whether the file is exposed through this FileProvider authority or
        // as a plain file Uri.
        if (DeviceUtils.needsFileProvider()) {
            mPhotoUri = FileProvider.getUriForFile(mContext, "com.huawei.g3.smartapp.nce.fileprovider", photoFile);
        } else {
            mPhotoUri = Uri.fromFile(photoFile);
        }

        // When no Uri could be made, a toast asks the user to check the SD card and null is
        // returned in place of an intent.
        if (mPhotoUri == null) {
            Toast.makeText(mContext, "请检查SD卡", Toast.LENGTH_SHORT).show();
            return null;
        }
        mContext.grantUriPermission(mContext.getPackageName(), mPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        i.putExtra("return-data", true);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // These flags let the camera app write to and read from the output Uri.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    protected Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    protected Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    protected Intent createAlbumIntent(String accept) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(accept);
        return intent;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        // The listener is optional; without it, progress only reaches the base class.
        if (mListener != null) {
            mListener.onLoading(webView, newProgress);
        }
    }

    /**
     * Nothing calls this from inside the class; the host Activity has to forward its results, or
     * the page's callback stays pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the chooser request code is handled on success; on any non-OK result a pending
        // callback gets null so the page's input is released.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.MEDIA_CHOOSER_REQUEST_CODE) {
                // Camera captures usually come back without data, so the saved mPhotoUri is used;
                // clearing it keeps the next picker result from reusing an old photo.
                Uri result = intent == null || intent.getData() == null ? mPhotoUri : intent.getData();
                mPhotoUri = null;
                if (mFilePathCallback != null) {
                    // Media-store content Uris are passed to b.a, and the File it returns is
                    // wrapped again as a FileProvider or file Uri before delivery.
                    if (result != null && result.toString().startsWith("content://media/external/")) {
                        File file = b.a(mContext, result);
                        if (DeviceUtils.needsFileProvider()) {
                            result = FileProvider.getUriForFile(mContext, "com.huawei.g3.smartapp.nce.fileprovider", file);
                        } else {
                            result = Uri.fromFile(file);
                        }
                    }
                    // The modern callback expects an array, so a single result becomes a
                    // one-element array and a missing result becomes null.
                    mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                    mFilePathCallback = null;
                } else if (mValueCallback != null) {
                    mValueCallback.onReceiveValue(result);
                    mValueCallback = null;
                }
            }
        } else {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            } else if (mValueCallback != null) {
                mValueCallback.onReceiveValue(null);
                mValueCallback = null;
            }
        }

        // Clearing the type state makes the next chooser call start from its own parameters.
        mAcceptType = null;
        mAcceptTypes = null;
        mFileChooserParams = null;
    }

    /**
     * Receives each progress value from onProgressChanged together with its WebView.
     */
    public interface OnProgressChangedListener {
        void onLoading(WebView webView, int progress);
    }
}
