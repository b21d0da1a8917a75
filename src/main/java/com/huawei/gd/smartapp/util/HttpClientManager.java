/*
 * Lazily created singleton that holds OkHttpClient instances and a shared JSON media type. The
 * base client uses 60-second read, write and connect timeouts. The two exposed clients are derived
 * from it with newBuilder, so they keep its settings and differ only where overridden.
 */
package com.huawei.gd.smartapp.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpClientManager {

    private static HttpClientManager instance;
    /**
     * Zero-length array used only as the monitor while creating the singleton.
     */
    private static final byte[] LOCK = new byte[0];
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Serves only as the template for the two exposed clients; no getter returns it.
     */
    private OkHttpClient client;
    private OkHttpClient trustAllClient;
    private OkHttpClient longPollClient;

    private HttpClientManager() {
        client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        // Keeps the base timeouts but swaps in a socket factory and trust manager built from
        // TrustAllManager.
        trustAllClient = client.newBuilder()
                .sslSocketFactory(createTrustAllSocketFactory(), new TrustAllManager())
                .build();
        // The read timeout is raised to five minutes, while connect and write stay at 60 seconds.
        longPollClient = client.newBuilder()
                .readTimeout(5, TimeUnit.MINUTES)
                .build();
    }

    public static HttpClientManager getInstance() {
        // The first check skips locking once an instance exists. The second check inside the lock
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getTrustAllClient() {
        return trustAllClient;
    }

    public OkHttpClient getLongPollClient() {
        return longPollClient;
    }

    private SSLSocketFactory createTrustAllSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            // If the algorithm lookup or init fails, the error is printed and null is handed to
            // the builder.
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
            sslSocketFactory = context.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

    class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
