/*
 * Appends timestamped lines to history.log or error.log in a Log folder under the app's external
 * cache directory. getInstance stores the given context in a static field and returns the single
 * lazily created instance. It must therefore be called with a context before either write method,
 * since both read that field. Each writer skips unless external storage is mounted, rolls the file
 * to .bak when it would pass 5 MB, creates the folder and file, then appends UTF-8 text.
 */
package com.huawei.gd.smartapp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @feature 日志记录工具类
 */
public class LogWriter {
    private static Context appContext;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 静态内部类方式实现单例
     * InstanceHolder在LogWriter被加载时并不会被实例化，只有当调用LogWriter.getInstance方法时才会真正创建实例
     */
    private static final class InstanceHolder {
        private static final LogWriter instance = new LogWriter();
    }

    //私有化构造方法
    private LogWriter() {
    }

    /**
     * 保存上下文并获取单例
     * @param context 应用上下文
     * @return 单例的LogWriter实例
     */
    public static LogWriter getInstance(Context context){
        // Each call replaces the stored context, although the instance itself is created only
        // once.
        appContext = context;
        return InstanceHolder.instance;
    }

    public void writeHistoryLog(String log) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Each entry is the formatted time, then " ---> ", then the message, ended with CRLF.
            String content = String.format("%s ---> ", dateFormat.format(new Date())) + log + "\r\n";
            String path = appContext.getExternalCacheDir() + File.separator + "Log";
            FileOutputStream fos = null;
            try {
                File file = new File(path + File.separator + "history.log");
                // The size in KB counts the current file plus the new message's length in chars.
                // Above 5120 KB the file is moved to history.log.bak, replacing any older backup,
                // so at most one backup is kept.
                double fileSize = (file.length() + log.length()) / 1024.0;//KB
                if (fileSize > 5 * 1024) {
                    //将老文件改名
                    File backup = new File(file.getPath() + ".bak");
                    if (backup.exists()) {
                        backup.delete();
                    }
                    file.renameTo(backup);
                }

                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdir creates only the last folder, so this relies on the external cache
                    // directory already existing.
                    dir.mkdir();
                }

                file = new File(path + File.separator + "history.log");
                if (!file.exists()) {
                    file.createNewFile();
                }
                byte[] bt = content.getBytes("UTF-8");
                // Append mode keeps earlier entries, and the stream is closed in finally even when
                // the write fails.
                fos = new FileOutputStream(file, true);
                fos.write(bt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as writeHistoryLog but uses error.log and error.log.bak. Here a
     * failed createNewFile is printed, and the append is still attempted.
     */
    public void writeErrorLog(String log) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String content = String.format("%s ---> ", dateFormat.format(new Date())) + log + "\r\n";
            String path = appContext.getExternalCacheDir() + File.separator + "Log";
            FileOutputStream fos = null;
            try {
                File file = new File(path + File.separator + "error.log");
                double fileSize = (file.length() + log.length()) / 1024.0;//KB
                if (fileSize > 5 * 1024) {
                    //将老文件改名
                    File backup = new File(file.getPath() + ".bak");
                    if (backup.exists()) {
                        backup.delete();
                    }
                    file.renameTo(backup);
                }

                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                file = new File(path + File.separator + "error.log");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                byte[] bt = content.getBytes("UTF-8");
                fos = new FileOutputStream(file, true);
                fos.write(bt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
