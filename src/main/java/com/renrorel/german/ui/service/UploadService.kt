/*
 * Runs topic uploads inside a foreground Android service. Each start intent carries a group
 * identifier and a run, stop or pause option. A run submits a job to a five-thread pool, and that
 * job loads the stored UploadTopic and calls startUpload. startUpload sends each local attachment
 * through OssUploader, reports combined progress, then posts the topic to the server, and the
 * result lands in onUploadSucceeded or onUploadFailed, which post UploadTask events on EventBus
 * and clean up drafts. The futures, pending, cancelled and paused collections are shared across
 * these paths, and the service stops itself once futures, pending topics and paused ids are all
 * empty.
 */
package com.renrorel.german.ui.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.push.common.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.string
import com.renrorel.german.extension.showExpAndLevelDialog
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Label
import com.renrorel.german.model.Topic
import com.renrorel.german.model.Vote
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.push.PushPackageNames
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.UploadAttachmentObject
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.internalImgDir as getInternalImgDir
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logError
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.NewToast
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.coroutines.CoroutineContext
import io.reactivex.schedulers.Schedulers

/**
 * Being a CoroutineScope on Dispatchers.Main means every plain launch in this class runs on the
 * main thread, and cancelling job ends them all.
 */
class UploadService : Service(), CoroutineScope {

    /**
     * Parent of every coroutine started with launch here; it is cancelled at the end of onDestroy.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Holds the Rx subscriptions for topic queries and server requests so that onDestroy can
     * dispose them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * At most five uploads run at the same time; further submissions wait in the pool's queue.
     */
    private val uploadPool = Executors.newFixedThreadPool(5)

    /**
     * Keyed by group identifier; an entry means an upload for that group is queued or running.
     * handleCommand skips a run while an entry exists, and progress is only posted while it is
     * present.
     */
    private val uploadFutures = HashMap<String, Future<*>>()

    /**
     * Topics whose upload ended with a network error, waiting for the retry timer. onUploadFailed
     * removes any entry with the same groupId before adding, so each group appears at most once.
     */
    private var pendingTopics: MutableList<UploadTopic> = ArrayList()

    /**
     * Identifiers stopped by the user; onUploadFailed reads this to post UpLoad.stop instead of a
     * failure, then removes the id.
     */
    private var cancelledIds: MutableList<String> = ArrayList()

    /**
     * Identifiers paused by the user; while any remain, the service does not stop itself, and
     * their failures show no toast.
     */
    private var pausedIds: MutableList<String> = ArrayList()

    private val topicViewModel = TopicEditorRepository()

    /**
     * Set from the most recent start intent, and startUpload and the retry timer tag their events
     * with it, so it is not necessarily the group of the topic being handled.
     */
    private var currentGroupId: String? = null

    /**
     * Null while no retry is scheduled; startRetryTimer checks this so only one timer runs.
     */
    private var retryTimer: Timer? = null

    /**
     * Start of the ten-minute (600000 ms) window after which the retry timer gives up on pending
     * topics.
     */
    private var lastNetworkErrorTime: Long = 0


    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startUpload reads the returned status at once and stops at the first result that is not
     * succeed.
     */
    fun uploadVideo(
        identifier: String,
        t: FileData,
        progressCallBack: OSSProgressCallback<PutObjectRequest>
    ): UploadMsg {
        return OssUploader.uploadVideoAsync(identifier,t,progressCallBack)
    }

    fun uploadFile(
        identifier: String,
        t: FileData,
        progressCallBack: OSSProgressCallback<PutObjectRequest>
    ): UploadMsg {
        return OssUploader.uploadFileAsync(identifier,t,progressCallBack)
    }

