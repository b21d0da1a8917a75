/*
 * Static helpers for reading text assets and for storing and opening files in the shared public
 * Downloads directory. saveBase64ToDownloads writes decoded bytes there and isFileInDownloads
 * checks for a name there. openFileWithChooser builds a view intent for such a file, and
 * getMimeType with getFileExtension gives the type for plain file URIs.
 */
package com.huawei.gd.smartapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class FileUtils {

    /**
     * 从assets目录下读取文件
     */
    public static String readAssetAsString(Context context, String assetName) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(assetName)));
            String line;
            while ((line = bf.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator; a failed
                // open or read returns whatever was collected, which is often an empty string.
                sb.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 判断文件是否已经在文件下载目录
     */
    public static boolean isFileInDownloads(String fileName) {
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadPath.getAbsolutePath(), fileName);
        return file.exists();
    }


    /**
     * 保存Base64到文件下载目录
     */
    public static boolean saveBase64ToDownloads(String base64, String fileName) {
        if (!TextUtils.isEmpty(base64) && !TextUtils.isEmpty(fileName)) {
            // Text up to the first comma is skipped, so a data-URL header such as
            // data:image/png;base64, is removed; with no comma, indexOf gives -1 and the whole
            // string is decoded.
            String data = base64.substring(base64.indexOf(",") + 1);
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadPath.getAbsolutePath(), fileName);
            // An existing file of the same name is overwritten; false is returned on empty input
            // or on any write error.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                fos.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 默认的应用程序选择器列表中打开文件
     */
    public static void openFileWithChooser(Context context, String fileName) {
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadPath.getAbsolutePath(), fileName);
        Uri fileUri;
        // Where DeviceUtils says a provider is needed, a FileProvider content URI replaces the
        // plain file URI, and the grant flags below let the chosen app read it.
        if (DeviceUtils.needsFileProvider()) {
            fileUri = FileProvider.getUriForFile(context, "com.huawei.g3.smartapp.nce.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        String mimeType;
        // File URIs are typed from their extension, and content URIs are typed by the content
        // resolver.
        if (!fileUri.getScheme().startsWith(ContentResolver.SCHEME_CONTENT)) {
            mimeType = getMimeType(file);
        } else {
            mimeType = context.getContentResolver().getType(fileUri);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        //创建|显示应用程序选择器列表
        final Intent chooserIntent = Intent.createChooser(intent, "查看文件");
        // The chooser starts only when some activity can handle the view intent; otherwise the
        // method does nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * 获取文件后缀（扩展名）
     * @param file 文件
     * @return 小写的扩展名，无扩展名时为空字符串
     */
    public static String getFileExtension(File file) {
        String extension = "";
        // Only an existing regular file yields an extension, taken after the last dot and
        // lower-cased, so report.PDF gives pdf and archive.tar.gz gives gz.
        if (file != null && file.exists() && !file.isDirectory() ) {
            String fName = file.getName();
            if (!TextUtils.isEmpty(fName) && fName.contains(".")) {
                int dotIndex = fName.lastIndexOf(".");
                if (dotIndex != -1) {
                    extension = fName.substring(dotIndex + 1).toLowerCase(Locale.US);
                }
            }
        }
        return extension;
    }

    /**
     * 获取文件的Mime类型
     * @param file 文件
     * @return Mime类型，无法识别时为"file/*"
     */
    public static String getMimeType(File file) {
        String suffixStr = getFileExtension(file);
        if (!TextUtils.isEmpty(suffixStr)) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffixStr);
            if (!TextUtils.isEmpty(mimeType)) {
                return mimeType;
            }
        }
        //通用
        return "file/*";
    }
}
