/*
 * Turns an image, given as a file path or a content Uri, into a Base64 JPEG string with no line
 * breaks. Each entry point first decodes a Bitmap, optionally shrunk by power-of-two sampling
 * toward 720 by 960. It then compresses the Bitmap to JPEG, lowering the quality until the result
 * fits about 100 KB when scaling. A failed decode yields an empty byte array and so an empty
 * string.
 */
package com.huawei.gd.smartapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * @feature 图片编码工具类
 */
public class ImageEncoder {

    /**
     * @param fileName 图片路径
     * @param scale    true：压缩; false：原图
     * @return 图片的Base64字符串
     */
    public static String encodeFileToBase64(String fileName, boolean scale) {
        Bitmap bmp = decodeScaledFile(fileName, scale);
        byte[] data = compressToJpeg(bmp, scale);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }


    /**
     * @param context 上下文
     * @param uri     图片Uri
     * @param scale   true：压缩; false：原图
     * @return 图片的Base64字符串
     */
    public static String encodeUriToBase64(Context context, Uri uri, boolean scale) {
        Bitmap bmp = decodeScaledUri(context, uri, scale);
        byte[] data = compressToJpeg(bmp, scale);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 将Bitmap转成Jpeg的字节数组,压缩时码率最多为100KB;图片解码失败时为空数组
     *
     * @param bmp   图片
     * @param scale true：压缩; false：原图
     * @return byte[]
     */
    private static byte[] compressToJpeg(Bitmap bmp, boolean scale) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bmp == null) {
            return out.toByteArray();
        }
        // Quality 100 is the first attempt, and it is the final result when scale is false.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

        if (scale) {
            int quality = 100;
            while (true) {
                int currentSize = out.toByteArray().length;
                // Integer division lets anything under 101 KB pass; for example, 103000 bytes
                // counts as 100 KB and stops the loop.
                if (currentSize / 1024 > 100) {
                    out.reset();
                    // Quality falls in steps of 5 from 100; after quality 5 the next step is
                    // negative, so a last pass at 0 is written and kept whatever its size.
                    quality -= 5;
                    if (quality < 0) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 0, out);
                        break;
                    }
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } else {
                    break;
                }
            }
        }

        return out.toByteArray();
    }

    /**
     * 解码图片并自动压缩尺寸
     *
     * @param fileName 文件路径
     * @param scale    true：压缩; false：原图
     * @return Bitmap 压缩后的图片
     */
    private static Bitmap decodeScaledFile(String fileName, boolean scale) {
        int width = 0;
        int height = 0;
        // Zero sizes tell decodeFile to skip sampling and decode at full size.
        if (scale) {
            width = 720;
            height = 960;
        }
        return decodeFile(fileName, width, height);
    }

    /**
     * 解码图片并自动压缩尺寸
     *
     * @param context 上下文
     * @param uri     uri
     * @param scale    true：压缩; false：原图
     * @return Bitmap 压缩后的图片
     */
    private static Bitmap decodeScaledUri(Context context, Uri uri, boolean scale) {
        int width = 0;
        int height = 0;
        if (scale) {
            width = 720;
            height = 960;
        }
        return decodeUri(context, uri, width, height);
    }

    private static Bitmap decodeFile(String fileName, int width, int height) {
        boolean scale = false;
        if (width > 0 && height > 0) {
            scale = true;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (scale) {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
            // calculateSampleSize needs those values before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(options, width, height);
        } else {
            // Unscaled decodes mark the bitmap purgeable where DeviceUtils allows it.
            if (!DeviceUtils.isPurgeableUnsupported()) {
                options.inPurgeable = true;
                options.inInputShareable = true;
            }
        }
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * @param context 上下文
     * @param uri     uri
     * @param width   压缩目标宽
     * @param height  压缩目标高
     * @return Bitmap
     */
    private static Bitmap decodeUri(Context context, Uri uri, int width, int height) {
        boolean scale = false;
        if (width > 0 && height > 0) {
            scale = true;
        }
        InputStream inputStream = null;
        Bitmap bmp = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (scale) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateSampleSize(options, width, height);
            } else {
                if (!DeviceUtils.isPurgeableUnsupported()) {
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                }
            }
            // The bounds pass has consumed the first stream, so a fresh stream is opened for the
            // real decode.
            closeQuietly(inputStream);
            inputStream = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        return bmp;
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int sampleSize = 1;

        // Doubles the sample size while both halved dimensions still meet the target. For a
        // 4000x3000 image with 720x960, the halves are 2000x1500. Size 1 passes and becomes 2; at
        // size 2, 750 is below 960, so the loop stops. The result is 2, and the image decodes at
        // 2000x1500.
        if (width > reqWidth || height > reqHeight) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Close errors are printed and otherwise ignored.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
