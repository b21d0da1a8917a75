package com.huawei.gd.smartapp.permission;

/**
 * 权限请求结果回调接口
 * PermissionCallback
 */
public interface PermissionCallback {
    /**
     * 授权通过
     */
    void onGranted();

    /**
     * 授权拒绝
     */
    void onDenied();
}