    /**
     * Deletes the upload record and its local draft files on the calling thread, then moves all
     * shared-state, toast and event work onto the main thread through launch.
     */
    private fun onUploadSucceeded(
        identifier: String,
        uploadTopic: UploadTopic?,
        topic: Topic
    ) {

        if (uploadTopic != null) {
            topicViewModel.deleteUploadTopic(uploadTopic)

            // A type "1" record keeps its files under the cache dir at im/<identifier>, or
            // im/default when the identifier is empty, and is cleared with clearDraftTopic; other
            // types use the draft directory and deleteDraftTopic. Deletion errors are swallowed so
            // the success path still runs.
            if (uploadTopic.type == "1") {
                try {
                    val imgPath =
                        "${FileStore.CacheDirs.getCacheDir()!!.absolutePath}/im/${if (identifier.isNotEmpty()) identifier else "default"}"
                    val rootImgDir = File(imgPath)
                    deleteRecursively(rootImgDir)
                } catch (e: Throwable) {

                }
                topicViewModel.clearDraftTopic(DraftTopic(groupId = uploadTopic.groupId))
            } else {
                try {
                    val imgPath = "${getDraftDirectory()}/${identifier}"
                    val rootImgDir = File(imgPath)
                    deleteRecursively(rootImgDir)
                } catch (e: Throwable) {

                }
                topicViewModel.deleteDraftTopic(DraftTopic(groupId = uploadTopic.groupId))
            }
        }

        launch {
            logDebug("uploadTopic","===============uploadSucceed===================")
            if (cancelledIds.contains(identifier)) {
                cancelledIds.remove(identifier)
            }
            uploadFutures.remove(identifier)

            // Increments topics_count of the cached entry for this identifier, and only when that
            // count is already non-null.
            SingleCoterieCache.instance.getCoterie(identifier)?.me?.topics_count?.let { count ->
                SingleCoterieCache.instance.getCoterie(identifier)?.me?.topics_count = count + 1
            }

            ToastUtils.showToast(this@UploadService.string(R.string.publish_success))
            // Progress -1 with UpLoad.succeed marks completion; the id falls back to 0 when there
            // is no upload record.
            EventBus.getDefault().post(
                UploadTask(
                    identifier,
                    uploadTopic?.id ?: 0,
                    -1,
                    UpLoad.succeed,
                    topic,
                    uploadTopic?.partitionId
                )
            )
            // Waits until the success toast has animated and been shown, then opens the dialog
            // only if the top activity is an AppCompatActivity.
            topic.toast?.let {
                delay(NewToast.animationDuration + NewToast.displayDuration)
                val activity = MyApp.instance.topActivity.get()
                if(activity is AppCompatActivity){
                    activity.showExpAndLevelDialog(identifier,it)
                }
            }

            // The service stays alive while any upload runs, any topic waits for retry or any
            // group is paused.
            if (uploadFutures.isEmpty() && pendingTopics.isEmpty() && pausedIds.isEmpty()) {
                stopSelf()
            }
        }
    }

