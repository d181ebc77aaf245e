/*
 * Sends requests to backend addresses from GrsUtils through OkHttp. Each request gets headers
 * built fresh by buildHeaders from the app settings, country code, auth token and a new request
 * id. postWithFallback runs a blocking JSON POST against each address in turn until one answers
 * 200. enqueueModelQuery and requestSpeaker send one asynchronous request to the first address
 * only. createClient builds the client these methods take, and a single shared instance is reached
 * through getInstance.
 */
package com.huawei.hms.mlsdk.audio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.google.gson.Gson;
import com.huawei.hms.ml.grs.CountryCodeHelper;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLApplicationSetting;
import com.huawei.hms.mlsdk.tts.download.data.ModelQueryRequest;
import com.huawei.secure.mlkit.net.common.ssl.SecureSSLSocketFactory;
import com.huawei.secure.mlkit.net.common.ssl.SecureX509TrustManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.text.StringUtils;

public final class HttpUtils {
    /**
     * Sent as the X-Mlkit-Version header; enqueueModelQuery also reads its first dotted part, 2,
     * as the model level.
     */
    private static final String FIXED_API_VERSION = "2.2.0.300";
    private static final String FIXED_HMS_APPLICATION_ID_KEY = "HMS-APPLICATION-ID";
    private static final String FIXED_HMS_IS_HMS_CORE = "isHmsCore";
    private static final String FIXED_USER_AGENT_KEY = "X-User-Agent";
    private static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";
    private static final String KEY_API_ID = "appId";
    private static final String KEY_CERT_FINGERPRINT = "certFingerprint";
    private static final String KEY_CONTENT_TYPE = "Content-Type";
    private static final String KEY_COUNTRY_CODE = "X-Country-Code";
    private static final String KEY_PACKAGE_NAME = "X-Package-Name";
    private static final String KEY_SUPPLIER_ID = "supplierId";
    private static final String TAG = "HttpUtils";

    /**
     * Holder idiom: the JVM creates the shared instance once, on the first getInstance call, and
     * class initialisation makes that thread-safe.
     */
    public static class InstanceHolder {
        private static final HttpUtils instance = new HttpUtils(null);

        public static HttpUtils getInstance() {
            return instance;
        }
    }

    public HttpUtils(EmptyParam emptyParam) {
    }

    public static final HttpUtils getInstance() {
        return InstanceHolder.getInstance();
    }

