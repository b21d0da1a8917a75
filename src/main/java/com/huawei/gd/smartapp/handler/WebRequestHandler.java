/*
 * Turns a JSON request from the web page into an HTTP call and answers the page with a JSON
 * envelope of header code, message and body. handleRequest parses the request and builds a
 * callback that reports a network failure as code 400 or passes on the real response status. The
 * result goes through the WebCallback to the function named by the request's complete field. A
 * timeout value that is not accepted skips the call and answers with code 400 at once.
 */
package com.huawei.gd.smartapp.handler;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.gd.smartapp.http.HttpRequest;
import com.huawei.gd.smartapp.http.bean.WebRequestBean;
import com.huawei.gd.smartapp.http.bean.WebResponseBean;
import com.huawei.gd.smartapp.web.WebCallback;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WebRequestHandler {

    private String logTag = getClass().getSimpleName();
    /**
     * Replaced on every handleRequest call. Each callback captures its own request, so replies
     * still reach the right page function.
     */
    private Callback responseCallback;
    private Context context;
    private WebCallback bridge;
    private Gson gson;

    public WebRequestHandler(Context context, WebCallback jsBridge) {
        this.context = context;
        this.bridge = jsBridge;
        this.gson = new Gson();
    }

    public void handleRequest(String request, String timeout) {

        Log.d(logTag, request);

           WebRequestBean requestBean = this.gson.fromJson(request, WebRequestBean.class);
            this.responseCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    WebResponseBean responseBean = new WebResponseBean();
                    responseBean.getHeader().setCode(400);
                    responseBean.getHeader().setMessage(e.getMessage());
                    // Parsing "{}" gives an empty map, so failures carry an empty object body.
                    responseBean.setBody(gson.fromJson("{}", HashMap.class));
                    String responseStr = gson.toJson(responseBean);
                    bridge.sendToJs(requestBean.getComplete(), responseStr);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    WebResponseBean responseBean = parseResponse(response);
                    String responseStr = gson.toJson(responseBean);
                    bridge.sendToJs(requestBean.getComplete(), responseStr);
                }
            };

           // Only "0" and "1" are accepted as timeout values
           if (timeout.length()==0||(!timeout.equals("0")&&!timeout.equals("1"))){
               WebResponseBean responseBean = new WebResponseBean();
               responseBean.getHeader().setCode(400);
               responseBean.getHeader().setMessage("TimeOut参数异常");
               responseBean.setBody(gson.fromJson("{}", HashMap.class));
               String responseStr = gson.toJson(responseBean);
               bridge.sendToJs(requestBean.getComplete(), responseStr);
           }else{
               HttpRequest.doRequest(requestBean, this.responseCallback,timeout);
           }

    }

    private WebResponseBean parseResponse(Response response) throws IOException {
        WebResponseBean responseBean = new WebResponseBean();
        // The HTTP status, such as 404, is passed through as the header code.
        int code = response.code();
        responseBean.getHeader().setCode(code);
        responseBean.getHeader().setMessage(response.message());
        String jsonStr = "";
        if (response.body() != null) {
            jsonStr = response.body().string();
        }
        // Gson returns null for empty input, so an empty body or one not starting with "{" leaves
        // the body null, while a JSON object becomes a map.
        if (jsonStr.length() == 0
                || jsonStr.startsWith("{")) {
            responseBean.setBody(this.gson.fromJson(jsonStr, HashMap.class));
        } else {
            responseBean.setBody(this.gson.fromJson("", HashMap.class));
        }

        return responseBean;
    }
}
