/*
 * Renders parsed rich-text content (topics, subjects, member details and editor previews) as one
 * flat item list in a MoreAdapter. Each show method builds an attachment map and image list,
 * parses the HTML body with TopicHtmlParser.parseTopicDetail, and flattens the result with
 * buildItems into content items separated by Division spacers. It then sets audio and video
 * options and loads the items one at a time. attachAdapter must run before any show method. Touch
 * handling lets a callback take events first, and a flag can stop children from blocking
 * interception.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.extension.color as getColor
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.TextType
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicDetail
import com.renrorel.german.model.TopicList
import com.renrorel.german.model.TopicText
import com.renrorel.german.model.TopicTitle
import com.renrorel.german.model.TopicType
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.TopicVote
import com.renrorel.german.widget.selectable.SelectCoverView
import com.renrorel.utils.lifecycleScope
import com.werb.library.MoreAdapter
import java.util.TreeMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TopicDetailRecyclerView : RecyclerView {
    companion object {
        /**
         * Shared by every instance: holds the size of the list returned by the most recent
         * buildItems call from any view. It does not count items loaded into an adapter outside
         * that list, such as a title or Subject header.
         */
        var currentPosition: Int = 0
            private set

        /**
         * 将TopicDetail转换为数组
         */
        fun buildItems(
            data: TopicDetail, subjectId: Subject? = null, firstDivision: Boolean = true, lastDivision: Boolean = true
        ): List<Any> {
            // The result is ordered as follows: an optional subject header (13-dimen spacer plus
            // H1 title), an optional 10-dimen top spacer, the content with spacers between items,
            // and an optional 6-dimen bottom spacer.
            val list = arrayListOf<Any>()
            subjectId?.let {
                // 主题标题及其上方间隔
                val subjectIdDivision: Division =
                    Division(MyApp.instance.getColor(R.color.colorWindowBg), MyApp.instance.getDimenPixelSize(R.dimen.dimen_13), false)

                list.add(subjectIdDivision)
                list.add(TopicText(it.subjectTitle, TextType.H1, false))
            }

            if (firstDivision) {
                // 第一位添加间隔
                val topDivision: Division =
                    Division(MyApp.instance.getColor(R.color.colorWindowBg), MyApp.instance.getDimenPixelSize(R.dimen.dimen_10), false)
                list.add(topDivision)
            }

            // The loop walks by index so the previous raw element can be read when choosing a
            // spacer. Null entries add nothing, but they still count as the previous element of
            // the next item, which then falls into the 14-dimen branch.
            var index = 0
            while (index < data.list.size) {
                val any = data.list[index]

                if (any != null) {
                    // No spacer goes before the first content element. For example, [H1 "Intro", P
                    // "text", image, P ""] with both end spacers gives [10, H1, 8, P, 12, image,
                    // 12, P, 6]. Before a P/H1/H2/QUOTE text, the spacer depends on the previous
                    // element: a non-blank P/QUOTE gives 14, a non-blank H1/H2 gives 8, and a
                    // blank or other text type gives none.
                    if (index > 0) {
                        val preAny = data.list[index - 1]
                        if (any is TopicText) {
                            when (any.type) {
                                // 正文/引用添加间隙
                                TextType.P, TextType.H1, TextType.H2, TextType.QUOTE -> {
                                    if (preAny is TopicText) {
                                        when (preAny.type) {
                                            TextType.P, TextType.QUOTE -> {
                                                if (!preAny.content.isNullOrBlank()) {
                                                    list.add(
                                                        Division(
                                                            MyApp.instance.getColor(R.color.colorWindowBg),
                                                            getDimenPixelSize(MyApp.instance, R.dimen.dimen_14),
                                                            false
                                                        )
                                                    )
                                                }
                                            }

                                            TextType.H1, TextType.H2 -> {
                                                if (!preAny.content.isNullOrBlank()) {
                                                    list.add(
                                                        Division(
                                                            MyApp.instance.getColor(R.color.colorWindowBg),
                                                            getDimenPixelSize(MyApp.instance, R.dimen.dimen_8),
                                                            false
                                                        )
                                                    )
                                                }
                                            }
                                            else -> {}
                                        }
                                    } else if (preAny is AttachmentImage || preAny is AttachmentFile ||
                                        preAny is AttachmentVideo || preAny is AttachmentAudio
                                    ) {
                                        // 附件添加间隙
                                        list.add(
                                            Division(
                                                MyApp.instance.getColor(R.color.colorWindowBg),
                                                getDimenPixelSize(MyApp.instance, R.dimen.dimen_12),
                                                false
                                            )
                                        )
                                    } else {
                                        // 非正文、附件
                                        list.add(
                                            Division(
                                                MyApp.instance.getColor(R.color.colorWindowBg),
                                                getDimenPixelSize(MyApp.instance, R.dimen.dimen_14),
                                                false
                                            )
                                        )
                                    }
                                }

                                else -> {}
                            }
                        } else if (any is AttachmentImage || any is AttachmentFile ||
                            any is AttachmentVideo || any is AttachmentAudio
                        ) {
                            // 附件添加间隙
                            list.add(
                                Division(
                                    MyApp.instance.getColor(R.color.colorWindowBg),
                                    getDimenPixelSize(MyApp.instance, R.dimen.dimen_12),
                                    false
                                )
                            )
                        } else {
                            // 非正文、附件
                            list.add(
                                Division(
                                    MyApp.instance.getColor(R.color.colorWindowBg),
                                    getDimenPixelSize(MyApp.instance, R.dimen.dimen_14),
                                    false
                                )
                            )
                        }
                    }

                    // A TopicList is never added itself. It expands into one ListItem per entry,
                    // carrying the entry's position and the list type, with an 8-dimen spacer
                    // between neighbours. An empty list leaves only the 14-dimen spacer added
                    // before it.
                    if (any is TopicList) {
                        for (i in 0 until any.list.size) {
                            val sub = any.list[i]

                            // 之间添加间隙
                            if (i > 0) {
                                val division =
                                    Division(
                                        MyApp.instance.getColor(R.color.colorWindowBg),
                                        getDimenPixelSize(MyApp.instance, R.dimen.dimen_8),
                                        false
                                    )
                                list.add(division)
                            }
                            list.add(ListItem(i, sub, any.type))
                        }
                    } else {
                        // Only a leading TopicText whose content is null or empty is dropped.
                        // Whitespace-only text at the start is still kept, and empty text in any
                        // later position is kept too.
                        if (index == 0 && any is TopicText) {
                            if (!any.content.isNullOrEmpty()) {
                                list.add(any)
                            }
                        } else {
                            list.add(any)
                        }
                    }
                }
                index++
            }

            "lastDivision = $lastDivision".logErrorDefaultTag()

            if (lastDivision) {
                // 最后一位添加间隔
                val division =
                    Division(MyApp.instance.getColor(R.color.colorWindowBg), MyApp.instance.getDimenPixelSize(R.dimen.dimen_6), false)
                list.add(division)
            }

            // Set after the bottom spacer, so the count includes every spacer and header added
            // above.
            currentPosition = list.size
            return list
        }
    }

    // 拦截事件处理
    private var interceptTouchListener: ((MotionEvent) -> Boolean)? = null

    // 是否忽略子视图的禁止拦截请求
    private var interceptBlocked: Boolean = false

    /**
     * Resolved once, on first access, from the grandparent ConstraintLayout. Because lazy caches
     * its result, a null found before the view is attached stays null for the life of this view.
     */
    private val selectView: SelectCoverView? by lazy {
        (this.parent?.parent as? ConstraintLayout)?.findViewById<SelectCoverView>(R.id.selectCover)
    }

    /**
     * Set only by attachAdapter. Every show method appends to it with loadData and never clears
     * it, so calling a show method twice shows the content twice.
     */
    private lateinit var adapter: MoreAdapter

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The callback sees each event first. If it returns true, the gesture is intercepted at once.
     * If it returns false, RecyclerView's own drag detection decides.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        interceptTouchListener?.let {
            return if (it(e)) true else super.onInterceptTouchEvent(e)
        }

        return super.onInterceptTouchEvent(e)
    }

    /**
     * @param interceptBlocked 为true时忽略子视图的禁止拦截请求
     */
    fun attachAdapter(adapter: MoreAdapter, interceptBlocked: Boolean = false) {
        // Each call overwrites the flag, so attaching again with the default resets an earlier
        // true to false.
        this.interceptBlocked = interceptBlocked
        // The adapter is bound to this view before being stored, so later loadData and list calls use
        // the same instance. Any show method called before this throws, because adapter is
        // lateinit.
        adapter.attachTo(this)
        this.adapter = adapter
    }

    // 设置拦截事件回调
    fun setOnInterceptTouchListener(l: (MotionEvent) -> Boolean) {
        // This replaces any earlier callback. The parameter is non-null, so the callback cannot be
        // removed through this method.
        interceptTouchListener = l
    }

    /**
     * Attachments are gathered into a TreeMap keyed by their string keys. The map orders keys as
     * text, so "10" comes before "2". Images and videos with a non-positive width or height are
     * left out. Files and audios are always included. An entry whose key is not an integer keeps
     * its existing index but still goes into the map.
     */
    fun showVipDetail(memberDetailResponse: VipDetail, coterie: Coterie) {
        val imageList = mutableListOf<String>()
        val subjectRef = TreeMap<String, Any>()
        val vip = memberDetailResponse.vip

        vip?.attachments?.let { attachments ->
            // 图片组
            imageList.clear()
            imageList.addAll(attachments.allImages)

            attachments.images?.filter { image ->
                image.value.width > 0 && image.value.height > 0
            }?.onEach { image ->
                image.key.toIntOrNull()?.let {
                    image.value.index = it
                    // one marks the content as having exactly one attachment in total. Every image
                    // shares the same imageList instance as allImage.
                    image.value.one = attachments.allSize == 1
                    image.value.allImage = imageList
                }
            }?.also { subjectRef.putAll(it) }

            // putAll overwrites on equal keys, so a file, audio or video with the same key as an
            // earlier group's entry replaces that entry in the map.
            attachments.files?.onEach { file ->
                file.key.toIntOrNull()?.let {
                    file.value.index = it
                    file.value.one = attachments.allSize == 1
                }
            }?.also { subjectRef.putAll(it) }

            // 音频组
            attachments.audios?.onEach { audio ->
                audio.key.toIntOrNull()?.let {
                    audio.value.index = it
                }
            }?.also { subjectRef.putAll(it) }

            // 视频组
            attachments.videos?.filter { video ->
                video.value.width > 0 && video.value.height > 0
            }?.onEach { video ->
                video.key.toIntOrNull()?.let {
                    video.value.index = it
                }
            }?.also { subjectRef.putAll(it) }
        }

        // When vip is null, nothing is loaded at all. Otherwise each parsed item is loaded one by
        // one after audio gets the coterie and its icon and video autoplay is turned off.
        if (memberDetailResponse.vip != null) {
            val detailData = TopicHtmlParser.HtmlContentData(memberDetailResponse.vip!!.body, subjectRef, imageList)
            // 解析主题内容
            val topicDetail: TopicDetail = TopicHtmlParser.parseTopicDetail(detailData)

            val itemList = buildItems(topicDetail)
            itemList.forEach { any ->
                if (any is AttachmentAudio) {
                    any.coterie = coterie
                    any.avatarUrl = coterie.icon?.url
                }
                if (any is AttachmentVideo) {
                    any.autoPlay = false
                }
                adapter.loadData(any)
            }
        }
    }

    /**
     * The Subject itself is loaded first as a header. buildItems then adds the subject-title
     * spacer and H1 before the parsed body, because subjectId is passed.
     */
    fun showSubject(subject: Subject, spaceActivity: SpaceActivity, coterie: Coterie) {
        adapter.loadData(subject)

        subject.subjectAttachments?.apply {
            // The preview flag comes from the cached coterie. It is false when the coterie is not
            // cached or has no flag.
            this.isPreview(SingleCoterieCache.getCoterie(coterie.identifier)?.isPreView ?: false)
        }

        // 解析主题内容
        subject.run {
            val htmlParseData = TopicHtmlParser.HtmlContentData(
                this.subjectText,
                this.attachmentsDetailList,
                this.subjectAttachments?.allImages ?: arrayListOf()
            )

            htmlParseData.subject = subject
            val list = buildItems(TopicHtmlParser.parseTopicDetail(htmlParseData), subjectId = subject)

            list.forEach { any ->
                if (any is AttachmentAudio) {
                    any.coterie = coterie
                    any.spaceActivity = spaceActivity

                    any.avatarUrl = coterie.icon?.url
                    // Only subject audio gets the space activity and the SUBJECT float type. The
                    // other show methods leave these fields unchanged.
                    any.floatAudioType = AttachmentAudio.FloatAudioType.SUBJECT
                }
                if (any is AttachmentVideo) {
                    any.autoPlay = false
                }
                adapter.loadData(any)
            }
        }

        // Binding is deferred by 200 ms in a coroutine. Because adapter.list is read when the
        // coroutine runs, it includes anything loaded after this method returns. showTopic, by
        // contrast, binds at once.
        lifecycleScope.launch {
            delay(200)
            selectView?.bind(this@TopicDetailRecyclerView, adapter.list, coterie.identifier)
        }
    }

    // 话题内容展示
    fun showTopic(
        topic: Topic,
        coterie: Coterie,
        isTopicLine: Boolean = true,
        lineBottom: Boolean = true,
        preView: Boolean? = null
    ) {
        // 设置附件预览状态
        topic.attachments?.apply {
            // 优先使用传入的预览状态
            if (preView != null) {
                // An explicit preView argument takes priority. The cached coterie flag, defaulting
                // to false, is used only when the argument is null.
                this.isPreview(preView)
            } else {
                this.isPreview(SingleCoterieCache.getCoterie(coterie.identifier)?.isPreView ?: false)
            }
        }

        // The title item is loaded before the parsed body and is not counted in currentPosition.
        if (!topic.title.isNullOrEmpty()) {
            adapter.loadData(
                TopicTitle(
                    topic.title
                )
            )
        }

        // 附带话题投票信息
        val htmlParseData = TopicHtmlParser.HtmlContentData(
            topic.body, topic.attachmentsDetailList, topic.imagesList
        )

        // The vote is attached to the parse data, so the parser can place it among the content
        // items.
        htmlParseData.vote = TopicVote(topic, coterie.identifier)
        // isTopicLine and lineBottom switch the top 10-dimen and bottom 6-dimen spacers on or off.
        val list = buildItems(
            TopicHtmlParser.parseTopicDetail(htmlParseData),
            firstDivision = isTopicLine,
            lastDivision = lineBottom
        )

        list.forEach { any ->
            if (any is AttachmentAudio) {
                any.topicId = topic.id
                any.coterie = coterie
                // The author's avatar is preferred, and the coterie icon is the fallback.
                any.avatarUrl = topic.author?.avatar?.url ?: coterie.icon?.url

                // A null or blank topic type gives DESC, the check-in note type gives NOTE, and
                // every other type gives DETAIL.
                any.floatAudioType = (
                    when {
                        topic.type.isNullOrBlank() -> AttachmentAudio.FloatAudioType.DESC
                        topic.type == TopicType.CHECK_IN_NOTE.type -> AttachmentAudio.FloatAudioType.NOTE
                        else -> AttachmentAudio.FloatAudioType.DETAIL
                    }
                )
            }
            if (any is AttachmentVideo) {
                any.autoPlay = false
            }
            adapter.loadData(any)
        }

        selectView?.bind(this, adapter.list, coterie.identifier)
    }

    /**
     * This follows the same path as showVipDetail, but the body and attachments are passed in
     * directly. With null attachments the body is still parsed, using an empty map and an empty
     * image list.
     */
    fun showEditorContent(coterie: Coterie, body: String, attachments: Att?) {
        val imageList = mutableListOf<String>()
        val subjectRef = TreeMap<String, Any>()

        attachments?.let {
            // 图片组
            imageList.clear()
            imageList.addAll(it.allImages)

            it.images?.filter { image ->
                image.value.width > 0 && image.value.height > 0
            }?.onEach { image ->
                image.key.toIntOrNull()?.let { key ->
                    image.value.index = key
                    // attachments is the same object as it here, so this reads the same total
                    // count used for the images.
                    image.value.one = attachments.allSize == 1
                    image.value.allImage = imageList
                }
            }?.also { ref -> subjectRef.putAll(ref) }

            it.files?.onEach { file ->
                file.key.toIntOrNull()?.let { key ->
                    file.value.index = key
                    file.value.one = attachments.allSize == 1
                }
            }?.also { ref -> subjectRef.putAll(ref) }

            // 音频组
            it.audios?.onEach { audio ->
                audio.key.toIntOrNull()?.let { key ->
                    audio.value.index = key
                }
            }?.also { ref -> subjectRef.putAll(ref) }

            // 视频组
            it.videos?.filter { video ->
                video.value.width > 0 && video.value.height > 0
            }?.onEach { video ->
                video.key.toIntOrNull()?.let { key ->
                    video.value.index = key
                }
            }?.also { ref -> subjectRef.putAll(ref) }
        }

        // No null check is needed here, unlike showVipDetail, because body is non-null. The
        // content is always parsed and loaded.
        val detailData = TopicHtmlParser.HtmlContentData(body, subjectRef, imageList)
        // 解析主题内容
        val topicDetail: TopicDetail = TopicHtmlParser.parseTopicDetail(detailData)

        val itemList = buildItems(topicDetail)
        itemList.forEach { any ->
            if (any is AttachmentAudio) {
                any.coterie = coterie
                any.avatarUrl = coterie.icon?.url
            }
            if (any is AttachmentVideo) {
                any.autoPlay = false
            }
            adapter.loadData(any)
        }
    }

    // 开启拦截时忽略子视图的禁止拦截请求
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // When the flag is set, every child request is passed on as false. A child asking to keep
        // the gesture then cannot stop this view, or its parents, from intercepting.
        super.requestDisallowInterceptTouchEvent(if (interceptBlocked) false else disallowIntercept)
    }
}
