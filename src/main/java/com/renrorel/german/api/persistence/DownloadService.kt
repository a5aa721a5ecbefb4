/*
 * Foreground service that downloads an update APK through the system DownloadManager and opens the
 * package installer once the file is there. Callers go through start, which passes an UpdateNotice
 * extra. onStartCommand derives a file name from the notice id and installs at once if that file
 * already exists in the download directory; otherwise it enqueues a download. A receiver
 * registered after enqueuing waits for the matching completion broadcast, installs the file and
 * stops the service. apkFileName is shared by onStartCommand, the download request and the
 * receiver, so all three must see the same value.
 */
package com.renrorel.german.api.persistence

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.push.PushPackageNames
import com.renrorel.german.store.FileStore
import com.renrorel.german.utils.getUriForFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DownloadService : Service() {

    /**
     * Set only after a download is enqueued, and onDestroy unregisters it only when it is
     * non-null.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    private val downloadDir = FileStore.getDownloadDir()
    /**
     * Built in onStartCommand from the notice id, so id 42 gives quanzi_id_42.apk. The completion
     * receiver reads it again, so a later start command overwrites it.
     */
    private var apkFileName = ""

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // On Android O and above the channel must exist before a notification is built against it.
        // A service started with startForegroundService must call startForeground shortly
        // afterwards, or the system stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                PushPackageNames.appUpdatePackage,
                getString(R.string.app_update_message),
                NotificationManager.IMPORTANCE_LOW
            )

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            val notification =
                NotificationCompat.Builder(this, PushPackageNames.appUpdatePackage).build()
            startForeground(2, notification)
        } else {
            val notification = Notification()
            startForeground(2, notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        downloadReceiver?.also { unregisterReceiver(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // When the extra is missing or is not an UpdateNotice, the method returns early and
            // nothing is downloaded.
            val updateNotice = it.getSerializableExtra("updateNotice") as? UpdateNotice ?: return super.onStartCommand(
                intent,
                flags,
                startId
            )
            apkFileName = "quanzi_id_${updateNotice.id}.apk"
            val apkFile = File(downloadDir, apkFileName)
            // An APK already downloaded for this id is installed without fetching it again, and
            // only this start request is stopped.
            if (apkFile.exists()) {
                install(apkFile)
                stopSelf(startId)
            } else {
                startDownload(updateNotice)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startDownload(updateNotice: UpdateNotice) {
        // enqueue runs in an IO coroutine, so the receiver is registered from that background
        // thread after enqueue returns the download id.
        GlobalScope.launch(Dispatchers.IO) {
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(updateNotice.url))
            request.setMimeType("application/vnd.android.package-archive")
            request.setDestinationUri(Uri.fromFile(File(downloadDir, apkFileName)))
            request.setTitle(getResString(MyApp.instance, R.string.quanzi_download))
            request.setVisibleInDownloadsUi(true)
            // The download may use either Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            val mDownloadedId = downloadManager.enqueue(request)
            registerDownloadReceiver(mDownloadedId, updateNotice)
        }
    }

    private fun registerDownloadReceiver(i: Long, updateNotice: UpdateNotice) {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the id returned by enqueue is acted on; -1 is used when the extra is
                // absent.
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L).let { downloadId ->
                    if (downloadId == i) {
                        val apkFile = File(downloadDir, apkFileName)

                        if (apkFile.exists()) {
                            install(apkFile)
                        }
                        // The service stops even when the file is absent, so a failed download
                        // ends without an install.
                        stopSelf()
                    }
                }

            }
        }
        registerReceiver(downloadReceiver, filter)
    }

    companion object {
        /**
         * Wraps the notice as a Serializable extra and starts the service in the foreground from
         * the application context.
         */
        fun start(updateNotice: UpdateNotice) {
            val intent = Intent(MyApp.instance, DownloadService::class.java).apply {
                putExtra("updateNotice", updateNotice)
            }
            ContextCompat.startForegroundService(MyApp.instance, intent)
        }

        /**
         * Opens the APK in the system installer through the URI from getUriForFile. The read grant
         * lets the installer read the file, and NEW_TASK is required because an application
         * context, not an activity, starts the activity.
         */
        fun install(apk: File) {
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(getUriForFile(apk), "application/vnd.android.package-archive")
            MyApp.instance.startActivity(intent)
        }
    }

}
