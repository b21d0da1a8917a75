/*
 * Holds the reply to the page: a header that exists from construction, filled through its code and
 * message setters, and a body of any type.
 */
package com.huawei.gd.smartapp.http.bean;

/**
 * The answer handed to the page: {header:{code,message},body}.
 */
public class WebResponseBean {
    /**
     * Created eagerly so callers can set code and message through getHeader without a null check.
     */
    private Header header = new Header();
    private Object body;

    public Header getHeader() {
        return header;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public static class Header {
        private int code;
        private String message;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
