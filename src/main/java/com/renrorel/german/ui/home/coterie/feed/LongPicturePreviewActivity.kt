/*
 * Renders one topic as a vertical list of cells, captures the whole list as one tall image, and
 * either saves that image or hands it to a share target. After storage permission is granted,
 * onPageFinished reads the Topic extra and builds the adapter and share dialog. clearFloatAudio
 * then registers every cell type, attaches the adapter and starts loadTopic, whose result fills
 * the list in a fixed order: header, title, body cells with spacer Divisions, then the QR footer.
 * For check-in notes, loadActivityInfo and then loadPunchInfo patch the header row in place with
 * payloads. The mutable topic field is shared by everything here: it comes from the intent, is
 * replaced by the fetched copy, and is cleared to null on a failed load, and the save and share
 * buttons refuse to run while it is null.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.renrorel.german.ForegroundTracker
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.FileCallback
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.saveSdcard as saveToSdcard
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Division
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.model.PunchShareHeaderModel
import com.renrorel.german.model.ShotFooterData
import com.renrorel.german.model.TextType
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicDetail
import com.renrorel.german.model.TopicList
import com.renrorel.german.model.TopicText
import com.renrorel.german.model.TopicTitle
import com.renrorel.german.model.TopicType
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareImage
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.showToast as show
import com.renrorel.german.utils.showToast as showMessage
import com.renrorel.german.utils.showSuccessToast as showSuccess
import com.renrorel.german.utils.saveDir as getExternalSaveDir
import com.renrorel.german.widget.ScreenShotRecycleView
import com.renrorel.german.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.card.AudioTimeHolder
import com.renrorel.german.widget.card.FileNameHolder
import com.renrorel.german.widget.card.ImageCell
import com.renrorel.german.widget.card.ListCell
import com.renrorel.german.widget.card.LinkCardHolder
import com.renrorel.german.widget.card.ShotFooterViewHolder
import com.renrorel.german.widget.card.TextCell
import com.renrorel.german.widget.card.TopicTitleHolder
import com.renrorel.german.widget.card.TopicVote
import com.renrorel.german.widget.card.TopicViewHolder
import com.renrorel.german.widget.card.VideoCell
import com.renrorel.german.widget.card.VoteHolder
import com.renrorel.german.widget.goods.GoodsViewHolder
import com.renrorel.german.widget.punch.PunchShareFooterViewHolder
import com.renrorel.german.widget.punch.PunchShareHeaderViewHolder
import com.werb.azure.Azure
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_long_photo_preview.*
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID
import com.renrorel.german.ui.home.coterie.feed.formatDayLabel

/**
 * 长图预览
 */