    /**
     * Splits failures three ways: network errors go to the retry queue, user stops and pauses
     * leave the record as it is, and any other failure resets isUpload and is reported.
     */
    private fun onUploadFailed(
        identifier: String?,
        uploadTopic: UploadTopic?,
        msg: UploadMsg
    ) {
        // This branch returns early, so a network error shows no toast and posts no failure event;
        // the topic is kept for the retry timer instead.
        if (msg.status == UploadStatus.networkError) {
            launch {
                uploadFutures.remove(identifier)
                // The timestamp moves only when the previous one is over ten minutes old, so an
                // error at minute 0 and another at minute 5 both count from minute 0 and the timer
                // gives up after minute 10.
                if (System.currentTimeMillis() - lastNetworkErrorTime > 600000) {
                    lastNetworkErrorTime = System.currentTimeMillis()
                }

                if (uploadTopic != null) {
                    // Drops any earlier pending entry for the same group before adding the newest
                    // record.
                    val iterator = pendingTopics.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next().groupId == uploadTopic.groupId) {
                            iterator.remove()
                        }
                    }

                    pendingTopics.add(uploadTopic)
                }
                startRetryTimer()
            }
            return
        } else {
            // Stopped and paused uploads keep their record unchanged; other failures set isUpload
            // to 0 and save it.
            if (cancelledIds.contains(identifier) || pausedIds.contains(identifier)) {

            } else {
                if (uploadTopic != null) {
                    uploadTopic.isUpload = 0
                    topicViewModel.saveUploadTopic(uploadTopic)
                }
            }
        }

        // A paused topic's record is saved again as it stands.
        if (pausedIds.contains(identifier) && uploadTopic != null) {
            topicViewModel.saveUploadTopic(uploadTopic)
        }

        launch {
            logError("uploadTopic","===============uploadFailed===================")
            uploadFutures.remove(identifier)
            // Pausing is user-driven, so no error toast is shown for it.
            if (pausedIds.contains(identifier).not())
                ToastUtils.showToast(this@UploadService, msg.errorMsg)
            // A stop consumes its cancelledIds entry and posts UpLoad.stop; a pause consumes its
            // pausedIds entry and posts nothing.
            if (cancelledIds.contains(identifier) || pausedIds.contains(identifier)) {
                if (cancelledIds.contains(identifier)) {
                    cancelledIds.remove(identifier)
                    EventBus.getDefault().post(
                        UploadTask(
                            identifier,
                            uploadTopic?.id ?: 0,
                            -1,
                            UpLoad.stop,
                            partitionId = uploadTopic?.partitionId
                        )
                    )
                } else {
                    pausedIds.remove(identifier)
                }
            } else {
                EventBus.getDefault().post(
                    UploadTask(
                        identifier,
                        uploadTopic?.id ?: 0,
                        -1,
                        UpLoad.failed,
                        partitionId = uploadTopic?.partitionId
                    )
                )
            }

            if (uploadFutures.isEmpty() && pendingTopics.isEmpty() && pausedIds.isEmpty()) {
                stopSelf()
            }
        }
    }

    /**
     * Converts bytes into a whole percent, e.g. 250 of 1000 gives 25. With total 0 the division
     * yields NaN for flows 0, which toInt turns into 0, or Infinity, which becomes Int.MAX_VALUE.
     */
    private fun onUploadProgress(identifier: String?, uploadTopic: UploadTopic?, flows: Long, total: Long) {
        launch {
            logDebug("uploadTopic","===============uploadProgress===================")
            // Once a stop or pause has removed the future, late progress callbacks are dropped.
            if (uploadFutures[identifier] != null) {
                val p = (flows.toDouble() / total * 100).toInt()
                EventBus.getDefault().post(
                    UploadTask(
                        identifier,
                        uploadTopic?.id ?: 0,
                        p,
                        partitionId = uploadTopic?.partitionId
                    )
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // From Android O a channel is required, so one is created and the ongoing notification
        // shows a 0-of-100 progress bar; older versions get an empty Notification under the same
        // id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                PushPackageNames.uploadPackage,
                "upload",
                NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            val notification = NotificationCompat.Builder(
                this@UploadService,
                PushPackageNames.uploadPackage
            )
                .setOngoing(true)
                .setSmallIcon(R.drawable.svg_small_icon)
                .setContentTitle(MyApp.instance.string(R.string.post_sending))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setProgress(100, 0, false)
                .build()
            startForeground(1, notification)
        } else {
            startForeground(1, Notification())
        }
    }

    /**
     * START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
     * killed, so handleCommand can run again for the same group.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleCommand(intent)
        return START_REDELIVER_INTENT
    }

    /**
     * Pending topics are saved with isUpload 0 on the IO dispatcher, and super.onDestroy is
     * deferred until those saves have finished and the list is cleared on the main thread.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed) disposables.dispose()
        stopForeground(true)
        uploadFutures.clear()
        retryTimer?.cancel()
        launch(Dispatchers.IO) {
            pendingTopics.forEach {
                it.isUpload = 0
                topicViewModel.saveUploadTopic(it)
            }

            withContext(Dispatchers.Main) {
                pendingTopics.clear()
                job.cancel()
                super.onDestroy()
            }
        }
    }

    /**
     * Intents without an identifier are ignored; the option defaults to run when the extra is
     * missing.
     */
    private fun handleCommand(intent: Intent?) {
        if (intent != null) {
            val groupId = intent.getStringExtra(KeyConstants.keys.identifierKey)
            if (groupId != null) {
                currentGroupId = groupId
                val threadOption = intent.getIntExtra(
                    KeyConstants.keys.threadOptionKey,
                    ThreadOption.run.ordinal
                )
                currentGroupId?.let {
                    if (threadOption == ThreadOption.run.ordinal) {
                        pausedIds.remove(it)
                        // A second run for a group whose future is still registered does nothing.
                        if (uploadFutures[it] == null) {
                            val future = uploadPool.submit {
                                if (it.isNotEmpty()) {
                                    // The latch blocks the pool thread until the query emits or
                                    // finishes; doFinally counts down on completion or error as
                                    // well, so await always returns, and with no item queried
                                    // stays null and nothing is uploaded.
                                    val latch = CountDownLatch(1)
                                    var queried: UploadTopic? = null
                                    disposables.add(topicViewModel.queryUploadTopic(it)
                                        .observeOn(Schedulers.io())
                                        .doFinally { latch.countDown() }
                                        .subscribe({ topic: Any? ->
                                            queried = topic as UploadTopic
                                            latch.countDown()
                                        },
                                            IgnoreErrorConsumer))
                                    latch.await()
                                    queried?.let { t -> startUpload(t) }
                                }
                            }
                            uploadFutures[it] = future
                        }
                    } else if (threadOption == ThreadOption.stop.ordinal) {
                        pausedIds.remove(it)
                        cancelledIds.add(it)
                        val future = uploadFutures[it]
                        future?.cancel(true)
                        uploadFutures.remove(it)

                        val iterator = pendingTopics.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().groupId == it) {
                                iterator.remove()
                            }
                        }

                        if (uploadFutures.isEmpty() && pendingTopics.isEmpty() && pausedIds.isEmpty()) {
                            stopSelf()
                        }
                    } else if (threadOption == ThreadOption.pause.ordinal) {
                        pausedIds.add(it)
                        val future = uploadFutures[it]
                        future?.cancel(true)
                        uploadFutures.remove(it)

                        val iterator = pendingTopics.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().groupId == it) {
                                iterator.remove()
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs on a pool thread, from handleCommand or from the retry timer, and first posts an
     * UploadTask carrying only identifier, id and partition.
     */
    fun startUpload(uploadTopic: UploadTopic) {

        "upload start".logErrorDefaultTag()
        EventBus.getDefault().post(
            UploadTask(
                currentGroupId,
                uploadTopic.id,
                partitionId = uploadTopic.partitionId
            )
        )

        var totalSize = 0L
        var uploadedSize = 0L
        val filesToUpload = ArrayList<FileData>()
        val toRemove = ArrayList<FileData>()
        var fileList = ArrayList<FileData>()
        // A record already marked isUpload 1 is reported as stopped and not uploaded again.
        if (uploadTopic.isUpload == 1) {
            EventBus.getDefault().post(
                UploadTask(
                    currentGroupId,
                    uploadTopic.id,
                    -1,
                    UpLoad.stop,
                    partitionId = uploadTopic.partitionId
                )
            )
            return
        }

        // A null fileList JSON leaves the list empty, so the topic is sent without attachments.
        val type = object : TypeToken<List<FileData>>() {}.type
        val listData = Gson().fromJson<List<FileData>>(uploadTopic.fileList, type)
        if (listData != null) {
            fileList.clear()
            fileList.addAll(listData)
        }

        filesToUpload.clear()
        // Files whose URL starts with http, or that have a videoId, are kept but not uploaded;
        // local files that no longer exist are dropped from the attachment list.
        for (f in fileList) {
            if (f.fileUrl != null && f.fileUrl!!.startsWith("http")) {
                continue
            }
            if (f.videoId == null || f.videoId!!.isEmpty()) {
                if (EditorFileUtils.fileExists(f.filePath.orEmpty())) {
                    filesToUpload.add(f)
                } else {
                    toRemove.add(f)
                }
            }
        }

        fileList.removeAll(toRemove)

        // Progress is measured against the total of all local files, e.g. with files of 300 and
        // 700 bytes, 200 bytes into the second one reports (300 + 200) / 1000 = 50%.
        for (f in filesToUpload) {
            f.groupId = currentGroupId
            totalSize += f.fileSize
        }

        for (p in filesToUpload) {
            // Remembers the last reported byte count so a callback is only forwarded when the
            // count grows.
            var limitByte = 0L
            val uploadMsg: UploadMsg
            val progressCallback = object : OSSProgressCallback<PutObjectRequest> {
                override fun onProgress(p0: PutObjectRequest?, current: Long, total: Long) {
                    if (limitByte < current) {
                        if (uploadFutures[uploadTopic.groupId] != null) {
                            onUploadProgress(
                                uploadTopic.groupId,
                                uploadTopic,
                                uploadedSize + current,
                                totalSize
                            )
                        }
                    }
                    limitByte = current
                }
            }
            // The video uploader is used only when the path is a video file and the entry's type
            // is 2; everything else goes through uploadFile.
            uploadMsg = if (EditorFileUtils.isVideoFile(p.filePath.orEmpty()) && p.type == 2) {
                "upload uploadVideo".logErrorDefaultTag()
                uploadVideo(uploadTopic.groupId, p, progressCallback)
            } else {
                "upload uploadFile".logErrorDefaultTag()
                uploadFile(uploadTopic.groupId, p, progressCallback)
            }
            // The first failed file ends the whole upload and no server request is made.
            if (uploadMsg.status == UploadStatus.succeed ) {
                uploadedSize += p.fileSize
            } else {
                onUploadFailed(uploadTopic.groupId, uploadTopic, uploadMsg)
                return
            }
        }

        val text = uploadTopic.content
        val tagIds = ArrayList<String>()
        val tags: List<Label> =
            Gson().fromJson(uploadTopic.tags, object : TypeToken<List<Label>>() {}.type)
        for (t in tags) {
            tagIds.add(t.id)
        }
        // A missing vote JSON leaves voteList null.
        val voteList: List<Vote>? = Gson().fromJson(uploadTopic.vote, object : TypeToken<List<Vote>>() {}.type)
        val uploadAttachmentObject =
            UploadAttachmentObject(tagIds, text,
                uploadTopic.groupId,
                uploadTopic.partitionId,
                voteList,
                uploadTopic.title
            )
        // Each attachment gets its index in the list after missing files were removed; type 0 is
        // an image, 2 a video, 3 audio and any other value a plain file.
        for (i in fileList.indices) {
            val fileData = fileList[i]
            if (fileData.type == 0) {
                uploadAttachmentObject.addImage(AttachmentImage(i, fileData))
            } else if (fileData.type == 2) {
                uploadAttachmentObject.addVideo(AttachmentVideo(i, fileData))
            } else if (fileData.type == 3) {
                uploadAttachmentObject.addAudio(AttachmentAudio(i, fileData))
            } else {
                uploadAttachmentObject.addFile(AttachmentFile(i, fileData))
            }
        }

        // An empty topicId sends a new topic through uploadAttachment; otherwise the existing
        // topic is sent with uploadTopicAttachment.
        if (uploadTopic.topicId.isEmpty()) {
            disposables.add(TopicRequest.uploadAttachment(uploadTopic.groupId, uploadAttachmentObject)
                .compose(RxTransformers.handleResponse(uploadTopic.groupId,true))
                .subscribe({ onUploadSucceeded(uploadTopic.groupId, uploadTopic, it as Topic) },
                    { e ->
                        val um = UploadMsg()
                        // An UnknownHostException becomes a networkError, sending the topic down
                        // the retry path; a ServerThrowable supplies the server's message, and
                        // other errors their own message.
                        if(e is UnknownHostException){
                            um.status = UploadStatus.networkError
                        }
                        if (e is ServerThrowable) {
                            um.errorMsg = e.error.error.message
                            onUploadFailed(uploadTopic.groupId, uploadTopic, um)
                        } else {
                            e.message?.let { um.errorMsg = it }
                            onUploadFailed(uploadTopic.groupId, uploadTopic, um)
                        }
                    })
            )
        } else {
            disposables.add(TopicRequest.uploadTopicAttachment(uploadTopic.groupId, uploadTopic.topicId, uploadAttachmentObject)
                .compose(RxTransformers.handleResponse(uploadTopic.groupId,true))
                .subscribe({ onUploadSucceeded(uploadTopic.groupId, uploadTopic, it as Topic) },
                    {e ->
                        val um = UploadMsg()
                        // Same error mapping as for a new topic.
                        if(e is UnknownHostException){
                            um.status = UploadStatus.networkError
                        }
                        if (e is ServerThrowable) {
                            um.errorMsg = e.error.error.message
                            onUploadFailed(uploadTopic.groupId, uploadTopic, um)
                        } else {
                            e.message?.let { um.errorMsg = it }
                            onUploadFailed(uploadTopic.groupId, uploadTopic, um)
                        }
                    })
            )
        }
    }

    /**
     * Checks every 10 seconds, starting at once, on the Timer's own thread.
     */
    private fun startRetryTimer() {
        if (retryTimer != null) {
            return
        }

        retryTimer = Timer()
        retryTimer?.schedule(object : TimerTask() {
            override fun run() {

                // Once ten minutes have passed since lastNetworkErrorTime, every pending topic is
                // saved as not uploading and reported as failed, then the list and timer are
                // cleared on the main thread.
                if (System.currentTimeMillis() - lastNetworkErrorTime > 600000) {
                    for (topic in pendingTopics) {
                        topic.isUpload = 0
                        topicViewModel.saveUploadTopic(topic)
                        EventBus.getDefault().post(
                            UploadTask(
                                currentGroupId,
                                topic.id,
                                -1,
                                UpLoad.failed,
                                partitionId = topic.partitionId
                            )
                        )
                    }

                    launch {
                        pendingTopics.clear()
                        retryTimer?.cancel()
                        retryTimer = null
                    }
                } else if (NetworkUtils.isNetworkAvailabe(applicationContext) && System.currentTimeMillis() - lastNetworkErrorTime < 600000) {
                    launch(Dispatchers.IO) {
                        for (topic in pendingTopics) {
                            val key = topic.groupId
                            val future = uploadPool.submit { startUpload(topic) }
                            uploadFutures[key] = future
                        }

                        pendingTopics.clear()
                        retryTimer?.cancel()
                        retryTimer = null
                    }
                }
            }
        }, 0, 10000)
    }

    /**
     * Intents carry the ordinal, so reordering these values changes what each sent integer means.
     */
    enum class ThreadOption {
        run, stop, pause
    }

    private fun getDraftDirectory(): String {
        return MyApp.instance.getInternalImgDir() + "/draft"
    }

    /**
     * When listFiles returns null, as for a plain file, the function returns without deleting the
     * path; a missing path falls through to delete.
     */
    private fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.exists()) {
            val children = fileOrDirectory.listFiles() ?: return
            for (child in children) {
                if (child.isDirectory) {
                    deleteRecursively(child)
                } else {
                    child.delete()
                }
            }
        }

        fileOrDirectory.delete()
    }

    companion object {
        /**
         * Tells the open screens that a topic changed after it was moved to another area, so
         * lists and details show its new partition.
         */
        fun updateTopic(topic: Topic) {
            EventBus.getDefault().post(
                com.renrorel.german.ui.home.coterie.TopicAction(topic, com.renrorel.german.ui.home.coterie.TopicOperation.UPDATE_PARTITION)
            )
        }
    }

}
