/*
 * Downloads a file through the system DownloadManager and, when the finished file ends in .apk,
 * opens the package installer on it. startDownload passes the URL as an Intent extra.
 * onStartCommand stores it in url, and enqueueDownload builds the request, stores the returned id
 * in a new DownloadCompleteReceiver and registers that receiver for download-complete broadcasts.
 * The receiver looks up the finished file's local path, calls installApk, then unregisters itself;
 * onDestroy unregisters whichever receiver the field still holds. url, downloadManager and
 * receiver are instance state shared by these steps, so enqueueDownload must run before a
 * broadcast can be handled.
 */
package com.zenravio.sdk;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

public class HuosdkService extends Service {
    public static final String apkUrlExtraKey = "downLoadApkUrl";
    /**
     * Holds only the most recently registered receiver; each enqueueDownload replaces it, so
     * earlier receivers stay registered until their own download completes.
     */
    DownloadCompleteReceiver receiver;
    DownloadManager downloadManager;
    private String url;

    /**
     * Sends no URL extra, so onStartCommand finds an empty url and enqueues nothing; this only
     * brings the service up.
     */
    public static void launch(Context context){
        Intent intent = new Intent(context, HuosdkService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }
    public static void startDownload(Context context,String downloadUrl){
        Intent intent = new Intent(context, HuosdkService.class);
        intent.putExtra(apkUrlExtraKey,downloadUrl);
        context.startService(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can redeliver a null intent when it recreates a START_STICKY service, so that
        // restart starts no download.
        if(intent!=null){
            url = intent.getStringExtra(apkUrlExtraKey);
            if(!TextUtils.isEmpty(url)){
                enqueueDownload();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(receiver!=null){
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * Stays null until enqueueDownload sets it, and a null id matches no broadcast.
         */
        private Long downloadId;

        public Long getDownloadId() {
            return downloadId;
        }

        public void setDownloadId(Long downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                long completeDownId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The complete broadcast is sent for every download, so only the id this receiver
                // enqueued is handled.
                if(downloadId!=null && downloadId ==completeDownId){
                    try{

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(completeDownId);
                        Cursor cursor = downloadManager.query(query);
                        try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String localUri = cursor.getString(columnIndex);
                            String fileName = localUri == null ? null : Uri.parse(localUri).getPath();
                            if (fileName != null && new File(fileName).exists()) {
                                if(fileName.endsWith(".apk")){
                                    installApk(context,new File(fileName));
                                }
                                // Each receiver handles one download, so it unregisters once its
                                // file is found.
                                unregisterReceiver(this);
                                // A later enqueueDownload may have put a newer receiver in the
                                // field, so the field is cleared only if it still points here.
                                if (receiver == this) {
                                    receiver = null;
                                }
                            }
                        }
                        } finally {
                            // Closes the cursor even when installApk or unregisterReceiver throws.
                            cursor.close();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    private void enqueueDownload() {
        // The receiver's query uses this field, so it must be set before any broadcast arrives.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        receiver = new DownloadCompleteReceiver();

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);
        String fileName = url;
        if(url.lastIndexOf("/")>=0){
            fileName = url.substring(url.lastIndexOf("/"));
        }
        // Public Downloads folder when external storage is mounted, otherwise the app's own
        // external files folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationInExternalFilesDir(this, "", fileName);
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        // The id is stored before registering so the receiver can match the first broadcast.
        receiver.setDownloadId(downloadManager.enqueue(request));
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static void installApk(Context mContext, File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            // From Android 7 a file:// Uri may not leave the app: the installer reads the APK through
            // the app's FileProvider instead.
            Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            intent.setData(uri);
            // setData and setType each clear the other's value, so this call sets the URI and the
            // APK type together.
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open a content URI from the FileProvider.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