class LongPicturePreviewActivity : AppBaseActivity(),
    ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {

    /**
     * Falls back to an empty string when the extra is absent. The value keys the pending share
     * request, the topic fetch, the coterie cache lookup and the extras passed to several view
     * holders, and loadPunchInfo sends no request while it is empty.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey()) ?: ""
    }

    /**
     * Serves the activity lookup and the punch calendar lookup for check-in notes.
     * ViewModelProvider(this) scopes it to this activity, and lazy delays creating it until the
     * first of those calls.
     */
    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }
    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    /**
     * Set from the intent extra in onPageFinished, then replaced by the server copy in loadTopic,
     * and reset to null when that load fails. The save and share click handlers check it before
     * capturing anything.
     */
    private var topic: Topic? = null

    companion object Launcher {
        /**
         * onPageFinished reads the topic back with getSerializableExtra and a non-null cast, so
         * both extras set here must be present for the screen to build.
         */
        fun launch(activity: Activity, identifier: String, topic: Topic) {
            val intent = Intent(activity, LongPicturePreviewActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), identifier)
            intent.putExtra(KeyConstants.topicKey(), topic)
            activity.startActivity(intent)
            // This enter transition is paired with the reverse transition applied in finish().
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Assigned only in onPageFinished, after permissions are granted, so nothing may touch it
     * before that callback runs.
     */
    private lateinit var adapter: MoreAdapter
    /**
     * Created in onPageFinished with this activity as its listener, and dismissed both when a
     * target is picked and in onDestroy.
     */
    private var shareDialog: ShareTopicDialog? = null
    private var previewBitmap:Bitmap?=null

    /**
     * 处理分享dialog 操作结果
     */
    override fun onShareSelected(item: ShareTopicDialog.ShareGroupFilter.ShareItem) {
        // The dialog is closed first, so it also disappears when one of the install checks below
        // returns early.
        shareDialog?.dismiss()
        // Both WeChat targets need the WeChat app installed; without it a toast is shown and no
        // capture is started.
        if ((item.shareTo == ShareTo.WECHAT.name || item.shareTo == ShareTo.WECHAT_MOMENT.name) &&
            !AppInstallChecker.isWeChatInstalled()
        ) {
            MyApp.instance.show(MyApp.instance.string(R.string.wx_share_error))
            return
        }

        // The same check applies to QQ; the other targets go straight to capture.
        if (item.shareTo == ShareTo.QQ.name && !AppInstallChecker.isQqInstalled()) {
            MyApp.instance.show(MyApp.instance.string(R.string.qq_share_error))
            return
        }

        // Shows the progress state; onTooTall and onFileReady below each clear it with
        // loading(false, true).
        loading(true, false)
        // The listener receives either onTooTall or onCaptured with the rendered bitmap;
        // ivTempOneScreenPicture and the two dimension values are passed through to the capture
        // unchanged.
        mLongPhotoRecycle.captureScreenshot(
            object : ScreenShotRecycleView.ScreenShotListener{
                // On this path no file is written and nothing is shared; the user only sees the
                // length-limit message.
                override fun onTooTall() {
                    loading(false,true)
                    this@LongPicturePreviewActivity.show(string(this@LongPicturePreviewActivity, 
                        R.string.long_picture_limit))
                }

                override fun onCaptured(bitmap: Bitmap) {
                    // A fresh UUID file name in the cache directory means each capture writes its
                    // own file instead of overwriting the previous one.
                    val path = FileStore.getCachePath().toString() + "/" + UUID.randomUUID().toString() + ".jpg"
                    if (bitmap != null) {
                        // Sharing waits for onFileReady because every ShareImage below refers to
                        // the file by its path, so that file has to be on disk first.
                        bitmap.saveToSdcard(path, object : FileCallback {
                            @SuppressLint("CheckResult")
                            override fun onFileReady(file: File) {
                                loading(false, true)
                                // The field is copied to a local so the null check holds for the
                                // type checks below. If topic is null, no pending request is
                                // queued, but the image is still shared.
                                val current = topic
                                if (current != null) {
                                    // Queues a share record through ForegroundTracker, keyed by
                                    // identifier: check-in notes use reshareTopicNote, plain
                                    // topics use shareTopicNote, and other topic types queue
                                    // nothing.
                                    if (current.type == TopicType.CHECK_IN_NOTE.type) {
                                        ForegroundTracker.putPendingRequest(
                                            identifier,
                                            TopicRequest.reshareTopicNote(
                                                identifier,
                                                current.id
                                            )
                                        )
                                    } else if (current.type == TopicType.TOPIC.type) {
                                        ForegroundTracker.putPendingRequest(
                                            identifier,
                                            TopicRequest.shareTopicNote(
                                                identifier,
                                                current.id
                                            )
                                        )
                                    }
                                }
                                // Each branch builds image-type ShareData around the same path.
                                // The WeChat branches build the dispatcher without an activity;
                                // the others hold the activity through a WeakReference, so the
                                // dispatcher does not keep a destroyed activity in memory. A
                                // target that matches no branch leaves the saved file unshared.
                                when (item.shareTo) {
                                    ShareTo.WECHAT.name -> {
                                        val dispatcher = ShareDispatcher()
                                        val data = ShareData(
                                            type = ShareTo.WECHAT.name,
                                            shareType = ShareType.IMAGE.name,
                                            shareImage = ShareImage(path,topic)
                                        )
                                        // The share identifier is the topic's space identifier, or
                                        // a single space when the topic or its space is null.
                                        data.identifier =topic?.space?.identifier ?: " "
                                        dispatcher.share(data)
                                    }
                                    ShareTo.WECHAT_MOMENT.name -> {
                                        val dispatcher = ShareDispatcher()
                                        val data = ShareData(
                                            type = ShareTo.WECHAT_MOMENT.name,
                                            shareType = ShareType.IMAGE.name,
                                            shareImage = ShareImage(path,topic)
                                        )
                                        data.identifier =topic?.space?.identifier ?: " "

                                        dispatcher.share(data)
                                    }
                                    ShareTo.WEIBO.name -> {
                                        // Weibo gets the same space identifier as the WeChat
                                        // branches, but its dispatcher also receives the activity
                                        // reference.
                                        val dispatcher = ShareDispatcher(WeakReference(this@LongPicturePreviewActivity))
                                        val data = ShareData(
                                            type = ShareTo.WEIBO.name,
                                            shareType = ShareType.IMAGE.name,
                                            shareImage = ShareImage(path,topic)
                                        )
                                        data.identifier =topic?.space?.identifier ?: " "

                                        dispatcher.share(data)
                                    }
                                    // QQ gets the same treatment as Weibo: activity reference plus
                                    // space identifier.
                                    ShareTo.QQ.name ->{
                                        val dispatcher = ShareDispatcher(WeakReference(this@LongPicturePreviewActivity))
                                        val data = ShareData(
                                            type = ShareTo.QQ.name,
                                            shareType = ShareType.IMAGE.name,
                                            shareImage = ShareImage(path,topic)
                                        )
                                        data.identifier =topic?.space?.identifier ?: " "
                                        dispatcher.share(data)
                                    }
                                    // The Facebook, Twitter and More branches never set
                                    // data.identifier; they pass only type, share type and image.
                                    ShareTo.FACEBOOK.name ->{
                                        val dispatcher = ShareDispatcher(WeakReference(this@LongPicturePreviewActivity))
                                        dispatcher.share(
                                            ShareData(
                                                type = ShareTo.FACEBOOK.name,
                                                shareType = ShareType.IMAGE.name,
                                                shareImage = ShareImage(path,topic)
                                            )
                                        )
                                    }
                                    ShareTo.TWITTER.name ->{
                                        val dispatcher = ShareDispatcher(WeakReference(this@LongPicturePreviewActivity))
                                        dispatcher.share(
                                            ShareData(
                                                type = ShareTo.TWITTER.name,
                                                shareType = ShareType.IMAGE.name,
                                                shareImage = ShareImage(path,topic)
                                            )
                                        )
                                    }
                                    ShareTo.MORE.name ->{
                                        val dispatcher = ShareDispatcher(WeakReference(this@LongPicturePreviewActivity))
                                        dispatcher.share(
                                            ShareData(
                                                type = ShareTo.MORE.name,
                                                shareType = ShareType.IMAGE.name,
                                                shareImage = ShareImage(path,topic)
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    }
                }
            },
            ivTempOneScreenPicture,
            getDimenPixelSize(this, R.dimen.dimen_8),
            getDimenPixelSize(this, R.dimen.dimen_5)
        )
    }

 /**
  * Nothing is shown beyond the empty layout until the permission result arrives.
  */
 override fun onCreate(savedInstanceState: Bundle?) {
     super.onCreate(savedInstanceState)
     setContentView(R.layout.activity_long_photo_preview)
     // Asks for both external storage permissions. The callback is subscribed before request() is
     // invoked; true builds the page through onPageFinished, and false closes the screen.
     val azure = Azure(this)
     azure.permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { aBoolean ->
         if (aBoolean) {
             onPageFinished()
         } else {
             finish()
         }
     }.request()
 }

    /**
     * Order matters here: topic and adapter must be set before clearFloatAudio, because that
     * method registers cells on the adapter and starts loadTopic, which reads topic.
     */
    private fun onPageFinished(){
        // The non-null cast throws if the topic extra is missing, so the screen depends on
        // launch() having supplied it.
        topic = intent.getSerializableExtra(KeyConstants.topicKey()) as Topic
        adapter = MoreAdapter()
        // The dialog lists the dispatcher's basic targets, and this activity receives the chosen
        // item in onShareSelected.
        shareDialog = ShareTopicDialog(this, ShareDispatcher().getBasicShareTargets())
        shareDialog?.setListener(this)
        clearFloatAudio()
    }

    /**
     * Sets up the toolbar, configures and populates the list, and wires the save and share
     * buttons.
     */
    private fun clearFloatAudio() {
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setBackgroundColor(color(this, R.color.colorToolBarBg))
        midTitle.text = string(this, R.string.topic_long_photo_preview)
        midTitle.setTextColor(color(this, R.color.colorToolBarText))
        mLongPhotoRecycle.adapter = adapter
        // A custom linear layout manager whose scroll speed is changed through updateScrollSpeed
        // before it is attached.
        val manger = ScrollSpeedLinearLayoutManger(this)
        manger.updateScrollSpeed() // 修改滑动速度
        mLongPhotoRecycle.layoutManager = manger
        // Nested scrolling is turned off and change animations are disabled below, so header
        // payload updates redraw the row in place without a crossfade.
        mLongPhotoRecycle.isNestedScrollingEnabled = false

        (mLongPhotoRecycle.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        adapter.userSoleRegister()
        // Each RegisterItem pairs a cell layout with its holder. The extras map passes identifier
        // to the holders that need it, and "enable" to false for the goods and link cards.
        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_header,
                TopicViewHolder::class.java
            )
        )
        adapter.register(
            RegisterItem(
                R.layout.item_punch_note_share_header,
                PunchShareHeaderViewHolder::class.java,
                null,
                mapOf("identifier" to identifier)
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_text,
                TextCell::class.java,
                null,
                mapOf("identifier" to identifier)
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_image,
                ImageCell::class.java
            )
        )
        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_list,
                ListCell::class.java,
                null,
                mapOf("identifier" to identifier)
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_file,
                FileNameHolder::class.java
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_video,
                VideoCell::class.java
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_audio,
                AudioTimeHolder::class.java
            )
        )

        adapter.register(
            RegisterItem(
                R.layout.layout_long_screen_shot_footer,
                ShotFooterViewHolder::class.java
            )
        )

        // These registrations name only the holder class, with optional extras, and give no layout
        // resource.
        adapter.register(VoteHolder::class.java, null, mapOf("identifier" to identifier))
        adapter.register(TopicTitleHolder::class.java)
        adapter.register(
            GoodsViewHolder::class.java,
            null,
            mapOf("enable" to false)
        )
        adapter.register(
            LinkCardHolder::class.java,
            null,
            mapOf("identifier" to identifier, "enable" to false)
        )
        adapter.register(
            RegisterItem(
                R.layout.item_punch_note_share_fotter,
                PunchShareFooterViewHolder::class.java
            )
        )

        // The data reaches the adapter only through loadData calls made later inside loadTopic's
        // callback.
        adapter.attachTo(mLongPhotoRecycle) // 先绑定，再加载数据
        loadTopic()

        // Saving requires a loaded topic. It records the share event through BehaviorShareHelper,
        // then captures the list the same way as the share path.
        mSavePhoto.setOnClickListener {
            if(topic==null){
                showMessage(string(this, R.string.topic_not_found))
                return@setOnClickListener
            }
            //纪录分享事件
            BehaviorShareHelper.recordShare(identifier, 7, topic)
            loading(true,false)
            mLongPhotoRecycle.captureScreenshot(
                object : ScreenShotRecycleView.ScreenShotListener{
                    override fun onTooTall() {
                        loading(false,true)
                        this@LongPicturePreviewActivity.show(string(this@LongPicturePreviewActivity, R.string
                            .long_picture_limit))
                    }
                    // The image goes to the same UUID cache path format used for sharing, and no
                    // pending share request is queued here.
                    override fun onCaptured(bitmap: Bitmap) {
                        if(bitmap!=null) {
                            val path =
                                FileStore.getCachePath().toString() + "/" + UUID.randomUUID().toString() + ".jpg"
                            bitmap.saveToSdcard(path, object : FileCallback {
                                override fun onFileReady(file: File) {
                                    loading(false, true)
                                    // The success toast is shown only after the file is ready and
                                    // has been passed to FileUtils.scanMedia.
                                    FileUtils.scanMedia(file)
                                    MyApp.instance.showSuccess(
                                        MyApp.instance.string(R.string.photo_save_succeed)
                                    )
                                }
                            })
                        }
                    }
                },
                ivTempOneScreenPicture,
                getDimenPixelSize(this, R.dimen.dimen_8),
                getDimenPixelSize(this, R.dimen.dimen_5)
            )
        }
        // This handler only opens the target picker; the capture happens in onShareSelected after
        // a target is chosen.
        mSharePhoto.setOnClickListener {
            if(topic==null){
                showMessage(string(this, R.string.topic_not_found))
                return@setOnClickListener
            }
            shareDialog?.show()
        }
    }

    /**
     * Refetches the topic by the id of the intent copy; if topic is already null, no request is
     * made and the list stays empty.
     */
    @SuppressLint("CheckResult")
    private fun loadTopic() {
        val current = topic
        if(current!=null) {
            // Network schedulers are applied first, then handleResponse for this identifier,
            // before the success and error consumers are attached.
            TopicRequest.getTopics(identifier, current.id)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
                .subscribe(Consumer {
                    val topic = it
                    // Fills the topic's space from the cached coterie for identifier; it stays
                    // null when that coterie is not cached.
                    topic.space = SingleCoterieCache.instance.getCoterie(identifier)?.space
                    // The field is replaced before bindTopic runs, so the header's
                    // this.topic?.author and later share calls use the fetched copy.
                    this.topic = topic
                    // Rows are appended in this order: leading Division plus header, then the
                    // title if non-empty, then the body cells, then the footer.
                    bindTopic(it)
                    if (!topic.title.isNullOrEmpty()) {
                        adapter.loadData(TopicTitle(topic.title))
                    }
                    // The body HTML, attachment details and image list are handed to
                    // TopicHtmlParser together, with a vote cell that is flagged as a preview.
                    val data = TopicHtmlParser.HtmlContentData(
                        topic.body,
                        topic.attachmentsDetailList,
                        topic.imagesList
                    )
                    val v = TopicVote(topic = topic, identifier = identifier)
                    v.isPreview = true
                    data.vote = v
                    val detail = TopicHtmlParser.parseTopicDetail(data)
                    val items = buildItems(detail)
                    items.forEach {
                        adapter.loadData(it)
                    }
                    // bindTopic always loads at least one Division first, so itemCount - 1 is a
                    // valid index and this passes the last body row to appendShotFooter.
                    appendShotFooter(topic, adapter.list[adapter.itemCount - 1])
                }, Consumer {
                    // A failed load clears the field, so both buttons then show the
                    // topic-not-found message instead of capturing.
                    topic = null
                })
        }
    }

    /**
     * Adds a grey spacer, then either a punch-share header (for check-in notes) or the topic
     * object itself as the header row.
     */
    @SuppressLint("SetTextI18n")
    private fun bindTopic(topic: Topic) {
        adapter.loadData(
            Division(
                color = color(this, R.color.colorWindowGreyBg),
                height = getDimenPixelSize(this, R.dimen.dimen_8),
                visibility = false
            )
        )
        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            var dateStr = ""
            // Card type "0" dates the header by created_ts and "1" by checked_in_ts; any other
            // card type leaves the date empty.
            if (topic.topicCardType() == "0") {
                dateStr = TimeFormatUtils.formatDayLabel(topic.created_ts)
            } else if (topic.topicCardType() == "1") {
                dateStr = TimeFormatUtils.formatDayLabel(topic.checked_in_ts)
            }

            adapter.loadData(
                PunchShareHeaderModel(
                    punchTime = dateStr,
                    userInfo = this.topic?.author
                )
            )

            // The same date string is passed on, so the activity lookup uses the date shown in the
            // header.
            loadActivityInfo(topic,dateStr)
        } else {
            adapter.loadData(topic)
        }
    }

    /**
     * The topic.activity_id ?: return inside the argument list exits before any request when the
     * topic has no activity id.
     */
    @SuppressLint("CheckResult")
    private fun loadActivityInfo(topic: Topic,dateStr:String) {
        // 有活动 id 时才加载
        punchViewModel.getActivity(
            identifier,
            topic.activity_id ?: return,
            dateStr
        ){
            // Finds the first PunchShareHeaderModel row, then notifies it with the activity as a
            // payload so the holder updates that row in place.
            var index = -1
            for ((pos,v) in adapter.list.withIndex()){
                if(v is PunchShareHeaderModel){
                    index = pos
                    break
                }
            }
            // The punch-count lookup is chained here because it needs the column id that comes
            // from the activity result.
            adapter.notifyItemChanged(index, it)
            //加载成功后，再加载坚持天数
            loadPunchInfo(it.id)
        }
    }

    // 获取坚持总天数
    @SuppressLint("CheckResult")
    private fun loadPunchInfo(columnId:String?){
        // The author comes from the field, which loadTopic has already set to the fetched topic.
        val punchUserId:String? = topic?.author?.id
        // The request goes out only when identifier, columnId and the author id are all non-empty;
        // otherwise the header keeps its current values.
        if(identifier.isNotEmpty() && !columnId.isNullOrEmpty() && punchUserId!=null && punchUserId.isNotEmpty()){
            // On success, the header row is found by the same scan as in loadActivityInfo, and
            // dakaTotalCount is sent as its payload.
            punchViewModel.getPunchCalendarInfo(
                identifier,
                columnId,
                punchUserId,
                callback = {
                    var index = -1
                    for ((pos,v) in adapter.list.withIndex()){
                        if(v is PunchShareHeaderModel){
                            index = pos
                            break
                        }
                    }
                    // 加载header的坚持天数
                    adapter.notifyItemChanged(
                        index,
                        it.dakaTotalCount
                    )
                }
            )
        }

    }

    /**
     * 将帖子详情内容拆分为列表项
     */
    private fun buildItems(detail: TopicDetail): List<Any> {
        // Always starts with a thin dimen_2 Division. For each parsed element, next holds the
        // element before it, and the spacing depends on that pair.
        val items = ArrayList<Any>()

        items.add(
            Division(
                color = color(this, R.color.colorWindowBg),
                height = getDimenPixelSize(this, R.dimen.dimen_2),
                visibility = false
            )
        )


        // Example: for [P "a", list of 2, image], the result is Division(2), P, Division(14),
        // ListItem 0, Division(10), ListItem 1, Division(12), image, Division(12).
        for (index in 0 until detail.list.size()) {
            val obj = detail.list.get(index)
            // Null entries add no cell, but the trailing-spacer check below still runs for their
            // index.
            if (obj != null) {
                // 前一项，index 为 0 时为 null
                var next: Any? = detail.list.get(index - 1)
                when (obj) {
                    is TopicText -> {
                        when (obj.type) {
                            // Only P, H1, H2 and QUOTE text gets the 14 gap after text or a list;
                            // other text types follow the previous row with no spacer.
                            TextType.P, TextType.H1, TextType.H2, TextType.QUOTE -> {
                                if (next is TopicText || next is TopicList) {
                                    // 前面是文本或列表，则在前面添加间隔
                                    items.add(
                                        Division(
                                            color = this@LongPicturePreviewActivity.color(
                                                R.color.colorWindowBg
                                            ),
                                            height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                                R.dimen.dimen_14
                                            ),
                                            visibility = false
                                        )
                                    )
                                }
                            }

                            else -> {

                            }

                        }

                        // Text at index 0 is dropped when its content is empty, while text at any
                        // later index is added even when empty.
                        if (index == 0) {
                            if (obj.content.isNotEmpty()) {
                                items.add(obj)
                            }
                        } else {
                            items.add(obj)
                        }

                    }

                    is TopicList -> {
                        next = detail.list.get(index - 1)

                        // A list gets a 14 gap after text and a 10 gap after another list; after
                        // any other element it gets no gap.
                        if (next is TopicText) {
                            items.add(
                                Division(
                                    color = this@LongPicturePreviewActivity.color(
                                        R.color.colorWindowBg
                                    ),
                                    height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                        R.dimen.dimen_14
                                    ),
                                    visibility = false
                                )
                            )

                        } else if (next is TopicList) {
                            // 前面是列表，则设置10dp的间隔
                            items.add(
                                Division(
                                    color = this@LongPicturePreviewActivity.color(
                                        R.color.colorWindowBg
                                    ),
                                    height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                        R.dimen.dimen_10
                                    ),
                                    visibility = false
                                )
                            )
                        }

                        // Each entry becomes a ListItem that carries its position and the list's
                        // type, and a 10 gap goes between entries but not after the last one.
                        obj.list.forEachIndexed { pos, listItem ->
                            items.add(ListItem(pos, listItem, obj.type))

                            if (pos < obj.list.size - 1) {
                                items.add(
                                    Division(
                                        color = this@LongPicturePreviewActivity.color(
                                            R.color.colorWindowBg
                                        ),
                                        height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                            R.dimen.dimen_10
                                        ),
                                        visibility = false
                                    )
                                )
                            }

                        }
                    }

                    is AttachmentImage, is AttachmentFile, is AttachmentVideo, is AttachmentAudio -> {

                        // Attachments get a 12 gap only after non-empty text or a list; they
                        // always get a 12 gap after themselves.
                        if (next is TopicText) {
                            if (next.content.isNotEmpty()) {
                                // 如果是文本，则添加12dp的间隔
                                items.add(
                                    Division(
                                        color = this@LongPicturePreviewActivity.color(
                                            R.color.colorWindowBg
                                        ),
                                        height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                            R.dimen.dimen_12
                                        ),
                                        visibility = false
                                    )
                                )
                            }

                        } else if (next is TopicList) {
                            // 如果是列表，则添加12dp的间隔
                            items.add(
                                Division(
                                    color = this@LongPicturePreviewActivity.color(
                                        R.color.colorWindowBg
                                    ),
                                    height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                        R.dimen.dimen_12
                                    ),
                                    visibility = false
                                )
                            )
                        }

                        items.add(obj)
                        // 附件之后的间隔12dp
                        items.add(
                            Division(
                                color = this@LongPicturePreviewActivity.color(
                                    R.color.colorWindowBg
                                ),
                                height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                    R.dimen.dimen_12
                                ),
                                visibility = false
                            )
                        )
                    }

                    is ParsedLink -> {
                        // Parsed links follow exactly the same spacing rules as attachments.
                        if (next is TopicText) {
                            if (next.content.isNotEmpty()) {
                                // 如果是文本，则添加12dp的间隔
                                items.add(
                                    Division(
                                        color = this@LongPicturePreviewActivity.color(
                                            R.color.colorWindowBg
                                        ),
                                        height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                            R.dimen.dimen_12
                                        ),
                                        visibility = false
                                    )
                                )
                            }

                        } else if (next is TopicList) {
                            // 如果是列表，则添加12dp的间隔
                            items.add(
                                Division(
                                    color = this@LongPicturePreviewActivity.color(
                                        R.color.colorWindowBg
                                    ),
                                    height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                        R.dimen.dimen_12
                                    ),
                                    visibility = false
                                )
                            )
                        }

                        items.add(obj)
                        // 链接之后的间隔12dp
                        items.add(
                            Division(
                                color = this@LongPicturePreviewActivity.color(
                                    R.color.colorWindowBg
                                ),
                                height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                    R.dimen.dimen_12
                                ),
                                visibility = false
                            )
                        )
                    }


                    else -> {
                        // Any other element type, such as the parsed vote, is added as-is with no
                        // spacing.
                        items.add(obj)
                    }
                }
            }

            // 最后一项是文本或列表时，追加7dp的间隔
            if (index == detail.list.size() - 1) {
                // When the last element is text or a list, a 7 gap is appended so that content
                // does not touch what follows it.
                if (detail.list.get(index) is TopicText || detail.list.get(index) is TopicList) {
                    items.add(
                        Division(
                            color = this@LongPicturePreviewActivity.color(
                                R.color.colorWindowBg
                            ),
                            height = this@LongPicturePreviewActivity.getDimenPixelSize(
                                R.dimen.dimen_7
                            ),
                            visibility = false
                        )
                    )

                }
            }
        }
        return items
    }

    private fun appendShotFooter(topic: Topic, preItem: Any?) {
        // The QR image file is named after the topic id in the external save directory, so
        // previewing the same topic again reuses that file name.
        val savedFile = applicationContext.getExternalSaveDir().absolutePath + "/" + topic.id + ".jpg" // 保存到本地的名称
        // The QR code encodes uvwTopicLink formatted with identifier and topic id, and uses the
        // same dimension for width and height.
        val qrFile = ImageUrlUtils.createQrCode(
            String.format(
                AppUrlConfig.uvwTopicLink,
                identifier,
                topic.id
            ),
            getDimenPixelSize(applicationContext, R.dimen.dimen_46),
            getDimenPixelSize(applicationContext, R.dimen.dimen_46),
            savedFile
        )
        // When no QR file is produced, the footer and its separator are skipped, and only the
        // bottom spacer is added.
        if (qrFile != null) {
            // After text or list content, a transparent dimen_7 gap is added, then a grey line
            // whose height is a raw 2 pixels rather than a dimension resource.
            if (preItem is TopicText || preItem is TopicList) {
                adapter.loadData(
                    Division(
                        color = color(this, android.R.color.transparent),
                        height = getDimenPixelSize(this, R.dimen.dimen_7),
                        visibility = false
                    )
                )

                adapter.loadData(
                    Division(
                        color = this.color(
                            R.color.colorWindowGreyBg
                        ),
                        height = 2,
                        visibility = false
                    )
                )

            }

            // 添加footer
            adapter.loadData(ShotFooterData(qrFile, topic.space))
        }


        // 底部间隔
        adapter.loadData(
            Division(
                color = color(this, android.R.color.transparent),
                height = getDimenPixelSize(this, R.dimen.dimen_5),
                visibility = false
            )
        )
    }

    /**
     * 关闭时使用返回动画
     */
    override fun finish() {
        super.finish()
        // Runs after super.finish() and mirrors the enter animation set in launch().
        this.overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // fragment对于onActivityResult分发
        val fs = supportFragmentManager.fragments
        // Fragments that are not currently added are skipped, so only attached fragments receive
        // the result.
        fs.forEach {
            if (it.isAdded) {
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The dialog is dismissed and the bitmap recycled before super.onDestroy(), so the dialog
     * window does not outlive the activity.
     */
    override fun onDestroy() {
        // 关闭分享弹窗
        if(shareDialog!=null && shareDialog?.isShowing==true){
            shareDialog?.dismiss()
        }
        // 回收位图
        if(previewBitmap!=null && previewBitmap?.isRecycled==false){
            previewBitmap?.recycle()
        }
        super.onDestroy()
    }
}
