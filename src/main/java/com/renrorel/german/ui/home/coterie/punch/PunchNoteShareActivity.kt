/*
 * Renders a topic as a shareable card in a RecyclerView and lets the user share or save it as one
 * long image. start() packs the topic, space activity and background image path into the intent.
 * Once both storage permissions are granted, onCreate styles the screen, wires the buttons and
 * registers the adapter's holder types. refreshPunchDetail fills the adapter with a header, the
 * parsed body (while the checkbox is on) and a QR footer, then picks one of two button layouts
 * from the measured gap. The layout pass sets cropTop and cropBottom, which every later screenshot
 * uses. finish() pushes any level-up and score notices to whichever activity is left on top.
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.getTopActivity
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.CoterieAction
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.FileCallback
import com.renrorel.german.extension.shapeBg as applyRoundedColorBackground
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.saveSdcard as saveToSdcard
import com.renrorel.german.extension.mediaScan as scanMedia
import com.renrorel.german.extension.showExpDialog
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Division
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.model.PunchShareFooterModel
import com.renrorel.german.model.PunchShareHeaderModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.TextType
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicDetail
import com.renrorel.german.model.TopicList
import com.renrorel.german.model.TopicText
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.BlurTransformation
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.saveDir
import com.renrorel.german.utils.showSuccessToast
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.ScreenShotRecycleView
import com.renrorel.german.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.card.AudioTimeHolder
import com.renrorel.german.widget.card.FileNameHolder
import com.renrorel.german.widget.card.ImageCell
import com.renrorel.german.widget.card.LinkCardHolder
import com.renrorel.german.widget.card.ListCell
import com.renrorel.german.widget.card.TextCell
import com.renrorel.german.widget.card.VideoCell
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.punch.PunchShareFooterViewHolder
import com.renrorel.german.widget.punch.PunchShareHeaderViewHolder
import com.werb.azure.Azure
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.activity_punch_note_share.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the dialog's item listener so that ShareTopicDialog can call onShareSelected when a
 * share target is tapped.
 */
class PunchNoteShareActivity : AppBaseActivity(), ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {

    companion object {

        /**
         * Each argument is put in the intent only when it is non-null, so onCreate's safe casts
         * and getStringExtra return null for missing ones. A null activity starts nothing. The
         * bottom-to-top slide pairs with the top-to-bottom slide in finish().
         */
        fun start(activity: Activity?, topic: Topic?, spaceActivity: SpaceActivity?, imagePath: String?) {
            val intent = Intent(activity, PunchNoteShareActivity::class.java)
            topic?.let { intent.putExtra(KeyConstants.ExtraKeys.topic(), it) }
            spaceActivity?.let {
                intent.putExtra(KeyConstants.ExtraKeys.spaceActivity(),
                        it)
            }
            imagePath?.let { intent.putExtra(KeyConstants.ExtraKeys.imagePath(), it) }

            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }

    /**
     * Read from the intent before the permission request, so the upgrade prompt in onCreate can
     * use it even when permission is denied. Its internal visibility lets helpers in the same
     * module, such as SaveClickListener, read it.
     */
    internal var topic: Topic? = null
    internal var spaceActivity: SpaceActivity? = null
    /**
     * Path of the image that is blurred into the background. onDestroy deletes that file.
     */
    private var imagePath: String? = null
    /**
     * Created only after permission is granted, so until then shareClickListener's safe call does
     * nothing.
     */
    private var shareDialog: ShareTopicDialog? = null

    /**
     * Pixel margins passed to every captureScreenshot call. The global layout listener in
     * refreshPunchDetail sets cropTop to the height of the transparent spacer it inserts at
     * position 0. cropBottom is only ever assigned 0 here.
     */
    private var cropTop: Int = 0
    private var cropBottom: Int = 0


    /**
     * One adapter for the whole screen. refreshPunchDetail empties it and refills it on every
     * checkbox change.
     */
    private val adapter = MoreAdapter()
    /**
     * Shared by both share buttons. Only one of the two button rows is visible at a time.
     */
    private val shareClickListener = View.OnClickListener {
        shareDialog?.show()
    }

    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Created lazily, on the first fetchPunchInfo call that has all three ids.
     */
    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }
    /**
     * Shows loading, then renders the whole list into a bitmap with the current crop margins. If
     * the content is over the widget's height limit, it hides loading and shows the limit message
     * instead.
     */
    private val longScreenshotListener = View.OnClickListener {
        loading(true, false)
        mPunchRecycle.captureScreenshot(object : ScreenShotRecycleView.ScreenShotListener {
            override fun onTooTall() {
                loading(false, true)
                this@PunchNoteShareActivity.showToast(
                        this@PunchNoteShareActivity.string(R.string.long_picture_limit))
            }

            override fun onCaptured(bitmap: Bitmap) {
                if (bitmap == null) return
                // The random UUID file name keeps repeated saves from overwriting each other in
                // the cache directory.
                val path = "${FileStore.CacheDirs.cacheDir()}/${UUID.randomUUID()}.jpg"
                bitmap.saveToSdcard(path, object : FileCallback {
                    override fun onFileReady(file: File) {
                        loading(false, true)
                        // The media scan is what makes the saved JPEG show up in the gallery.
                        // Loading is hidden only after the file has been written.
                        file.scanMedia()
                        this@PunchNoteShareActivity.showSuccessToast(MyApp.instance.string(R.string.photo_save_succeed))
                    }
                })
            }
        }, ivTempOneScreenPicture, cropTop, cropBottom)
    }
    /**
     * Dismisses the dialog first. Both WeChat targets need WeChat installed and QQ needs QQ. When
     * the app is missing it shows an error toast and returns before any capture. Any other target
     * goes straight to the capture, and the ShareScreenShotListener receives the chosen item.
     */
    override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
        shareDialog?.dismiss()
        if (data.shareTo == ShareTo.WECHAT.name || data.shareTo == ShareTo.WECHAT_MOMENT.name) {

            if (!AppInstallChecker.isWeChatInstalled()) {
                MyApp.instance.showToast(MyApp.instance.string(R.string.wx_share_error))
                return
            }

        }

