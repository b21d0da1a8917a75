package com.huawei.gd.smartapp.web;

public abstract class WebUtil {
    public static void dispatch(WebCallback webCallback, String toCallback){
    }
}
