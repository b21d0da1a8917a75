/*
 * Sets up process-wide services when the app process starts. attachBaseContext runs before
 * onCreate; it installs MultiDex and registers a crash handler. onCreate then stores the
 * application context in a static field, initialises the X5 web view and loads config.properties
 * from assets into PropertiesConfig. getAppContext returns that stored context, so it returns null
 * to any caller that runs before onCreate has set it.
 */
package com.huawei.gd.smartapp.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.huawei.gd.lib_webview.X5Initializer;
import com.huawei.gd.smartapp.PropertiesConfig;
import com.huawei.gd.smartapp.crash.CrashUploadService;

import java.io.IOException;

import xcrash.ICrashCallback;
import xcrash.XCrash;

public class BaseApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext =this;
        /**
         * 初始化X5浏览器
         */
        X5Initializer.init(this);
        initConfig();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        // 捕捉到灾难性异常后的回调
        ICrashCallback callback = new ICrashCallback() {
            @Override
            public void onCrash(String log, String emergency) throws Exception {
                /**
                 * 发生崩溃后启动崩溃日志上传服务
                 */
                Intent intent = new Intent(getApplicationContext(), CrashUploadService.class);
                startService(intent);
            }
        };
        XCrash.init(this, new XCrash.InitParameters()
                .setJavaCallback(callback)
                .setNativeCallback(callback)
        );
    }

    private void initConfig() {
        try {
            // A missing or unreadable asset is only printed, and startup continues without the
            // properties loaded.
            PropertiesConfig.load(getResources().getAssets().open("config.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
