/*
 * Turns a request bean into an OkHttp request and enqueues it asynchronously. The bean's body is
 * serialized to JSON with Gson and attached only when there is a body and the HTTP method accepts
 * one. The bean's headers are then copied in, and one of two shared clients is picked from the
 * timeout argument. The response, or the failure, arrives on the caller's Callback.
 */
package com.huawei.gd.smartapp.http;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.gd.smartapp.http.bean.WebRequestBean;
import com.huawei.gd.smartapp.util.HttpClientManager;

import java.util.Locale;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

/**
 * http request
 */
public class HttpRequest {
    private static Gson gson = new Gson();
    private static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    public static void doRequest(WebRequestBean bean, Callback callback, String httpTimeOut) {
        RequestBody requestBody = null;
        String method = bean.getMethod();
        // Gson serializes a null body to the literal text "null", which is why that string is
        // checked along with emptiness.
        String jsonString = gson.toJson(bean.getBody());
        if (!TextUtils.isEmpty(jsonString) && !jsonString.equals("null")
                && HttpMethod.permitsRequestBody(method.toUpperCase(Locale.US))) {
            requestBody = RequestBody.create(mediaType, jsonString);
        }

        Request.Builder builder = new Request.Builder().url(bean.getUrl())
            .method(method.toUpperCase(Locale.US), requestBody);

        Map<String, String> headerMap = bean.getHeader();
        if (headerMap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Both branches add every header the same way. addHeader appends rather than
                // replaces, so repeated names are sent as separate header lines.
                headerMap.entrySet().forEach(entry -> builder.addHeader(entry.getKey(), entry.getValue()));
            } else {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = builder.build();
        // Only the exact string "0" picks the trust-all client. Any other value, such as "30",
        // goes to the long-poll client. A null timeout throws here.
        if (httpTimeOut.equals("0")) {
            HttpClientManager.getInstance().getTrustAllClient().newCall(request).enqueue(callback);
        } else {
            HttpClientManager.getInstance().getLongPollClient().newCall(request).enqueue(callback);
        }
    }
}
