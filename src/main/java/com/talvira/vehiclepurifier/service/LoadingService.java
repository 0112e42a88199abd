/*
 * Downloads an APK with the system DownloadManager and opens the package installer once it
 * arrives. onCreate registers a receiver for download-complete broadcasts. Each onStartCommand
 * reads the "downloadurl" extra and enqueues a request, keeping the returned id in a field and in
 * preferences. When a completion broadcast carries that id with a successful status, the receiver
 * looks up the file's content URI, starts the install screen and stops the service. onDestroy
 * unregisters the receiver.
 */
package com.talvira.vehiclepurifier.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import cn.trinea.android.common.util.DownloadManagerPro;
import cn.trinea.android.common.util.PreferencesUtils;

import java.io.File;

/**
 *
 * 下载安装服务
 *
 */
public class LoadingService extends Service {

    /**
     * Preference key under which loading() saves the id of the most recently enqueued download.
     */
    private static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
    private String downloadurl;

    private Context context = this;
    private CompleteReceiver completeReceiver;
    //安装包存放的公共下载文件夹（Android 10 起只能用系统的标准文件夹）
    private String DOWNLOAD_FOLDER_NAME = Environment.DIRECTORY_DOWNLOADS;
    // 下载管理器
    private DownloadManager downloadManager;
    /**
     * Wraps downloadManager so CompleteReceiver can query a download's status by its id.
     */
    private DownloadManagerPro downloadManagerPro;
    // 记录下载ID,用于查询
    private long downloadId = 0;
    /**
     * Created on the service's main thread, so the work CompleteReceiver posts here runs on that
     * thread.
     */
    private Handler handler = new Handler();
    private String entitle; //下载显示标题

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here, before any onStartCommand enqueues a download, so the
        // completion broadcast cannot arrive before it is listened for.
        DownLoadFile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in DownLoadFile; onCreate runs before onDestroy, so
        // completeReceiver is set by this point.
        LoadingService.this.unregisterReceiver(completeReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent: nothing to download.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        downloadurl = intent.getStringExtra("downloadurl");
        loading();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化下载管理器
     */
    private void DownLoadFile() {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        completeReceiver = new CompleteReceiver();
        downloadManagerPro = new DownloadManagerPro(downloadManager);
        //广播监听下载完成
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        LoadingService.this.registerReceiver(completeReceiver, intentFilter);
    }

    /**
     * 广播接受器
     *
     *
     */
    private class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to -1 when the extra is absent; that matches neither the initial 0
                // nor an id returned by enqueue, so such broadcasts are ignored.
                long complateDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts can come from any app's downloads, so only the id from the
                // latest loading() call counts; if that download did not succeed, nothing is
                // installed and the service keeps running.
                if (complateDownLoadId == downloadId && downloadManagerPro.getStatusById(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                            installApk(uri);
                            stopSelf();
                        }
                    });

                }
            }
        }
    }

    private void loading() {
        File file;
        file = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
        // Creates the public Downloads folder if needed, because the request below writes its file
        // there.
        if (!file.exists() || !file.isDirectory())
            file.mkdirs();
        // entitle is used both as the notification title and as the file name in Downloads; a
        // fixed default title is used when it is unset or empty.
        if(entitle==null || "".equals(entitle)){
            entitle="汽车净风正在下载";
        }
        Log.d("URL",downloadurl);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadurl));
            request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, entitle);
            request.setTitle(entitle);
            request.setDescription("FortuneCat locker");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(false);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/cn.fortunecat.download.file");
            // The new id overwrites downloadId, so a second start command replaces the download
            // the receiver is waiting for.
            downloadId = downloadManager.enqueue(request);
            //存储下载Id
            PreferencesUtils.putLong(context, KEY_NAME_DOWNLOAD_ID, downloadId);
        } catch (Exception e) {
            // If the request cannot be built or enqueued, for example because DownloadManager
            // rejects the URL, an error toast is shown and the service stops.
            e.printStackTrace();
            Toast.makeText(context, "下载地址有误！", Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    /**
     * 下载后自动安装apk
     *
     * @param uri
     */
    private void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The package-archive MIME type sends the URI to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        stopSelf();
    }

}
