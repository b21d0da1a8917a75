/*
 * Starts the SDK's X5 web engine setup for the given context and logs whether the X5 core loaded;
 * the core-init completion callback does nothing.
 */
package com.huawei.gd.lib_webview;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class X5Initializer
{
    public static void init(Context context)
    {
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback()
        {

            @Override
            public void onViewInitFinished(boolean isX5Core)
            {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.d("app", " onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished()
            {
            }
        });
    }
}
