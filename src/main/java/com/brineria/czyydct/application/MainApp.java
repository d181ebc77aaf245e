package com.brineria.czyydct.application;

import core.app.util.AdDialog;
import core.app.util.settings.AppSettings;
import core.common.util.text.AppUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    public static String appVersion;
    public static AppSettings settings;
    
    public static BookInfo currentBook;
    public static String signature;
    public static String pendingPath;
    public static String draftText;
    public static boolean offlineMode;
    
    public HttpProxyCacheServer proxyServer;
    public static int retryCount;
    public static boolean cacheCleanPaused;
    public static int pendingCount;
    public static float fontScale;
    public int adCounter;
    
    public static String filesDir;
    public static String videoCacheDir;

    public static MainApp instance;
    
    public static Map<String, Activity> activityStack = new HashMap<>();
    public static HttpProxyCacheServer getProxyServer() {
        MainApp app = (MainApp) instance;
        if (app.proxyServer == null) {
            File cacheDir = new File(videoCacheDir);
            boolean createResult = cacheDir.exists();
            if (!createResult) {
                createResult = cacheDir.mkdirs();
            }
            HttpProxyCacheServer.Builder builder;
            if (createResult) {
                builder = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new VideoCacheFileNameGenerator())
                        .cacheDirectory(cacheDir);
            } else {
                builder = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new VideoCacheFileNameGenerator());
            }
            app.proxyServer = builder.build();
        }
        return ((MainApp) instance).proxyServer;
    }
    
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings();
        }
        settings = AppSettings.instance;
        adCounter = new Random().nextInt(5);
        appVersion = String.valueOf(108003);
        // Signature is the upper-case hex SHA-1 of the app key
        byte[] hashBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update("YOUR_APP_KEY".getBytes());
            hashBytes = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String sigValue = "";
        if (hashBytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(b & 255);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            sigValue = sb.toString().toUpperCase();
        }
        signature = sigValue;
        pendingPath = "";
        draftText = "";
        filesDir = getFilesDir().toString();
        videoCacheDir = AppUtils.join(new StringBuilder(), filesDir, "/videocache/");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("WSCZYYDCTFiles", MODE_PRIVATE);
        settings.currentBookId = prefs.getInt("UserID", 0);
        settings.openAudio = prefs.getBoolean("OpenAudio", true);
        settings.letterSound = prefs.getBoolean("LetterSound", true);
        settings.autoNext = prefs.getBoolean("AutoNext", true);
        settings.autoNextInterval = prefs.getInt("AutoNextInterval", 0);
        settings.autoNextRepeat = prefs.getInt("AutoNextRepeat", 1);
        settings.isNewUser = settings.currentBookId == 0;
    }
    
    public static void exitApp() {
        for (Map.Entry<String, Activity> entry : activityStack.entrySet()) {
            Activity act = entry.getValue();
            if (act != null) {
                act.finish();
            }
        }
        System.exit(0);
    }
    
    public void finishAllActivities() {
        for (Map.Entry<String, Activity> entry : activityStack.entrySet()) {
            Activity act = entry.getValue();
            if (act != null) {
                act.finish();
            }
        }
        activityStack.clear();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void maybeShowInterstitial(Context context, int interval) {
        if (currentBook == null || currentBook.isVipUser || cacheCleanPaused) {
            return;
        }
        if (adCounter % interval == 0) {
            AdDialog dialog = new AdDialog(context);
            dialog.showAd();
        }
        adCounter++;
    }
    
    public static class VideoCacheFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            if (currentBook != null) {
                return currentBook.currentBookId + "_" + uri.getQueryParameter("filename");
            }
            return uri.getQueryParameter("filename");
        }
    }
}
