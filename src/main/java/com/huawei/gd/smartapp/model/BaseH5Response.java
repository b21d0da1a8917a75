/*
 * Immutable generic envelope that pairs a status string and an error message with a typed payload;
 * all three are set once in the constructor and only read through getters.
 */
package com.huawei.gd.smartapp.model;

public class BaseH5Response <T>{
    private String status;
    private String errMsg;
    private T info;
    public BaseH5Response(String status, String errMsg,T info) {
        this.info=info;
        this.status = status;
        this.errMsg = errMsg;
    }

    public T getInfo() {
        return info;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getStatus() {
        return status;
    }
}
