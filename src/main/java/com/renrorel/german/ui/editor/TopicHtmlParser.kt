/*
 * Turns a topic's HTML body into several forms using jsoup: plain text, a position-keyed
 * TopicDetail for display, a single flattened HTML string, and live blocks inside a
 * KoalaRichEditorView. Each path walks only the direct children of the parsed body and switches on
 * the tag name; unhandled tags are skipped. The two render paths do not build the editor at once.
 * They post one callback per block with delays growing 5 ms at a time, so the blocks are added in
 * document order on the UI thread. The delay, counter and cancel flag live in this singleton and
 * are shared by both renderers. cancel() only stops scheduling that has not happened yet.
 */
package com.renrorel.german.ui.editor

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.extension.htmlToPlainText
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Label
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.ListType
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.model.Subject
import com.renrorel.german.model.TextType
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicDetail
import com.renrorel.german.model.TopicList
import com.renrorel.german.model.TopicText
import com.renrorel.german.model.Vote
import com.renrorel.german.ui.editor.main.EditorItem
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.utils.json.GsonHelper
import com.renrorel.german.widget.card.TopicVote
import java.util.TreeMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TopicHtmlParser {
    /**
     * Tag and attribute names are compared with jsoup's tag names, which the HTML parser
     * lowercases, so custom tags such as attachment, linkcard, vote and goods match only in this
     * lowercase form.
     */
    private const val attachmentTag = "attachment"
    private const val paragraphTag = "p"
    private const val heading1Tag = "h1"
    private const val heading2Tag = "h2"
    private const val orderedListTag = "ol"
    private const val unorderedListTag = "ul"
    private const val listItemTag = "li"
    private const val quoteTag = "blockquote"
    private const val typeAttr = "type"
    private const val idAttr = "id"
    private const val classAttr = "class"
    private const val centerTextClass = "center-text"
    private const val leftTextClass = "left-text"
    private const val imageType = "image"
    private const val fileType = "file"
    private const val videoType = "video"
    private const val audioType = "audio"
    private const val mentionTag = "mention" // @用户标签
    private const val hrefAttr = "href"
    private const val dataIndexAttr = "data-index"
    private const val dataTypeAttr = "data-type"
    private const val dataImageAttr = "data-image"
    private const val dataDescAttr = "data-desc"
    private const val dataAttr = "data"
    private const val anchorTag = "a"
    private const val linkCardTag = "linkcard"
    private const val voteTag: String = "vote"
    private const val goodsTag: String = "goods"

    fun getMentionTag(): String = mentionTag

    fun getAnchorTag(): String = anchorTag

    /**
     * Concatenates the htmlToPlainText output of every top-level p, h1, h2 and blockquote, plus
     * each direct li of ol and ul, with no separator between blocks. Attachments, link cards,
     * votes, goods and any other tags add nothing.
     */
    fun extractPlainText(description: String): String {
        val plainTextBuilder = StringBuilder()

        // The <br> tags, newlines and &nbsp; entities are removed, not replaced by spaces, so text
        // on either side of them is joined.
        val doc = org.jsoup.Jsoup.parse(
            description.replace("<br>", "")
                .replace("\n", "")
                .replace("&nbsp;", "")
        )
        // Without pretty printing, html() returns the inner markup as parsed, with no indentation
        // or newlines added by jsoup.
        doc.outputSettings().prettyPrint(false)
        val allTags = doc.body().children()

        for (tag in allTags) {
            when (tag.tagName()) {
                paragraphTag -> plainTextBuilder.append(tag.html().htmlToPlainText())
                heading1Tag -> plainTextBuilder.append(tag.html().htmlToPlainText())
                heading2Tag -> plainTextBuilder.append(tag.html().htmlToPlainText())
                quoteTag -> plainTextBuilder.append(tag.html().htmlToPlainText())
                orderedListTag -> {
                    val liElements = tag.children()
                    for (li in liElements) {
                        if (li.tagName() == listItemTag) {
                            plainTextBuilder.append(li.html().htmlToPlainText())
                        }
                    }
                }
                unorderedListTag -> {
                    val liElements = tag.children()
                    for (li in liElements) {
                        if (li.tagName() == listItemTag) {
                            plainTextBuilder.append(li.html().htmlToPlainText())
                        }
                    }
                }
            }
        }

        return plainTextBuilder.toString()
    }

    /**
     * Builds a TopicDetail whose list is keyed by each element's position among the body's
     * top-level children. Skipped tags leave gaps: children [p, div, h1] give keys 0 and 2 only.
     */
    fun parseTopicDetail(htmlContentData: HtmlContentData, date: String = "", userCount: String? = null): TopicDetail {
        val doc = org.jsoup.Jsoup.parse(htmlContentData.body)
        doc.outputSettings().prettyPrint(false)
        val allTags = doc.body().children()
        val topicDetail = TopicDetail()

        for (tag in allTags) {
            val index = allTags.indexOf(tag)

            when (tag.tagName()) {
                // Centering uses hasClass, so class="left-text center-text" still counts as
                // centered, unlike the render methods, which need the class attribute to equal
                // center-text exactly.
                paragraphTag -> topicDetail.list.put(index, TopicText(tag.html(), TextType.P, tag.hasClass(
                    centerTextClass)))
                heading1Tag -> topicDetail.list.put(index, TopicText(tag.html(), TextType.H1, tag.hasClass(
                    centerTextClass)))
                heading2Tag -> topicDetail.list.put(index, TopicText(tag.html(), TextType.H2, tag.hasClass(
                    centerTextClass)))
                // Quotes never carry a centering flag.
                quoteTag -> topicDetail.list.put(index, TopicText(tag.html(), TextType.QUOTE))
                // jsoup returns "" for a missing attribute, so absent href, data-image, data-desc
                // or data-type become empty strings in the ParsedLink. The title is the element's
                // text with markup removed.
                linkCardTag -> {
                    topicDetail.list.put(
                        index,
                        ParsedLink(tag.text(), tag.attr(hrefAttr), tag.attr(dataImageAttr), tag.attr(dataDescAttr), tag.attr(dataTypeAttr))
                    )
                }
                // The vote tag's own content is ignored. Every vote tag maps to the same
                // htmlContentData.vote object, which may be null.
                voteTag -> topicDetail.list.put(
                    index,htmlContentData.vote
                )

                // The JSON for the goods card comes from the data attribute, with each literal
                // "&nbsp;" turned into a space before it is handed to GsonHelper.
                goodsTag ->topicDetail.list.put(
                    index,
                    GsonHelper.fromJson(GoodsInfo::class.java, tag.attr(dataAttr).replace("&nbsp;", " "))
                )
                orderedListTag -> {
                    // Only direct li children are kept, each as its inner HTML. Other child
                    // elements of the list are dropped.
                    val liTags = tag.children().filter { it.tagName() == listItemTag }
                    val items = arrayListOf<String>()

                    for (v in liTags) {
                        items.add(v.html())
                    }

                    topicDetail.list.put(index, TopicList(items, ListType.OL))
                }
                unorderedListTag -> {
                    val liTags = tag.children().filter { it.tagName() == listItemTag }
                    val items = arrayListOf<String>()

                    for (v in liTags) {
                        items.add(v.html())
                    }

                    topicDetail.list.put(index, TopicList(items, ListType.UL))
                }
                attachmentTag -> {
                    // The attachment is looked up by its id attribute. An unknown id makes the
                    // TreeMap return null, and that null is still stored at this position.
                    val id = tag.attr(idAttr)
                    val any = htmlContentData.attachmentsDetailList[id]

                    // The flags below are set on the shared object from attachmentsDetailList
                    // itself, so the caller's map sees the same changes.
                    if (any is AttachmentFile) {
                        any.detail = true
                        htmlContentData.subject?.let {
                            any.subject = it
                        }
                    }

                    if (any is AttachmentImage) {
                        any.allImage = htmlContentData.imagesList
                        // Every image attachment gets the whole imagesList, and one is true only
                        // when that list holds exactly one entry.
                        any.one = htmlContentData.imagesList.size == 1
                    }

                    if (any is AttachmentVideo) {
                        any.detail = true
                    }

                    topicDetail.list.put(index, any)
                }
            }
        }

        // A body with no element children, such as plain text "hello", is kept whole as a single
        // non-centered paragraph at key 0.
        if (allTags.isEmpty()) {
            htmlContentData.body?.let {
                topicDetail.list.put(0, TopicText(it, TextType.P, false))
            }
        }

        topicDetail.date = date
        // userCount overwrites the detail's value only when given; date is always set, to "" by
        // default.
        userCount?.let { topicDetail.userCount = it }

        return topicDetail
    }

    // 将上传响应体转换为Topic使用的Att结构
    fun convertAttachments(att: UploadAttachmentObject.Companion.Att?): Att {
        // Spreads each upload list into a map keyed by the item's index as a string. Images with
        // index 0 and 1 become keys "0" and "1", the same string form the render methods look up
        // with an attachment's id attribute. A map is created only when its list has at least one
        // item, so a null or empty list leaves that category null. A repeated index keeps the
        // later item.
        val result = Att()
        // A null response yields an empty Att rather than null.
        if (att == null) return result


        att.images?.forEach { image ->
            if (result.images == null) result.images = mutableMapOf()
            result.images!![image.index.toString()] = image
        }


        att.files?.forEach { file ->
            if (result.files == null) result.files = mutableMapOf()
            result.files!![file.index.toString()] = file
        }


        att.audios?.forEach { audio ->
            if (result.audios == null) result.audios = mutableMapOf()
            result.audios!![audio.index.toString()] = audio
        }


        att.videos?.forEach { video ->
            if (result.videos == null) result.videos = mutableMapOf()
            result.videos!![video.index.toString()] = video
        }

        return result
    }

    /**
     * Always returns a one-element list holding all text blocks' inner HTML joined together. List
     * items lose their li wrappers, link cards become anchors, and attachments, votes and goods
     * vanish. An empty body yields a list containing "".
     */
    fun wrapBodyAsList(body: String) : List<Any> {
        val newBody = arrayListOf<Any>()
        val doc = org.jsoup.Jsoup.parse(body)
        doc.outputSettings().prettyPrint(false)
        val allTags = doc.body().children()

        val newBodySb = StringBuilder()
        for (tag in allTags) {
            val index = allTags.indexOf(tag)

            when (tag.tagName()) {
                paragraphTag -> newBodySb.append(tag.html())
                heading1Tag -> newBodySb.append(tag.html())
                heading2Tag -> newBodySb.append(tag.html())
                quoteTag -> newBodySb.append(tag.html())
                orderedListTag -> {
                    val liTags = tag.children().filter { it.tagName() == listItemTag }

                    for (v in liTags) {
                        val li = v.html()
                        newBodySb.append(li)
                    }
                }
                unorderedListTag -> {
                    val liTags = tag.children().filter { it.tagName() == listItemTag }

                    for (v in liTags) {
                        val li = v.html()
                        newBodySb.append(li)
                    }
                }
                linkCardTag -> {
                    val href = tag.attr(hrefAttr)
                    val index = if (tag.attr(dataIndexAttr).isNotEmpty()) tag.attr(dataIndexAttr).toInt() else - 1
                    val image = tag.attr(dataImageAttr)
                    val desc = tag.attr(dataDescAttr)

                    // A link card is rewritten as a plain anchor with its href inserted as is:
                    // <linkcard href="u">T</linkcard> becomes <a href="u">T</a>.
                    val jsonString = "<a href=\"$href\">${tag.html()}</a>"

                    newBodySb.append(jsonString)
                }
            }
        }

        newBody.add(newBodySb.toString())

        return newBody
    }

    /**
     * Wraps the loose arguments in a Topic: a null body becomes "" and null labels become an empty
     * mutable list, so renderTopic's label step always runs.
     */
    fun renderBody(act: AbsEditorActivity, editor: KoalaRichEditorView, body: String?, attachments: Att?, suggestedLabels: MutableList<Label>?, label: Label? = null, isComment: Boolean = false) {
        val t = Topic()
        t.body = body ?: ""
        t.attachments = attachments
        t.labels = suggestedLabels ?: mutableListOf()
        renderTopic(act, editor, t, label, isComment)
    }
    /**
     * 从Topic模型渲染正文，统一处理附件与样式
     */
    fun renderTopic(act: AbsEditorActivity, editor: KoalaRichEditorView, topic: Topic, initLabel: Label? = null, isComment: Boolean = false) {
        // Clears any cancel left from an earlier render, so the new render can schedule its
        // blocks.
        canceled = false
        val items = arrayListOf<EditorItem>()
        // For comments, the editor's current items are kept before clearing and appended again in
        // the last callback, so they end up after the rendered body.
        if (isComment) {
            items.addAll(editor.allViews.toMutableList())
        }
        editor.removeAllItems()
        editor.initIfEmpty()

        // The editor stays hidden while the delayed blocks are added and is shown again only in
        // the last callback.
        if (editor.visibility != View.INVISIBLE) {
            editor.visibility = View.INVISIBLE
        }

        val raw = topic.body
        // parseBodyFragment places the fragment inside a body element, so top-level blocks are the
        // body's children.
        val doc = org.jsoup.Jsoup.parseBodyFragment(raw)
        doc.outputSettings().prettyPrint(false)
        val body = doc.body()

        if (body != null) {
            val allTags = body.children()
            // Restarting at 0 means the first block runs at 5 ms. For p, ul with two li, and an
            // image attachment, callbacks fire at 5, 10, 15 and 20 ms, then the empty-body step at
            // 25 and the finishing step at 30, in that order.
            delayMillis = 0
            counter = 0
            for (tag in allTags) {
                // The flag is checked only between top-level tags. Callbacks already posted still
                // run after cancel().
                if (canceled) break
                val tagName = tag.tag().name
                if (tagName == orderedListTag) {
                    // Every child becomes its own list item, not only li elements. Its HTML is
                    // read when the callback runs.
                    for (liTag in tag.children()) {
                        editor.postDelayed({ editor.addOrderedListItem(liTag.html(), true) }, nextDelayMillis())
                    }
                } else if (tagName == unorderedListTag) {
                    for (liTag in tag.children()) {
                        editor.postDelayed({ editor.addUnorderedListItem(liTag.html(), true) }, nextDelayMillis())
                    }
                } else if (tagName == quoteTag) {
                    editor.postDelayed({ editor.addQuote(tag.html(), true) }, nextDelayMillis())
                } else if (tagName == attachmentTag) {
                    val id = tag.attr(idAttr)
                    val type = tag.attr(typeAttr)
                    // The attachment type comes from the type attribute and its entry from the id
                    // attribute. An unknown type, a missing entry or an empty URL posts nothing,
                    // and no delay slot is used.
                    if (type == imageType) {
                        val image = topic.attachments?.images?.get(id)
                        if (image?.url != null && image.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendImage(EditorFileUtils.imageToFileData(image), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == fileType) {
                        val file = topic.attachments?.files?.get(id)
                        if (file?.url != null && file.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendFile(EditorFileUtils.fileToFileData(file), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == videoType) {
                        val video = topic.attachments?.videos?.get(id)
                        // A video is accepted when either video_id or url is non-empty, so a video
                        // with only an id still renders.
                        if ((video?.video_id != null && video.video_id!!.isNotEmpty()) || (video?.url != null && video.url!!.isNotEmpty())) {
                            editor.postDelayed({ editor.appendVideo(EditorFileUtils.videoToFileData(video), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == audioType) {
                        val audio = topic.attachments?.audios?.get(id)
                        if (audio?.url != null && audio.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendAudio(EditorFileUtils.audioToFileData(audio), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    }
                } else if (tagName == paragraphTag) {
                    // Centering needs the class attribute to be exactly center-text; any extra
                    // class makes it left-aligned.
                    editor.postDelayed({ editor.addParagraph(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == heading1Tag) {
                    editor.postDelayed({ editor.addHeading1(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == heading2Tag) {
                    editor.postDelayed({ editor.addHeading2(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == linkCardTag) {
                    val href = tag.attr(hrefAttr)
                    // A missing data-index gives -1. A non-numeric value makes toInt throw
                    // NumberFormatException, which stops the whole render here.
                    val index = if (tag.attr(dataIndexAttr).isNotEmpty()) tag.attr(dataIndexAttr).toInt() else -1
                    val image = tag.attr(dataImageAttr)
                    val type = tag.attr(dataTypeAttr)
                    // The link's description is the card's inner HTML here, whereas
                    // parseTopicDetail uses its plain text.
                    val desc = tag.html()

                    editor.postDelayed({
                        if (type == "video") {
                            editor.appendVideoLink(LinkData(index, href, desc, image), needEditMenu = false, hasCursorPos = true)
                        } else {
                            editor.appendLink(LinkData(index, href, desc, image), needEditMenu = false, hasCursorPos = true)
                        }
                    }, nextDelayMillis())
                }
            }

            // A body with no element children is added whole as one paragraph, as parseTopicDetail
            // does.
            if (allTags.isEmpty()) {
                topic.body?.let { b ->
                    editor.postDelayed({ editor.addParagraph(b, false, hasCursorPos = true) }, nextDelayMillis())
                }
            }

            // A cancel during the loop returns here, so the editor is not made visible,
            // loading(false) is not called, and labels and the publish button are not updated.
            if (canceled) return
            // An empty body also gets an empty paragraph after the fallback paragraph, posted one
            // slot later.
            editor.postDelayed({
                if (allTags.isEmpty()) {
                    editor.addParagraph("")
                }
            }, nextDelayMillis())
            // Posted last, so it runs after every block: it shows the editor, puts back any kept
            // comment items, ends loading, and clicks the editor 500 ms later through the main
            // looper.
            editor.postDelayed({
                if (editor.visibility != View.VISIBLE) {
                    editor.visibility = View.VISIBLE
                }
                for (item in items) {
                    editor.appendItem(item)
                }
                act.loading(false)
                Handler(Looper.getMainLooper()).postDelayed({ editor.performClick() }, 500)
            }, nextDelayMillis())

            // 处理标签建议
            topic.labels?.let { labels ->
                initLabel?.let { initialLabel ->
                    if (labels.firstOrNull { label -> label.id == initialLabel.id && label.name == initialLabel.name } == null) {
                        if (labels.size < 5) {
                            labels.add(initialLabel)
                        } else if (labels.size == 5) {
                            labels.removeAt(0)
                            labels.add(initialLabel)
                        }
                    }
                }
                // This and the publish-button update run right away, before any of the posted
                // blocks have been added.
                act.setSelectedLabels(topic.labels)
            }
            act.updatePublishButton()
        }
    }


    /**
     * Builds a Topic as renderBody does, but only the first vote in the list is kept; a null or
     * empty list leaves the topic without a vote.
     */
    fun renderBodyWithVote(
        act: NewEditorActivity,
        editor: KoalaRichEditorView,
        body: String?,
        attachments: Att?,
        suggestedLabels: MutableList<Label>?,
        initLabel: Label? = null,
        isComment: Boolean = false,
        vote: List<Vote>? = null,
        finishedCallBack: (() ->Unit)? = null
    ) {
        val t = Topic()
        t.body = body ?: ""
        t.attachments = attachments
        t.labels = suggestedLabels ?: mutableListOf()
        vote?.let {
            if (it.isNotEmpty()) {
                t.vote = it[0]
            }
        }

        renderTopicWithVote(act, editor, t, initLabel, isComment, finishedCallBack)
    }

    /**
     * 从Topic模型渲染正文+vote
     */
    fun renderTopicWithVote(act: NewEditorActivity, editor: KoalaRichEditorView, topic: Topic, initLabel: Label? = null, isComment: Boolean = false, finishedCallBack: (() ->Unit)? = null) {
        // Follows the same steps as renderTopic, and also renders vote and goods tags. It can end
        // with a caller-supplied callback instead of the click.
        canceled = false
        val items = arrayListOf<EditorItem>()
        if (isComment) {
            items.addAll(editor.allViews.toMutableList())
        }
        editor.removeAllItems()
        editor.initIfEmpty()

        if (editor.visibility != View.INVISIBLE) {
            editor.visibility = View.INVISIBLE
        }

        val raw = topic.body
        val doc = org.jsoup.Jsoup.parseBodyFragment(raw)
        doc.outputSettings().prettyPrint(false)
        val body = doc.body()

        if (body != null) {
            val allTags = body.children()
            delayMillis = 0
            counter = 0
            for (tag in allTags) {
                if (canceled) break
                val tagName = tag.tag().name
                if (tagName == orderedListTag) {
                    for (liTag in tag.children()) {
                        editor.postDelayed({ editor.addOrderedListItem(liTag.html(), true) }, nextDelayMillis())
                    }
                } else if (tagName == unorderedListTag) {
                    for (liTag in tag.children()) {
                        editor.postDelayed({ editor.addUnorderedListItem(liTag.html(), true) }, nextDelayMillis())
                    }
                } else if (tagName == quoteTag) {
                    editor.postDelayed({ editor.addQuote(tag.html(), true) }, nextDelayMillis())
                } else if (tagName == attachmentTag) {
                    val id = tag.attr(idAttr)
                    val type = tag.attr(typeAttr)
                    if (type == imageType) {
                        val image = topic.attachments?.images?.get(id)
                        if (image?.url != null && image.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendImage(EditorFileUtils.imageToFileData(image), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == fileType) {
                        val file = topic.attachments?.files?.get(id)
                        if (file?.url != null && file.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendFile(EditorFileUtils.fileToFileData(file), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == videoType) {
                        val video = topic.attachments?.videos?.get(id)
                        if ((video?.video_id != null && video.video_id!!.isNotEmpty()) || (video?.url != null && video.url!!.isNotEmpty())) {
                            editor.postDelayed({ editor.appendVideo(EditorFileUtils.videoToFileData(video), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    } else if (type == audioType) {
                        val audio = topic.attachments?.audios?.get(id)
                        if (audio?.url != null && audio.url!!.isNotEmpty()) {
                            editor.postDelayed({ editor.appendAudio(EditorFileUtils.audioToFileData(audio), needEditMenu = false, hasCursorPos = true) }, nextDelayMillis())
                        }
                    }
                } else if (tagName == paragraphTag) {
                    editor.postDelayed({ editor.addParagraph(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == heading1Tag) {
                    editor.postDelayed({ editor.addHeading1(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == heading2Tag) {
                    editor.postDelayed({ editor.addHeading2(tag.html(), (tag.attr(classAttr) == centerTextClass), true) }, nextDelayMillis())
                } else if (tagName == linkCardTag) {
                    val href = tag.attr(hrefAttr)
                    val index = if (tag.attr(dataIndexAttr).isNotEmpty()) tag.attr(dataIndexAttr).toInt() else -1
                    val image = tag.attr(dataImageAttr)
                    val type = tag.attr(dataTypeAttr)
                    val desc = tag.html()

                    editor.postDelayed({
                        if (type == "video") {
                            editor.appendVideoLink(LinkData(index, href, desc, image), needEditMenu = false, hasCursorPos = true)
                        } else {
                            editor.appendLink(LinkData(index, href, desc, image), needEditMenu = false, hasCursorPos = true)
                        }
                    }, nextDelayMillis())
                } else if (tagName == voteTag) {
                    // A vote tag posts a block only when the topic has a vote; otherwise it is
                    // skipped and takes no delay slot.
                    topic.vote?.let {
                        editor.postDelayed({
                            editor.appendVote(it, false, false)
                        }, nextDelayMillis())
                    }
                } else if (tagName == goodsTag) {
                    // The goods JSON is parsed now, during scheduling, and a null result skips the
                    // card.
                    val goodsInfo = GsonHelper.fromJson(GoodsInfo::class.java, tag.attr(dataAttr).replace("&nbsp;", " "))
                    if (goodsInfo != null) {
                        editor.postDelayed({
                            editor.appendGoods(goodsInfo, needEditMenu = false, hasCursorPos = true)
                        }, nextDelayMillis())
                    }
                }
            }

            if (allTags.isEmpty()) {
                topic.body?.let { b ->
                    editor.postDelayed({ editor.addParagraph(b, false, hasCursorPos = true) }, nextDelayMillis())
                }
            }

            if (canceled) return
            editor.postDelayed({
                if (allTags.isEmpty()) {
                    editor.addParagraph("")
                }
            }, nextDelayMillis())
            editor.postDelayed({
                if (editor.visibility != View.VISIBLE) {
                    editor.visibility = View.VISIBLE
                }
                for (item in items) {
                    editor.appendItem(item)
                }
                act.loading(false)
                // Runs in the activity's lifecycleScope, so the 500 ms wait and the callback are
                // cancelled if that lifecycle is destroyed first. The callback replaces the editor
                // click.
                act.lifecycleScope.launch {
                    delay(500)
                    if (finishedCallBack != null) {
                        finishedCallBack()
                    } else {
                        editor.performClick()
                    }
                }
            }, nextDelayMillis())

            // 处理标签建议
            topic.labels?.let { labels ->
                initLabel?.let { initialLabel ->
                    if (labels.firstOrNull { label -> label.id == initialLabel.id && label.name == initialLabel.name } == null) {
                        if (labels.size < 5) {
                            labels.add(initialLabel)
                        } else if (labels.size == 5) {
                            labels.removeAt(0)
                            labels.add(initialLabel)
                        }
                    }
                }
                act.setSelectedLabels(topic.labels)
            }
            act.updatePublishButton()
        }
    }

    /**
     * Shared by both render methods because they live in one object. delayMillis is the last
     * scheduled offset, and canceled is set by cancel() and cleared when a render starts.
     */
    private var delayMillis: Long = 0
    private var counter = 0
    private var canceled = false

    /**
     * Adds 5 before returning, so each call gives a later slot: 5, 10, 15 and so on, until the
     * next render resets it to 0.
     */
    private fun nextDelayMillis(): Long {
        delayMillis += 5
        return delayMillis
    }

    /**
     * Sets the flag checked between tags and just before the finishing callbacks are posted.
     */
    fun cancel() {
        canceled = true
    }

    /**
     * Input for parseTopicDetail: attachmentsDetailList maps an attachment tag's id attribute to
     * its attachment object, and imagesList is given to every image attachment. subject is set on
     * file attachments, and vote is used for every vote tag.
     */
    class HtmlContentData(
        /*HTML文件*/
        val body: String,
        /*附件详情*/
        val attachmentsDetailList: TreeMap<String, Any>,
        /*图片列表*/
        val imagesList: List<String>
    ) {

        var subject: Subject? = null
        var vote: TopicVote? = null
    }
}