    private static String normalizeUrl(String rawUrl) {
        String url = rawUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = StringUtils.concat("https://", url);
        }
        // A scheme is always present by now, so the first "//" is its separator and is kept; only
        // the text after it has repeated slashes reduced to one.
        int indexOf = url.indexOf("//");
        return StringUtils.join(url.substring(0, indexOf), "//", url.substring(indexOf + 2).replaceAll("/+", "/"));
    }

    /**
     * Builds a POST whose body is the given JSON string, with every header from buildHeaders; the
     * body is also logged at debug level.
     */
    private <T> Request buildRequest(String url, String body) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Headers.Builder builder2 = new Headers.Builder();
        for (Map.Entry<String, String> entry : buildHeaders().entrySet()) {
            builder2.add(entry.getKey(), entry.getValue());
        }
        builder.headers(builder2.build());
        AudioLog.debug(TAG, "Request is " + body);
        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), body));
        return builder.build();
    }

    /**
     * Settings set on MLApplication take precedence, and the ones read from resources are the
     * fallback. The map is rebuilt on every call, so each request gets its own request id and the
     * current token and country code.
     */
    private Map<String, String> buildHeaders() {
        MLApplicationSetting mLApplicationSetting;
        HashMap hashMap = new HashMap();
        Context appContext = MLApplication.getInstance().getAppContext();
        if (MLApplication.getInstance().getAppSetting() != null) {
            mLApplicationSetting = MLApplication.getInstance().getAppSetting();
        } else {
            mLApplicationSetting = MLApplicationSetting.fromResource(appContext);
        }
        UUID randomUUID = UUID.randomUUID();
        Intent intent = new Intent("com.huawei.hms.core.aidlservice");
        List<ResolveInfo> queryIntentServices = MLApplication.getInstance().getAppContext().getPackageManager().queryIntentServices(intent, 128);
        Pair pair = null;
        // Only the first service that resolves the core service intent is used; its package is
        // then checked for the system flag below.
        if (queryIntentServices.size() != 0) {
            Iterator<ResolveInfo> iterator = queryIntentServices.iterator();
            if (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                pair = new Pair(resolveInfo.serviceInfo.applicationInfo.packageName, resolveInfo);
            }
        }
        boolean isHmsCore = false;
        if (pair != null) {
            String packageName = (String) pair.first;
            try {
                Context appContext2 = MLApplication.getInstance().getAppContext();
                if (appContext2 == null) {
                    AudioLog.error("HmsAdapter", "Context not initialized");
                } else {
                    // A system application flag marks the HMS Core package
                    isHmsCore = (appContext2.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.flags & 1) != 0;
                }
            } catch (Exception e) {
                // A failed lookup, such as the package not being installed, leaves isHmsCore
                // false, so the headers are still built.
                AudioLog.warn("HmsAdapter", "isPackageInternal Exception e: " + e);
            }
        }
        if (isHmsCore) {
            AudioLog.info(TAG, "Request from HMS Core!");
            hashMap.put(FIXED_HMS_IS_HMS_CORE, "1");
        }
        // The same random id is logged here and sent as X-Request-ID, so the log line and the
        // request can be matched.
        AudioLog.info(TAG, "X-Request-ID:" + randomUUID);
        hashMap.put(KEY_CONTENT_TYPE, "application/json");
        hashMap.put("X-Request-ID", String.valueOf(randomUUID));
        hashMap.put(FIXED_USER_AGENT_KEY, FIXED_USER_AGENT_KEY);
        hashMap.put(KEY_API_ID, mLApplicationSetting.getAppId());
        hashMap.put(FIXED_HMS_APPLICATION_ID_KEY, mLApplicationSetting.getAppId());
        hashMap.put(KEY_PACKAGE_NAME, mLApplicationSetting.getPackageName());
        // The false argument is passed to prepare unchanged; the header gets whatever country code
        // the helper returns.
        hashMap.put(KEY_COUNTRY_CODE, CountryCodeHelper.getInstance().prepare(appContext, false).getCountryCode());
        hashMap.put("supplierId", KEY_SUPPLIER_ID);
        hashMap.put("accept", "application/json");
        hashMap.put(KEY_CERT_FINGERPRINT, mLApplicationSetting.getCertFingerprint());
        // The token is read at call time, so a token set on MLApplication later is picked up by
        // the next request.
        hashMap.put("Authorization", "Bearer " + MLApplication.getInstance().getAuthorizationToken());
        hashMap.put("X-Mlkit-Version", FIXED_API_VERSION);
        return hashMap;
    }

    /**
     * Tries each GRS address in list order and stops at the first 200, at a lost network, or at a
     * SocketException. Timeouts (code 4), other I/O failures (code 1) and reused calls (code 2)
     * move on to the next address. With an empty address list no call is made and the response
     * stays null.
     */
    public HttpResult postWithFallback(OkHttpClient okHttpClient, String path, String body) {
        HttpResult httpResult = new HttpResult();
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        for (String baseUrl : urls) {
            AudioLog.info(TAG, "grsServerUrlList: " + normalizeUrl(StringUtils.concat(baseUrl, path)));
        }
        boolean succeeded = false;
        Response response = null;
        for (String baseUrl : urls) {
            String normalizeUrl = normalizeUrl(StringUtils.concat(baseUrl, path));
            AudioLog.info(TAG, "Target domian: " + normalizeUrl);
            Request buildRequest = buildRequest(normalizeUrl, body);
            try {
                response = okHttpClient.newCall(buildRequest).execute();
                if (response != null) {
                    AudioLog.info(TAG, "Response code: " + response.code());
                    // Any non-200 code, such as 404, counts as a failure and the loop tries the
                    // next address.
                    succeeded = response.code() == 200;
                }
                if (succeeded) {
                    break;
                }
            } catch (IOException e) {
                AudioLog.error(TAG, MessageBuilder.begin("Got response failed:").append(e.getClass().getSimpleName()).append(";reasons:").append(e.getMessage()).append(";cause:").append(e.getCause()).toString());
                Context appContext = MLApplication.getInstance().getAppContext();
                boolean isNetworkAvailable = false;
                if (appContext != null) {
                    // "connectivity" is the Android connectivity service name. With no context,
                    // the network counts as unavailable.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) appContext.getSystemService("connectivity")).getActiveNetworkInfo();
                    isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
                }
                // A missing network would fail every address, so the loop stops here with code 3.
                if (!isNetworkAvailable) {
                    httpResult.setErrorCode(3);
                    break;
                } else if (e instanceof SocketException) {
                    break;
                } else if (e.getCause() == null || !(e.getCause() instanceof SocketTimeoutException)) {
                    httpResult.setErrorCode(1);
                    httpResult.setErrorMessage("Got response failed:" + e.getClass().getSimpleName());
                } else {
                    httpResult.setErrorCode(4);
                }
            } catch (IllegalStateException e2) {
                AudioLog.error(TAG, MessageBuilder.begin("The call has already been executed:").append(e2.getMessage()).toString());
                httpResult.setErrorCode(2);
                httpResult.setErrorMessage("The call has already been executed!");
            }
        }
        // The response is from the last call that returned, so it may be non-200 or null. Error
        // codes set by earlier attempts are not reset when a later address succeeds.
        return httpResult.setResponse(response);
    }

    /**
     * Posts a model query for the given language and device model to the first GRS address only;
     * the callback gets the result on OkHttp's thread.
     */
    public void enqueueModelQuery(String language, OkHttpClient okHttpClient, String path, Callback callback) {
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        AudioLog.debug(TAG, MessageBuilder.begin("requestOfflineSpeaker GRS:").append('[').append(urls.size()).append(']').append(urls).toString(), true);
        // List.get(0) throws IndexOutOfBoundsException if GRS returns no addresses.
        String normalizeUrl = normalizeUrl(StringUtils.concat(urls.get(0), path));
        AudioLog.debug(TAG, "query address is " + normalizeUrl);
        String deviceModel = DeviceInfo.getModel();
        String[] split = FIXED_API_VERSION.split("\\.");
        int modelLevel = -1;
        if (split.length >= 3) {
            AudioLog.info(TAG, MessageBuilder.begin("getModelLevel: ").append(split[0]).toString());
            modelLevel = Integer.parseInt(split[0]);
        }
        String json = new Gson().toJson(new ModelQueryRequest("", language, deviceModel, modelLevel, 1));
        okHttpClient.newCall(buildRequest(normalizeUrl, json)).enqueue(callback);
    }

    /**
     * Cancels every queued and running call on this client's dispatcher. Their callbacks then get
     * onFailure. A null client is ignored.
     */
    public void cancelAll2(OkHttpClient okHttpClient) {
        if (okHttpClient != null) {
            okHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Sends a GET with no body but the same headers as the POSTs, to the first GRS address only,
     * and delivers the response asynchronously to the callback.
     */
    public void requestSpeaker(OkHttpClient okHttpClient, String path, Callback callback) {
        List<String> urls = GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
        AudioLog.debug(TAG, MessageBuilder.begin("requestSpeaker GRS:").append('[').append(urls.size()).append(']').append(urls).toString(), true);
        String normalizeUrl = normalizeUrl(StringUtils.concat(urls.get(0), path));
        Request.Builder builder = new Request.Builder();
        builder.url(normalizeUrl);
        AudioLog.info(TAG, "requestSpeaker domian: " + normalizeUrl);
        Headers.Builder builder2 = new Headers.Builder();
        for (Map.Entry<String, String> entry : buildHeaders().entrySet()) {
            builder2.add(entry.getKey(), entry.getValue());
        }
        builder.headers(builder2.build());
        builder.get();
        okHttpClient.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Builds a client using the secure SSL socket factory and trust manager for the app context.
     */
    public OkHttpClient createClient() {
        Context appContext = MLApplication.getInstance().getAppContext();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            builder.sslSocketFactory(SecureSSLSocketFactory.getInstance(appContext), new SecureX509TrustManager(appContext));
        } catch (IOException | IllegalAccessException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            // If the secure factory can't be built, only the error is logged and the client falls
            // back to OkHttp's default TLS setup; the strict hostname verifier below is still
            // applied.
            AudioLog.error(TAG, e.getMessage());
        }
        // All three timeouts are 3600 seconds, so one request can block for up to an hour.
        builder.hostnameVerifier(SecureSSLSocketFactory.STRICT_HOSTNAME_VERIFIER).connectTimeout(3600, TimeUnit.SECONDS).callTimeout(3600, TimeUnit.SECONDS).readTimeout(3600, TimeUnit.SECONDS);
        // Keeps at most 5 idle connections, each evicted after 1 second idle, so connections are
        // seldom reused between calls.
        builder.connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS));
        return builder.build();
    }
}
