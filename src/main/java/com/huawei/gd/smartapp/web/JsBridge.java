/*
 * Exposes native device features to a WebView page through @JavascriptInterface methods, and sends
 * results back by calling WebCallback.sendToJs with a callback name the page supplies. The context
 * is cast to Activity wherever an activity is started, and it is used as the WebCallback when it
 * implements that interface. Photo capture and QR scanning start activities for a result, so the
 * host must forward onActivityResult here. Photos are encoded on a single-thread executor by
 * MediaScanTask, downloads run on a new thread, and UI work is posted back through mainHandler.
 * getCardReaders fills cardReaderMap, and connectCardReader reads it together with the last reader
 * stored in ConfigPreferences as "address&&name".
 */
package com.huawei.gd.smartapp.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;
import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.model.Constants;
import com.huawei.gd.smartapp.model.KeyValue;
import com.huawei.gd.smartapp.model.NamedValue;
import com.huawei.gd.smartapp.handler.WebRequestHandler;
import com.huawei.gd.smartapp.permission.PermissionCallback;
import com.huawei.gd.smartapp.permission.PermissionHelper;
import com.huawei.gd.smartapp.scanqrcode.ScanQRCodeActivity;
import com.huawei.gd.smartapp.util.ConfigPreferences;
import com.huawei.gd.smartapp.util.DeviceUtils;
import com.huawei.gd.smartapp.util.FileUtils;
import com.huawei.gd.smartapp.util.ImageEncoder;
import com.huawei.gd.smartapp.util.LogWriter;
import com.huawei.gd.smartapp.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Maps a reader address to its name. It is rebuilt on each getCardReaders call and looked up
     * by connectCardReader.
     */
    private ArrayMap<String, String> cardReaderMap;
    private Context context;
    private Gson jsonConverter;
    private WebRequestHandler httpHelper;
    /**
     * Set by createCaptureIntent and used as a fallback in onActivityResult when the camera
     * returns no data URI.
     */
    private Uri photoUri;
    private MediaScanTask mediaScanTask;
    /**
     * JS callback name for the current takePhoto call. MediaScanTask reads it on the executor
     * thread.
     */
    private String pendingPhotoCallback;
    private String scanCallback;
    /**
     * Stays null when the context does not implement WebCallback; only some methods check it
     * before use.
     */
    private WebCallback webCallback;
    /**
     * Has a single thread, so photo encodings run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(Context context) {
        this.context = context;
        // The host activity normally implements WebCallback itself, so the same object serves as
        // both context and callback.
        if (context instanceof WebCallback) {
            webCallback = (WebCallback) context;
        }
        httpHelper = new WebRequestHandler(this.context, webCallback);
        executor = Executors.newSingleThreadExecutor();
        mediaScanTask = new MediaScanTask();
        cardReaderMap = new ArrayMap<>();
        jsonConverter = new Gson();
    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent that tells the camera to write to a new file such as
     * Pictures/images/IMG_<millis>.jpg. It stores the file's URI in photoUri so the result can be
     * located afterwards.
     */
    protected Intent createCaptureIntent(Context ctx) {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String fileUri = folder + File.separator +
                "IMG_" + System.currentTimeMillis() + ".jpg";
        File picFile = new File(fileUri);
        // Depending on DeviceUtils.needsFileProvider, it hands out a FileProvider content URI or a
        // plain file URI. The authority string must match a provider declared for the app.
        if (DeviceUtils.needsFileProvider()) {
            photoUri = FileProvider.getUriForFile(ctx,
                    "com.huawei.g3.smartapp.nce.fileprovider",
                    picFile);
        } else {
            photoUri = Uri.fromFile(picFile);
        }
        if (photoUri == null) {
            Toast.makeText(ctx, "请检查SD卡", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // The grant flags let the camera app write to the content URI that is passed as
            // EXTRA_OUTPUT.
            ctx.grantUriPermission(ctx.getPackageName(), photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            capture.putExtra("return-data", true);
            capture.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return capture;
    }

    /**
     * Must be called from the host activity's own onActivityResult. Request codes that do not
     * match are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.TAKE_PHOTO_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // A camera that writes to EXTRA_OUTPUT may return no intent or no data, so the
                    // URI saved earlier is used instead.
                    if (data == null || data.getData() == null) {
                        mediaScanTask.pendingUri = photoUri;

                    } else {
                        mediaScanTask.pendingUri = data.getData();
                    }
                    // Encoding the image to Base64 happens off the main thread. The one shared
                    // MediaScanTask receives the URI just before it is queued.
                    executor.execute(mediaScanTask);
                }
                break;
            case Constants.SCAN_QR_CODE_REQ_CODE:
                // The result defaults to an empty string, so a cancelled scan or a missing extra
                // still calls the page back, provided scanCallback is set.
                String result = "";
                if (resultCode == Activity.RESULT_OK && data != null)
                    if (data.hasExtra(Constants.QR_CODE_RESULT_DATA))
                        result = data.getStringExtra(Constants.QR_CODE_RESULT_DATA);
                if (!TextUtils.isEmpty(scanCallback)) {
                    webCallback.sendToJs(scanCallback, result);
                }
                break;
        }
    }

    protected boolean hasCameraPermission() {
        return PermissionHelper.hasPermissions(context, Manifest.permission.CAMERA);
    }

    protected boolean hasStoragePermission() {
        return PermissionHelper.hasPermissions(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * onGranted does nothing, so the page has to repeat its call once access is granted. onDenied
     * shows a non-cancelable dialog with the given message, or a default one when the message is
     * null, plus a button that opens the app settings.
     */
    protected void requestPermissions(final Context ctx, final String message, String... permissions) {
        if (permissions != null && permissions.length > 0) {
            PermissionHelper.requestPermissions(ctx, permissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setCancelable(false);
                    builder.setTitle(ctx.getResources().getString(R.string.check_permission_tips));
                    builder.setMessage((message != null) ? message : "由于缺少必要权限，应用将不能正常运行，请前往设置页授予相关权限");
                    builder.setPositiveButton(ctx.getResources().getString(R.string.goto_setting_tips), (dialogInterface, i) -> {
                        PermissionHelper.openAppSettings(ctx);
                    });
                    builder.show();
                }
            });
        }
    }

    @JavascriptInterface
    public String getIpAddress() {
        return NetworkUtils.getIpAddress();
    }

    @JavascriptInterface
    public String getMacAddress() {
        return NetworkUtils.getMacAddress(context);
    }

    /**
     * When permission is missing it requests what is lacking, both permissions together or only
     * the missing one, and returns without ever invoking the callback.
     */
    @JavascriptInterface
    public void takePhoto(String callback) {
        // 权限判断
        if (!hasCameraPermission() && !hasStoragePermission()) {
            requestPermissions(context, "请先授予相机和存储权限",
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        if (!hasCameraPermission()) {
            requestPermissions(context, "请先授予相机权限",
                    Manifest.permission.CAMERA);
            return;
        }
        if (!hasStoragePermission()) {
            requestPermissions(context, "请先授予存储权限",
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // The callback is stored before the camera starts because MediaScanTask reads it when the
        // result arrives.
        pendingPhotoCallback = callback;
        Intent captureIntent = createCaptureIntent(context);
        ((Activity) context).startActivityForResult(captureIntent, Constants.TAKE_PHOTO_REQ_CODE);
    }

    /**
     * Needs only the camera permission. The stored callback later receives the decoded text or an
     * empty string through onActivityResult.
     */
    @JavascriptInterface
    public void scanQRCode(String callback) {
        if (!hasCameraPermission()) {
            requestPermissions(context, context.getResources().getString(R.string.lack_camera_permission_tips),
                    Manifest.permission.CAMERA);
            return;
        }
        scanCallback = callback;
        Intent intent = new Intent(context, ScanQRCodeActivity.class);
        ((Activity) context).startActivityForResult(intent, Constants.SCAN_QR_CODE_REQ_CODE);
    }

    @JavascriptInterface
    public void openSignaturePage(String toCallback) {
        if (!TextUtils.isEmpty(toCallback)) {
            webCallback.openSignature(toCallback);
        }
    }

    /**
     * Sends the raw text of the bundled asset idcard.json to the callback. It does nothing for an
     * empty callback name. readSIMCard and writeSIMCard follow the same pattern with their own
     * assets.
     */
    @JavascriptInterface
    public void readIdCard(String callback) {
        if (!TextUtils.isEmpty(callback)) {
            String fakeData = FileUtils.readAssetAsString(context, "idcard.json");
            if (webCallback != null) {
                webCallback.sendToJs(callback, fakeData);
            }

        }
    }

    @JavascriptInterface
    public void readSIMCard(String callback) {
        if (!TextUtils.isEmpty(callback)) {
            String fakeData = FileUtils.readAssetAsString(context, "readSim.json");
            if (webCallback != null) {
                webCallback.sendToJs(callback, fakeData);
            }

        }
    }

    @JavascriptInterface
    public void writeSIMCard(String callback, String info) {
        if (!TextUtils.isEmpty(callback)) {
            String fakeData = FileUtils.readAssetAsString(context, "writeSim.json");
            if (webCallback != null) {
                webCallback.sendToJs(callback, fakeData);
            }

        }
    }

    /**
     * Delegates entirely to WebRequestHandler; the timeout is passed on as the string received
     * from JS.
     */
    @JavascriptInterface
    public void httpRequest(String input, String timeout) {
        httpHelper.handleRequest(input, timeout);
    }

    /**
     * Input is JSON with optional "base64" and "filename" keys, and a missing key leaves null. The
     * work runs on a new thread. The name is checked with isInsideDownloads before anything is
     * written, and only a successful save shows the dialog, posted to the main thread. A JSON
     * parse error is only printed, with no toast.
     */
    @JavascriptInterface
    public void download(final String input) {

        new Thread(() -> {
            try {
                JSONObject inObj = new JSONObject(input);
                String base64Content = null;
                if (inObj.has("base64")) {
                    base64Content = inObj.getString("base64");
                }
                String filename = null;
                if (inObj.has("filename")) {
                    filename = inObj.getString("filename");
                }
                if (isInsideDownloads(filename) && FileUtils.saveBase64ToDownloads(base64Content, filename)) {
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
                    // These copies are captured by the lambdas posted to the main thread.
                    String savedName = filename;
                    String msg = "已保存到" + filePath;
                    mainHandler.post(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog alertDialog = builder.setTitle("下载成功").setMessage(msg)
                                .setNegativeButton("打开", (dialog, which) -> {
                                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                                            savedName);
                                    Uri uri;
                                    // The URI is built the same way as in createCaptureIntent. The
                                    // MIME type comes from the ContentResolver for content URIs
                                    // and from FileUtils otherwise.
                                    if (DeviceUtils.needsFileProvider()) {
                                        uri = FileProvider.getUriForFile(context,
                                                "com.huawei.g3.smartapp.nce.fileprovider",
                                                file);
                                    } else {
                                        uri = Uri.fromFile(file);
                                    }
                                    String mimeType = null;
                                    if (uri.getScheme().startsWith("content")) {
                                        ContentResolver cr = context.getContentResolver();
                                        mimeType = cr.getType(uri);
                                    } else {
                                        mimeType = FileUtils.getMimeType(file);
                                    }
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(uri, mimeType);
                                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    Intent chooser = Intent.createChooser(viewIntent, "查看文件");
                                    // The chooser starts only when some app can handle the view
                                    // intent; with none, pressing open does nothing instead of
                                    // throwing.
                                    if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(chooser);
                                    }
                                })
                                .setPositiveButton("确定", (dialog, which) -> {
                                    dialog.dismiss();
                                }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    });                } else {
                    showToast("保存失败, 请确保已经授予存储权限后检查内容是否正确");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Each call clears the map. When the callback name is empty or webCallback is null, the map
     * stays empty, and connectCardReader then returns without answering.
     */
    @JavascriptInterface
    public void getCardReaders(String toCallback) {
        if (cardReaderMap == null)
            cardReaderMap = new ArrayMap<>();
        else cardReaderMap.clear();
        if (!TextUtils.isEmpty(toCallback) && webCallback != null) {
            String fakeData = FileUtils.readAssetAsString(context, "cardReaders.json");
            // The asset text goes to JS before parsing. A parse failure therefore still answers
            // the page, and only the map is left partly filled.
            webCallback.sendToJs(toCallback, fakeData);
            try {
                JSONObject jsonObject = new JSONObject(fakeData);
                JSONArray jsonArray = jsonObject.getJSONArray("info");
                JSONObject dev;
                String address;
                String name;
                // Entries without "address" or with an empty one are skipped, and for a repeated
                // address the first name is kept. An entry with an address but no "name" throws,
                // which ends the loop with the earlier entries kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    dev = (JSONObject) jsonArray.get(i);
                    if (dev.has("address")) {
                        address = dev.getString("address");
                        name = dev.getString("name");
                        if (!TextUtils.isEmpty(address) && !cardReaderMap.containsKey(address))
                            cardReaderMap.put(address, name);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null input sends nothing. Success is sent as status "1" with a KeyValue of (name,
     * address), and an unknown address as status "0" with a message and an empty KeyValue,
     * serialized by Gson.
     */
    @JavascriptInterface
    public void connectCardReader(String toCallback, String input) {
        NamedValue<KeyValue> namedValue = null;
        String lastConnected = ConfigPreferences.getInstance().getString(Constants.LAST_SIM_READER);
        if (input != null) {
            // Example: a stored value "A1&&R1" splits into ["A1", "R1"], so input "A1" connects to
            // R1 directly without consulting cardReaderMap.
            String[] historyVal = lastConnected.split("&&");
            if (historyVal.length > 1 && historyVal[0].equals(input)) {
                KeyValue keyValue = new KeyValue(historyVal[1], historyVal[0]);
                namedValue = new NamedValue<>("1", "", keyValue);
            } else {
                // With no readers listed yet, the method returns without calling back.
                if (cardReaderMap.size() == 0) return;
                if (cardReaderMap.containsKey(input)) {
                    KeyValue keyValue = new KeyValue(cardReaderMap.get(input), input);
                    namedValue = new NamedValue<KeyValue>("1", "", keyValue);
                    // A successful lookup is saved as "address&&name" so the shortcut above
                    // matches it on the next call.
                    ConfigPreferences.getInstance().putString(Constants.LAST_SIM_READER, input + "&&" + cardReaderMap.get(input));
                } else {
                    namedValue = new NamedValue<KeyValue>("0", "无法连接到该设备", new KeyValue());
                }
            }
            String jsonString = jsonConverter.toJson(namedValue);
            if (webCallback != null) {
                webCallback.sendToJs(toCallback, jsonString);
            }
        }
    }

    /**
     * Expects JSON with a "url" key and opens it in a new WebActivity. A missing key or malformed
     * JSON is only printed.
     */
    @JavascriptInterface
    public void openWin(String input) {
        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);
                String url = json.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an int for JS to read: 1 when the path passed FileUtils.isFileInDownloads and the
     * chooser was opened, 0 for an empty path or any other location.
     */
    @JavascriptInterface
    public int openLocalFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            if (FileUtils.isFileInDownloads(filePath)) {
                FileUtils.openFileWithChooser(context, filePath);
                return 1;
            }
        }
        return 0;
    }

    @JavascriptInterface
    public void logMsgToDiskFile(String content) {
        if (!TextUtils.isEmpty(content)) {

            LogWriter.getInstance(context).writeHistoryLog(content);
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the prefix test. Adding the
     * separator to the prefix stops a sibling such as Download2 from matching Download, and an
     * empty name resolves to the base itself, which returns false. A null filename passes this
     * check, and an IOException fails it.
     */
    private static boolean isInsideDownloads(String filename) {
        if (filename == null) {
            return true;
        }
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posted to the main looper because download calls it from a background thread.
     */
    protected void showToast(String msg) {
        mainHandler.post(() -> {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A single instance is reused for every photo. pendingUri is set on the main thread just
     * before the task is queued. A content URI is read through the ContentResolver, any other URI
     * by its file path.
     */
    protected class MediaScanTask implements Runnable {
        private Uri pendingUri;

        @Override
        public void run() {

            if (pendingUri != null) {
                String imageBase64Content;
                if (ContentResolver.SCHEME_CONTENT.equals(pendingUri.getScheme())) {
                    imageBase64Content = ImageEncoder.encodeUriToBase64(context, pendingUri, true);
                } else {
                    imageBase64Content = ImageEncoder.encodeFileToBase64(pendingUri.getPath(), true);
                }
                // Only when a callback is waiting does it broadcast a media scan, so galleries can
                // list the new photo, clear pendingUri, and send a data URI with a JPEG prefix to
                // the page.
                if (pendingPhotoCallback != null) {
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(pendingUri);
                    context.sendBroadcast(scanIntent);
                    pendingUri = null;
                    webCallback.sendToJs(pendingPhotoCallback, "data:image/jpg;base64," + imageBase64Content);
                }
            }

        }
    }

}
