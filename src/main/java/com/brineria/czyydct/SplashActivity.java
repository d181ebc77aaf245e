package com.brineria.czyydct;

import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.media.LessonState;
import app.media.PrivacyTipsDialog;
import app.media.UpdateDialog;
import app.splash.PermissionDeniedListener;
import app.splash.UnknownSourcesClickListener;
import app.splash.UpdateRequestCallback;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.AndroidDownloadManager;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

// 启动页：隐私政策确认 -> 获取应用信息（用户ID、版本更新） -> 主界面
public class SplashActivity extends BaseActivity {
    public static long downloadId;
    public AndroidDownloadManager downloadManager;
    public ProgressBar progressBar;
    public TextView messageView;
    public AlertDialog permissionDialog;
    public AppInfo appInfo;
    public Handler progressHandler;

    public static class AppInfo {
        public String fileId;
        public String fileName;
        public int updateType;  // 0-无更新，1-可选更新，2-强制更新
    }

    public static class SplashPrivacyCallback implements PrivacyTipsDialog.PrivacyCallback {
        public final SplashActivity outer;

        public SplashPrivacyCallback(SplashActivity outer) {
            this.outer = outer;
        }
    }

    public interface UpdateInfo {
    }

    public class SplashUpdateCallback implements UpdateInfo {
        public void onUpdateChoice(boolean ok) {
            if (ok) {
                requestAppPermissions(14, new UpdateRequestCallback(SplashActivity.this, appInfo.fileId),
                        Manifest.permission.REQUEST_INSTALL_PACKAGES);
            } else if (appInfo.updateType == 2) {
                MainApp.exitApp();
            } else {
                openMain();
            }
        }
    }

    // 更新包下载完成后安装
    public class DownloadCallback implements AndroidDownloadManager.DownloadListener {
        public String filePath;

        public DownloadCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onSuccess(String path) {
            filePath = path;
            installApk();
        }

        @Override
        public void onFailed(Throwable e) {
            messageView.setText("下载更新失败，请稍后重试。");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progressBar);
        messageView = findViewById(R.id.messageView);
        SharedPreferences sp = getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        if (sp.getBoolean("PrivacyAgreed", false)) {
            onPrivacyAgreed();
            return;
        }
        String info = "感谢您信任并使用" + getString(R.string.app_name) + "。我们依照法律法规收集、使用个人信息，"
                + "仅用于提供课本同步学习服务。请您在使用前仔细阅读用户协议和隐私政策，点击“同意”即表示您已阅读并同意全部条款。";
        PrivacyTipsDialog dlg = new PrivacyTipsDialog(this, info, new SplashPrivacyCallback(this));
        showDialog(dlg.dialog, dlg.view);
    }

    public void showDialog(Dialog dialog, View view) {
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void onPrivacyAgreed() {
        getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit().putBoolean("PrivacyAgreed", true).apply();
        new JsonRequestTask("https://app.service.example/v3/Serve/appinfo", 1, new HashMap<>(), this)
                .executeOnExecutor(ContentFragment.cachedThreadPool);
    }

    public void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void handleServerData(int urlTag, String url, JSONArray data, String param, byte[] bytes) {
        if (urlTag != 1 || data == null) return;
        // [版本号, 更新类型, 更新说明, 文件ID, 文件名, 用户ID, 激活, 已购图书, LogTimes, 登录次数]
        LessonState ls = MainApp.lessonState;
        ls.saveUserId(this, data.optInt(5, 0));
        ls.disabled = data.optInt(6, 0) == 1;
        for (String id : data.optString(7, "").split(";")) {
            if (!id.isEmpty()) ls.selectedIds.add(Integer.parseInt(id));
        }
        ls.extras.put("LogTimes", data.optString(8, "0"));
        ls.offset = data.optInt(9, 0);
        appInfo = new AppInfo();
        appInfo.updateType = data.optInt(1, 0);
        appInfo.fileId = data.optString(3, "");
        appInfo.fileName = data.optString(4, "");
        if (data.optInt(0, 0) > Integer.parseInt(MainApp.appVersion) && appInfo.updateType > 0) {
            UpdateDialog dlg = new UpdateDialog(this, data.optString(2, ""), appInfo.updateType, new SplashUpdateCallback());
            showDialog(dlg.dialog, dlg.view);
        } else {
            openMain();
        }
    }

    // 每秒查询一次下载进度
    public void startDownloadProgressCheck() {
        progressHandler = new Handler();
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                long[] progress = downloadManager.queryProgress(downloadId);
                if (progress[1] > 0) {
                    progressBar.setMax(100);
                    progressBar.setProgress((int) (progress[0] * 100 / progress[1]));
                    messageView.setText(String.format(Locale.CHINESE, "正在下载更新：%d%%", progress[0] * 100 / progress[1]));
                }
                if (progress[1] <= 0 || progress[0] < progress[1]) progressHandler.postDelayed(this, 1000);
            }
        });
    }

    public void installApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("安装更新需要允许本应用安装未知来源的应用。")
                    .setPositiveButton("去设置", new UnknownSourcesClickListener(this))
                    .setNegativeButton("取消", new PermissionDeniedListener(this))
                    .create();
            permissionDialog.show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apk = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(downloadId);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            installApk();
        }
    }
}
