/*
 * Sets up process-wide state when the app starts: storage paths, screen metrics, a persisted
 * device id and saved lesson settings are copied into static fields that other code reads
 * directly. It also builds one shared video proxy cache server on first use, keeps open activities
 * in a static map so they can be finished together, and uses a counter to decide when to show a
 * purchase dialog. getProxyServer and the cache file-name generator rely on onCreate having
 * already set instance, videoCacheDir and lessonState.
 */
package com.brineria.czyydct.application;

import app.media.AppUtils;
import app.media.LessonState;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.brineria.czyydct.R;
import com.brineria.czyydct.userdata.BookInfo;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    public static String appVersion;
    public static LessonState lessonState;
    public static BookInfo currentBook = new BookInfo();
    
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
    public static String soundDir;
    public static String deviceId;
    public static String appId;
    public static String source;
    public static boolean hmsEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    public static MainApp instance;
    
    public static Map<String, Activity> activityStack = new HashMap<>();
    /**
     * Builds the server on the first call and returns that same object afterwards. The cache
     * directory is passed to the builder only if it exists or mkdirs succeeds; otherwise the
     * builder's default location is used. The file-name generator is set in both cases.
     */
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
        // Assigned before super.onCreate and before any other setup, so static helpers called
        // during startup can already reach the application.
        instance = this;
        super.onCreate();
        if (LessonState.instance == null) {
            LessonState.instance = new LessonState();
        }
        lessonState = LessonState.instance;
        // The counter starts at a random value from 0 to 4, so the first dialog in
        // maybeShowInterstitial does not always come on the same call.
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
        // If SHA-1 is unavailable, hashBytes stays null and signature is left empty.
        String sigValue = "";
        if (hashBytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 255 turns the signed byte into 0 to 255, so byte -1 gives "ff".
                // Single-digit results such as "a" are padded to "0a", so every byte adds exactly
                // two characters.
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
        // videoCacheDir ends with a slash, but soundDir does not.
        videoCacheDir = StringUtils.appendTwo(new StringBuilder(), filesDir, "/videocache/");
        soundDir = filesDir + "/sound";
        new File(filesDir, "app").mkdirs();   // 课本封面、应用市场图片
        File letterFile = new File(filesDir, "Letter.data");   // 字母发音（单词拼读按 AudioConstants.offsets 截取）
        // The resource is copied only when the file is absent, so an existing copy is kept as it
        // is on later launches.
        if (!letterFile.exists()) {
            try (InputStream in = getResources().openRawResource(R.raw.letter); FileOutputStream out = new FileOutputStream(letterFile)) {
                out.write(AppUtils.readAllBytes(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        appId = getPackageName();
        source = "D";
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", MODE_PRIVATE);
        deviceId = prefs.getString("DeviceID", "");
        // The id is generated once as a 16-character random string and saved, so it stays the same
        // across launches until app data is cleared.
        if (deviceId.isEmpty()) {
            deviceId = AppUtils.randomString(16);
            prefs.edit().putString("DeviceID", deviceId).apply();
        }
        lessonState.userId = prefs.getInt("UserID", 0);
        lessonState.selectedId = prefs.getInt("CurBook", 0);
        // When nothing is saved, these two fields keep the values LessonState already holds.
        lessonState.selectPrompt = prefs.getString("BookName", lessonState.selectPrompt);
        lessonState.noSelectionText = prefs.getString("GradeSem", lessonState.noSelectionText);
        lessonState.bookPhotoName = prefs.getString("BookPhotoName", "");
        lessonState.visible = prefs.getBoolean("OpenAudio", true);
        lessonState.finished = prefs.getBoolean("LetterSound", true);
        lessonState.active = prefs.getBoolean("AutoNext", true);
        lessonState.mode = prefs.getInt("AutoNextInterval", 0);
        lessonState.step = prefs.getInt("AutoNextRepeat", 1);
    }
    
    /**
     * Finishes every non-null tracked activity and then ends the process. The map is not cleared
     * because the process stops.
     */
    public static void exitApp() {
        for (Map.Entry<String, Activity> entry : activityStack.entrySet()) {
            Activity act = entry.getValue();
            if (act != null) {
                act.finish();
            }
        }
        System.exit(0);
    }
    
    /**
     * Like exitApp, but the process stays alive and the map is emptied, so activities registered
     * later start from an empty map.
     */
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
        // When any of these three conditions holds, the method returns without showing the dialog
        // or advancing the counter.
        if (lessonState.hasValidSelection() || lessonState.disabled || cacheCleanPaused) {
            return;
        }
        // interval must not be zero, or the modulo throws ArithmeticException. With interval 4 and
        // a counter of 8, the dialog shows; the calls at 9, 10 and 11 do not show it, and the call
        // at 12 does.
        if (adCounter % interval == 0) {
            PurchaseDialog dialog = new PurchaseDialog(context);
            dialog.show();
        }
        adCounter++;
    }
    
    /**
     * Cache names take the form "<selectedId>_<filename parameter>", so selectedId 12 with
     * ?filename=a.mp4 gives "12_a.mp4". The same file is therefore cached separately for each
     * book, and a missing parameter produces the text "null".
     */
    public static class VideoCacheFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            if (lessonState != null) {
                return lessonState.selectedId + "_" + uri.getQueryParameter("filename");
            }
            // Without lessonState, the raw query parameter is returned, and it is null when the
            // URL has no filename parameter.
            return uri.getQueryParameter("filename");
        }
    }
}