        if (data.shareTo == ShareTo.QQ.name) {

            if (!AppInstallChecker.isQqInstalled()) {
                MyApp.instance.showToast(MyApp.instance.string(R.string.qq_share_error))
                return
            }
        }

        loading(true, false)
        // Uses the same crop margins as saving, so shared and saved images match.
        mPunchRecycle.captureScreenshot(ShareScreenShotListener(this, data), ivTempOneScreenPicture, cropTop, cropBottom)

    }


    /**
     * 保存图片监听
     */
    private val saveClickListener = SaveClickListener(this)

    /** Captures the note's picture and saves it to the album (the save buttons). */
    internal fun saveScreenshot(v: View) = longScreenshotListener.onClick(v)

    /**
     * Everything beyond reading the topic waits for both storage permissions. If they are denied,
     * the subscriber returns and the screen stays without content or click listeners. Inside the
     * grant, onPageStarted styles the views and clearFloatAudio wires the listeners.
     * onPageFinished then sets up the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_note_share)
        topic = intent.getSerializableExtra(KeyConstants.ExtraKeys.topic()) as? Topic
        Azure(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { isGranted ->
            if (!isGranted) {
                return@subscribe
            }
            spaceActivity = intent.getSerializableExtra(KeyConstants.ExtraKeys.spaceActivity()) as? SpaceActivity
            imagePath = intent.getStringExtra(KeyConstants.ExtraKeys.imagePath())
            onPageStarted()
            clearFloatAudio()
            onPageFinished()
        }.request()

        // 弹出升级提示
        lifecycleScope.launch {
            // Runs the upgrade prompt on whichever activity is on top, but only when the topic's
            // space has an identifier. It is launched in lifecycleScope, so it is dropped if this
            // activity is destroyed first.
            val spaceId = topic?.space?.identifier
            if (spaceId != null) {
                (MyApp.instance.getTopActivity().get() as? AppCompatActivity)?.showExpDialog(spaceId, topic?.toast)
            }
        }
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Pushes the close button below the status bar, since the status bar is not colored (see
     * isStatusBarColored). When the coterie is cached with a theme color, the four share and save
     * buttons get that color with 6dp corners. Otherwise they keep their layout background.
     */
    private fun onPageStarted() {
        applyStatusBarMarginTop(ivClosePunchShare)
        val coterie = SingleCoterieCache.getCoterie(topic?.space?.identifier ?: "")
        if (coterie != null) {
            coterie?.space?.theme_color?.let {
                llSharePunch01.applyRoundedColorBackground(dp2px(6f), it.color())
                llSavePunch01.applyRoundedColorBackground(dp2px(6f), it.color())
                llSharePunch02.applyRoundedColorBackground(dp2px(6f), it.color())
                llSavePunch02.applyRoundedColorBackground(dp2px(6f), it.color())
            }
        }

        llShowPunchSetting.applyRoundedColorBackground(dp2px(16f), color(R.color.black_text_40))
        // Background: the image is center-cropped and then blurred, with a transparent placeholder
        // so nothing flashes while it loads.
        imagePath?.apply {
            GlideLoader.with(ivPunchShareBg).load(this).apply(RequestOptions().
            transform(CenterCrop(),
                    BlurTransformation()).placeholder(ColorDrawable(color(android.R.color.transparent)))).into(ivPunchShareBg)
        }
        cbShowPunchCheck.background = getMipmapDrawable(R.drawable.selector_punch_note_check)
    }

    /**
     * Sets up the list that is both shown and captured. Nested scrolling is off so the list
     * scrolls by itself. The null item animator makes each rebuild on a checkbox toggle appear at
     * once, without change animations.
     */
    private fun onPageFinished() {

        mPunchRecycle.adapter = adapter
        val manger = ScrollSpeedLinearLayoutManger(this)
        manger.updateScrollSpeed()
        mPunchRecycle.layoutManager = manger
        mPunchRecycle.isNestedScrollingEnabled = false
        mPunchRecycle.itemAnimator = null
        // Registers the globally registered holder types before this screen's own.
        adapter.userSoleRegister()
        // The same coterie identifier is injected as "identifier" into the header, text, list and
        // link holders.
        val coterieId = topic?.space?.identifier ?: ""
        // header
        adapter.register(RegisterItem(R.layout.item_punch_note_share_header,
                PunchShareHeaderViewHolder::class.java,
                injectValue = mapOf("identifier" to coterieId)))
        // 文字
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_text,
                        TextCell::class.java,
                        injectValue = mapOf("identifier" to (topic?.space?.identifier ?: ""))
                )
        )
        // 图片
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_image,
                        ImageCell::class.java
                )
        )
        // 列表
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_list,
                        ListCell::class.java,
                        injectValue = mapOf("identifier" to (topic?.space?.identifier ?: ""))
                )
        )
        // 文件
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_file,
                        FileNameHolder::class.java
                )
        )
        // 视频
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_video,
                        VideoCell::class.java
                )
        )
        // 音频
        adapter.register(
                RegisterItem(
                        R.layout.layout_long_screen_shot_cell_audio,
                        AudioTimeHolder::class.java
                )
        )

        // 链接
        adapter.register(LinkCardHolder::class.java,
                injectValue = mapOf("identifier" to (topic?.space?.identifier ?: "")))

        // The footer holder is registered last, and attachTo then binds the adapter to the list.
        adapter.register(RegisterItem(R.layout.item_punch_note_share_fotter, PunchShareFooterViewHolder::class.java))
        adapter.attachTo(mPunchRecycle)

    }

    /**
     * Builds the share dialog from the image-capable share targets and wires both button rows. The
     * row that is not visible at the moment still carries the same listeners.
     */
    private fun clearFloatAudio() {
        shareDialog = ShareTopicDialog(this, ShareDispatcher().getImageShareTargets())
        shareDialog?.setListener(this)
        llSharePunch01.setOnClickListener(shareClickListener)
        llSharePunch02.setOnClickListener(shareClickListener)
        llSavePunch01.setOnClickListener(saveClickListener)
        llSavePunch02.setOnClickListener(saveClickListener)
        // Tapping the pill flips the checkbox. The checkbox listener then rebuilds the list.
        llShowPunchSetting.setOnClickListener {
            cbShowPunchCheck.isChecked = !cbShowPunchCheck.isChecked
        }
        cbShowPunchCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            refreshPunchDetail(isChecked)
        }
        // Shows the body by default. This fires the change listener, and so
        // refreshPunchDetail(true), only if the box was unchecked before.
        cbShowPunchCheck.isChecked = true
        ivClosePunchShare.setOnClickListener {
            finish()
        }


    }

    /**
     * Clears the list and rebuilds it as header, body (only when isChecked) and footer. The
     * show-body toggle is hidden when the parsed body has no entries or only one text entry with
     * null or empty content, because toggling would change nothing. Each call also adds a one-shot
     * layout listener that chooses where the buttons go.
     */
    private fun refreshPunchDetail(isChecked: Boolean) {
        adapter.removeAllData()
        topic?.apply {
            addHeaderModel()
            if (isChecked) {
                val topicDetail = TopicHtmlParser.parseTopicDetail(TopicHtmlParser.HtmlContentData(body, attachmentsDetailList, imagesList))
                if (topicDetail.list.size() == 0) {
                    llShowPunchSetting.visibility = View.GONE
                } else if (topicDetail.list.size() == 1 && topicDetail.list[0] is TopicText && ((topicDetail.list[0] as TopicText).content.isNullOrEmpty())) {
                    llShowPunchSetting.visibility = View.GONE
                } else {
                    llShowPunchSetting.visibility = View.VISIBLE
                    val items = buildPunchItems(topicDetail)
                    items?.forEach {
                        adapter.loadData(it)
                    }
                }
            }
            addFooterModel(this)

            // 判断截图后文字按钮是否重叠
            recycleContain.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Waits until both the list and the close button have been measured. It then
                // removes itself, so the placement logic runs once per refresh.
                override fun onGlobalLayout() {
                    if (mPunchRecycle.measuredHeight > 0 && ivClosePunchShare.measuredHeight > 0) {
                        recycleContain.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val recyclerViewTop = recycleContain.top
                        // Gap between the top of the card container and the bottom of the close
                        // button. For example, a close button bottom of 150px and a container top
                        // of 140px give −10, which is under 15dp (45px at density 3). The card
                        // would then collide with the button, so the tall layout is used.
                        val bottomToSave = recyclerViewTop - ivClosePunchShare.bottom // 计算距离
                        val space = this@PunchNoteShareActivity.dp2px(15f)
                        if (bottomToSave < space) {

                            // Tall layout: the lower button row replaces the upper one, and the
                            // container is anchored above it instead of centered.
                            llPunchBtnLayout01.visibility = View.GONE
                            llPunchBtnLayout02.visibility = View.VISIBLE
                            val layoutParams = recycleContain.layoutParams as? RelativeLayout.LayoutParams
                            if (layoutParams != null) {
                                layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ABOVE, R.id.llPunchBtnLayout02)
                            }
                            // Worked example: 150px + 45px gives cropTop = 195. A transparent
                            // spacer of that height is inserted at position 0, so the first
                            // content sits below the close button. captureScreenshot receives the
                            // same cropTop.
                            cropTop = ivClosePunchShare.bottom + this@PunchNoteShareActivity.dp2px(15f)
                            adapter.loadData(0, Division(color(android.R.color.transparent), cropTop, false))
                            // 更多内容层
                            ivBottomGradient.visibility = View.VISIBLE
                            // 滚动监听
                            mPunchRecycle.setScrollChangeListener(object : ScreenShotRecycleView.OnScrollChangeListener {
                                // Hides the bottom line and the gradient once the list cannot
                                // scroll further down, and shows them again while more content
                                // lies below.
                                override fun onScrollChanged2(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                                    if (!mPunchRecycle.canScrollVertically(1)) {
                                        bottomLine.visibility = View.GONE
                                        ivBottomGradient.visibility = View.GONE

                                    } else {
                                        bottomLine.visibility = View.VISIBLE
                                        ivBottomGradient.visibility = View.VISIBLE
                                    }

                                }
                            })
                        } else {
                            // The card fits: there is no spacer to crop, the upper button row is
                            // shown and the container is centered again.
                            cropTop = 0
                            cropBottom = 0
                            llPunchBtnLayout01.visibility = View.VISIBLE
                            llPunchBtnLayout02.visibility = View.GONE
                            val layoutParams = recycleContain.layoutParams as? RelativeLayout.LayoutParams
                            if (layoutParams != null) {
                                layoutParams.removeRule(RelativeLayout.ABOVE);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                            }
                        }

                    }


                }
            })
        }
    }

    /**
     * The header is added only when a space activity was passed in. The punch count request
     * follows it.
     */
    private fun addHeaderModel() {
        spaceActivity?.apply {
            val headerModel = PunchShareHeaderModel(this, author = topic?.author)
            adapter.loadData(headerModel)
            fetchPunchInfo()
        }
    }

    /**
     * 获取打卡数**/
    private fun fetchPunchInfo() {
        // Does nothing unless the space, activity and author ids are all non-empty. On response it
        // finds the header's position and calls notifyItemChanged with the total count as payload,
        // so the header can update only that value.
        val spaceIdentifier = topic?.space?.identifier
        val activityId = spaceActivity?.id
        val userId = topic?.author?.id
        if (spaceIdentifier.isNullOrEmpty() || activityId.isNullOrEmpty() || userId.isNullOrEmpty()) return
        punchViewModel.getPunchCalendarInfo(spaceIdentifier, activityId, userId, {
            val index = adapter.list.indexOfFirst {
                it is PunchShareHeaderModel
            }
            adapter.notifyItemChanged(index,it.getDakaTotalCount())
        })
    }

    /**
     * Flattens the parsed body into adapter models and puts Division spacers between them. Each
     * spacer height depends on the kinds of the two neighbours. For example, the part after a
     * first paragraph, followed by a second paragraph and then an image, comes out as a 14 spacer,
     * the paragraph, a 12 spacer, the image and a 12 spacer. The list always starts with a 16
     * spacer.
     */
    private fun buildPunchItems(topicDetail: TopicDetail): MutableList<Any> {

        val models = mutableListOf<Any>()
        models.add(Division(color(R.color.colorWindowBg),
                getDimenPixelSize(R.dimen.dimen_16), false))
        topicDetail.apply {
            (0 until list.size()).forEach { index ->
                val any = list[index]

                // 将对象分组
                if (any == null) {
                    return@forEach
                }
                val previousModel = list[index - 1]
                when (any) {
                    is TopicText -> {
                        when (any.type) {
                            // Paragraph, quote and heading entries get a 14 spacer after a text or
                            // list entry. Other text types get none.
                            TextType.P, TextType.QUOTE, TextType.H1, TextType.H2 -> {
                                when (previousModel) {
                                    is TopicText -> {
                                        models.add(Division(
                                                color(R.color.colorWindowBg),
                                                getDimenPixelSize(R.dimen.dimen_14), false))
                                    }
                                    is TopicList -> {
                                        models.add(Division(
                                                color(R.color.colorWindowBg),
                                                getDimenPixelSize(R.dimen.dimen_14), false))
                                    }
                                }
                            }
                        }

                        // An empty text entry is dropped only in first position. Later empty texts
                        // are kept.
                        if (index == 0) {
                            if (any.content.isNotEmpty()) {
                                models.add(any)
                            }
                        } else {
                            models.add(any)
                        }
                    }
                    is TopicList -> {
                        // A list gets a 14 spacer after text and a 10 spacer after another list.
                        val previousModel = list[index - 1]
                        when (previousModel) {
                            is TopicText -> {
                                models.add(Division(color(R.color.colorWindowBg),
                                        getDimenPixelSize(R.dimen.dimen_14), false))
                            }
                            is TopicList -> {
                                models.add(Division(color(R.color.colorWindowBg),
                                        getDimenPixelSize(R.dimen.dimen_10), false))
                            }
                        }

                        any.apply {
                            // Each sub-item becomes a ListItem carrying its index and the list's
                            // type. A 10 spacer goes between sub-items but not after the last one.
                            list.forEachIndexed { subIndex, subListItemModel ->
                                models.add(
                                        ListItem(subIndex, subListItemModel, type)
                                )
                                if (subIndex < list.size - 1) {
                                    models.add(Division(color(R.color.colorWindowBg),
                                            getDimenPixelSize(R.dimen.dimen_10), false))
                                }
                            }
                        }
                    }
                    is AttachmentImage, is AttachmentFile, is AttachmentVideo, is AttachmentAudio -> {
                        // An attachment gets a 12 spacer before it after a non-empty text or a
                        // list, and always gets one after it.
                        when (previousModel) {
                            is TopicText -> {
                                if (previousModel.content.isNotEmpty()) {
                                    models.add(Division(color(R.color.colorWindowBg),
                                            getDimenPixelSize(R.dimen.dimen_12), false))
                                }
                            }
                            is TopicList -> {
                                models.add(Division(color(R.color.colorWindowBg),
                                        getDimenPixelSize(R.dimen.dimen_12), false))
                            }
                        }
                        models.add(any)
                        models.add(Division(color(R.color.colorWindowBg),
                                getDimenPixelSize(R.dimen.dimen_12), false))
                    }
                    is ParsedLink -> {
                        // Link cards are spaced exactly like attachments.
                        when (previousModel) {
                            is TopicText -> {
                                if (previousModel.content.isNotEmpty()) {
                                    models.add(Division(color(R.color.colorWindowBg),
                                            getDimenPixelSize(R.dimen.dimen_12), false))
                                }
                            }
                            is TopicList -> {
                                models.add(Division(color(R.color.colorWindowBg),
                                        getDimenPixelSize(R.dimen.dimen_12), false))
                            }
                        }
                        models.add(any)
                        models.add(Division(color(R.color.colorWindowBg),
                                getDimenPixelSize(R.dimen.dimen_12), false))
                    }
                    else -> {
                        // Any other kind is added without spacing.
                        models.add(any)

                    }
                }
                // When the body ends with text or a list, a 7 spacer closes it. Attachments and
                // links already end with their own 12 spacer.
                if (index == list.size() - 1) {
                    when (list[index]) {
                        is TopicText, is TopicList -> {
                            models.add(Division(color(R.color.colorWindowBg),
                                    getDimenPixelSize(R.dimen.dimen_7), false))
                        }
                    }
                }
            }
        }
        return models

    }

    /**
     * 添加尾部
     */
    private fun addFooterModel(topic: Topic) {
        // The footer is added only when the topic has a space. Being added after the body, it
        // always ends the list.
        if (topic?.space != null) {
            // QR target path named after the topic id. It is passed to createQrCode together with
            // the link built from the space identifier and topic id, and the code is 46dp square.
            val qrImagePath = "${getExternalSaveDir(applicationContext).absolutePath}/${topic.id}.jpg"
            val url = String.format(AppUrlConfig.uvwTopicLink, topic?.space?.identifier ?: "", topic?.id)
            val bitmap = ImageUrlUtils.createQrCode(url,
                    applicationContext.getDimenPixelSize(R.dimen.dimen_46),
                    applicationContext.getDimenPixelSize(R.dimen.dimen_46),
                    qrImagePath)

            val bottomItem = PunchShareFooterModel(
                    coterie = topic?.space,
                    qrImage = bitmap)
            adapter.loadData(bottomItem)
        }
    }

    /**
     * Slides out downward, mirroring start(). When the topic's toast reports a higher level than
     * the cached member's, it updates level and experience, dispatches CoterieMeUpdate, and then
     * shows the experience dialog.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)

        // 推送事件
        topic?.apply {
            val cotId = space?.identifier
            val toast = toast
            if (cotId == null || toast == null) return@apply
            val coterie = SingleCoterieCache.getCoterie(cotId)
            val me = coterie?.me
            if (me != null && me.level < toast.level) {
                me.level = toast.level
                me.experiences = toast.total_exp
                me.suffer = toast.next_exp

                SingleCoterieCache.dispatch(CoterieAction.CoterieMeUpdate(cotId, me))

                // Uses GlobalScope because this activity's lifecycleScope is cancelled on destroy.
                // The 500 ms delay lets the dialog land on whichever activity is on top after this
                // one closes.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(500L)
                    (MyApp.instance.getTopActivity().get() as? FragmentActivity)?.showExpDialog(cotId, toast)
                }
            }
        }


        // 积分提示
        topic?.receive_score_notice?.also { notice ->
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                // The score notice is also delayed 500 ms and outlives this activity in the same
                // way.
                this@PunchNoteShareActivity.showToast(notice)
            }
        }

    }

    /**
     * Forwards every result to all added fragments, because the base call alone does not reach
     * them here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragments = supportFragmentManager.fragments
        for (fra in fragments) {
            if (fra.isAdded) {
                fra.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        // Deletes the background image file passed to start(), if it exists, when the screen is
        // destroyed.
        File(imagePath ?: "").takeIf { it.exists() }?.delete()
        super.onDestroy()
    }

    /**
     * The status bar stays uncolored so the blurred background shows beneath it.
     */
    override fun isStatusBarColored(): Boolean = false
}
