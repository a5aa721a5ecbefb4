/*
 * Runs as a foreground service that downloads one file per start command through OssFileRepository
 * and stops itself when that download completes or fails. onCreate enters the foreground with
 * notification id 2 before any start command is handled. On Android O and later it first creates a
 * low-importance channel; older versions use a bare Notification. Download subscriptions go into a
 * CompositeDisposable that onDestroy disposes, along with cancelling the coroutine Job and
 * removing the notification.
 */
package com.renrorel.german.ui.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.renrorel.german.R
import com.renrorel.german.push.PushPackageNames
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.OssFileRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class DownImageService: Service(), CoroutineScope {
    /**
     * Parent of coroutineContext; cancelling it in onDestroy ends every coroutine launched in this
     * scope.
     */
    private val scope = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scope

    /**
     * Holds the active download subscriptions so onDestroy can cancel them.
     */
    private val disposables = CompositeDisposable()
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                PushPackageNames.appUpdatePackage,
                getString(R.string.app_update_message),
                NotificationManager.IMPORTANCE_LOW
            )

            val manager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            // Called in onCreate so the foreground requirement is met however the service was
            // started.
            startForeground(
                2,
                NotificationCompat.Builder(this, PushPackageNames.appUpdatePackage).build()
            )
        } else {
            startForeground(2, Notification())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Starts with no DOWN_IMAGE_URL extra are ignored; progress, result and errors are all
            // discarded, and the service stops once the download ends either way.
            it.getStringExtra("DOWN_IMAGE_URL")?.let { it1 ->
                disposables.add(OssFileRepository().downloadFile(it1, false, OSSProgressCallback<GetObjectRequest> { _, _, _ -> })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<File> {}, Consumer<Throwable> { stopSelf(startId) }, Action { stopSelf(startId) }))
            }
        }
        // The default return restarts the service with a null intent, which the intent?.let above
        // skips.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // true also removes the foreground notification.
        stopForeground(true)
        scope.cancel()
        if (!disposables.isDisposed)
            disposables.dispose()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

}
