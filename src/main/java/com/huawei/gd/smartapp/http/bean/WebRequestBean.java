package com.huawei.gd.smartapp.http.bean;

import java.util.Map;

/**
 * The page's request: where and how to send it, and the callback that gets the answer.
 */
public class WebRequestBean {
    private String url;
    private String method;
    private Map<String, String> header;
    private Object body;
    private String complete;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Object getBody() {
        return body;
    }

    public String getComplete() {
        return complete;
    }
}
