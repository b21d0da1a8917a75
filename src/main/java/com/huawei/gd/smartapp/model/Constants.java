/*
 * Shared request codes and string keys, kept in one holder class that the private constructor
 * stops from being instantiated.
 */
package com.huawei.gd.smartapp.model;

public class Constants {
    public static final int TAKE_PHOTO_REQ_CODE = 10000;
    public static final int SCAN_QR_CODE_REQ_CODE = 10001;
    public static final int OPEN_SIGNATURE_REQ_CODE = 10002;
    /**
     * AppWebChromeClient launches every file, photo and video chooser with this code and checks
     * for it in its onActivityResult.
     */
    public static final int MEDIA_CHOOSER_REQUEST_CODE = 10003;
    public static final int SELECT_PICTURE_TO_DECODE_REQ_CODE = 10005;
    public static final int CROP_BARCODE_REQ_CODE = 10006;
    public static final String PLATFORM="jsSDK";
    public static final String LAST_SIM_READER = "lastConnected";
    public static final String SIGNATURE_URL = "signature_url";
    public static final String SP_FILE_NAME = "config";
    public static final String QR_CODE_RESULT_DATA = "qr_code_result";

    private Constants(){
        // empty
    }
}
