package com.brineria.czyydct.utilitis;

import app.media.JsonRequestTask;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

// 用系统下载管理器下载文件（应用更新包），完成后通知回调
public class AndroidDownloadManager {
    public interface DownloadListener {
        void onSuccess(String path);

        void onFailed(Throwable e);
    }

    public final Context context;
    public final String url;
    public final String fileName;
    public DownloadListener callback;

    public AndroidDownloadManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public long startDownload() {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(JsonRequestTask.serverUrl(url)));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setMimeType("application/vnd.android.package-archive");
        final long id = dm.enqueue(request);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                context.unregisterReceiver(this);
                Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
                boolean ok = cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                String path = ok ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
                cursor.close();
                if (callback == null) return;
                if (ok) callback.onSuccess(path);
                else callback.onFailed(new Exception("download failed: " + url));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return id;
    }

    // 返回 {已下载字节数, 总字节数}
    public long[] queryProgress(long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long[] progress = {0, -1};
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
        if (cursor.moveToFirst()) {
            progress[0] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            progress[1] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        cursor.close();
        return progress;
    }
}
