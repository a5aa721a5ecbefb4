/*
 * Holds one topic's own fields on top of those inherited from BaseTopic, such as id, excerpt,
 * attachments and counts, and turns its attachments into lists for display. The attachmentsList
 * getter merges images, files and videos into one list sorted by numeric key and caps it at nine
 * entries. The attachmentsDetailList getter merges all attachment kinds, audios included, with no
 * cap. Both getters clear and refill imagesList, so reading either one replaces that list's
 * contents. Other helpers build the rich text for the excerpt and the liked-by line, copy fields
 * into a Notice, and set autoplay on videos.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.mall.model.GoodsList
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.ContentSerializable
import java.io.Serializable
import java.util.TreeMap

@Keep
class Topic : BaseTopic(), Serializable, Cloneable {
    var partition_id: String? = null//小组id
    var title: String = ""//标题
    var body: String = ""//内容
    var preview: Boolean = false
    var updated_ts: Double = 0.0//修改时间
    var notice: Boolean = false
    var sum_tip_count: Int = 0
    var sum_tip_outcome: Int = 0
    var partition_notice: Boolean = false
    var favorite: Boolean = false
    var liked: Boolean = false
    var favorited: Boolean = false
    var showMarkPopHint = false//是否显示精华邮件提示
    var isWholeLabel = false

    var goods: GoodsList? = null//好物
    var vote: Vote? = null//投票
    var labels: MutableList<Label> = ArrayList()//话题标签
    var showAreaManagerIcon: Boolean = false//是否展示操作标签

    var space: Coterie? = null//话题对应的区

    var partition: Partition? = null//话题对应的小组

    var author: UserInfo? = null//发布话题的人
    var latest_liked_members: MutableList<UserInfo> = ArrayList()//赞了的人
    /** The name a synced update clears isAnimator under (set by a local like/unlike so the like button animates). */
    var animator: Boolean
        /**
         * The JvmName annotations rename these accessors so they do not clash on the JVM with the
         * setAnimator accessor generated for isAnimator.
         */
        @JvmName("getAnimatorFlag") get() = isAnimator
        @JvmName("setAnimatorFlag") set(value) { isAnimator = value }
    var latest_comments: List<CommentReply> = ArrayList()//最新评论
    var tips: ArrayList<Tip>? = null
    var parsed_link: ParsedLink? = null//话题链接
    var video_parsed_link: ParsedLink? = null

    var isAnimator: Boolean = false
    var isTopicPreview: Boolean = false

    var needUpdateApp = false
    val imagesList = mutableListOf<String>()

    //视频播放地址
    val videosList = mutableListOf<String>()

    var showComment = true

    var previewType: String = "null"

    /**
     * Compares keys as integers, so "10" sorts after "9" instead of between "1" and "2". A key
     * that is not a number throws NumberFormatException.
     */
    class NumericIdComparator : java.util.Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            return o1.toInt().compareTo(o2.toInt())
        }
    }

    /**
     * 最多九个附件，超出时最后一个位置显示“更多”
     */
    var attachmentsList: MutableList<Any> = ArrayList()
        get() {
            val list = ArrayList<Any>()
            attachments?.let {
                // Uses plain string order at first and is re-sorted numerically below.
                val allAttr = TreeMap<String, Any>()

                // The images stamped below all hold a reference to this same list, so refilling it
                // here also updates them.
                imagesList.clear()
                imagesList.addAll(it.allImages)

                // onEach returns the same map, so the let merges it. If two kinds share a key, the
                // later putAll wins, in the order images, files, videos.
                it.images?.onEach { (key, value) ->
                    value.index = key.toInt()
                    value.one = (it.allSize == 1)
                    value.allImage = imagesList
                }?.let { allAttr.putAll(it) }

                it.files?.onEach { (key, value) ->
                    value.index = key.toInt()
                    value.topicId = id
                    value.one = (it.allSize == 1)
                }?.let { allAttr.putAll(it) }

                it.videos?.onEach { (key, value) ->
                    value.index = key.toInt()
                    value.one = (it.allSize == 1)
                }?.let { allAttr.putAll(it) }

                // For example, keys "1", "2" and "10" come out as 1, 2, 10, while string order
                // would give 1, 10, 2.
                val attrs = allAttr.toSortedMap(NumericIdComparator())
                for (value in attrs.values) {
                    if (list.size < 9) {
                        list.add(value)
                    }
                    // For 12 attachments, adding the ninth makes the size 9 while attrs holds 12.
                    // The ninth item is then swapped for an AttachmentMore that carries the
                    // per-kind counts and the dropped item as lastAttr. With exactly nine
                    // attachments, all nine are kept.
                    if (list.size == 9 && attrs.size > 9) {
                        list.removeAt(8)
                        it.let { attachs ->
                            val attachmentMore = AttachmentMore()
                            attachmentMore.images = attachs.images?.size
                            attachmentMore.files = attachs.files?.size
                            attachmentMore.video = attachs.videos?.size
                            attachmentMore.lastAttr = value
                            attachmentMore.topic = this
                            list.add(attachmentMore)
                        }
                        return list
                    }
                }
            }
            // Reached only when there are nine attachments or fewer, or when attachments is null,
            // which gives an empty list. The early return above leaves field unassigned.
            field = list
            return field
        }

    /**
     * 获取所有附件
     */
    var attachmentsDetailList = TreeMap<String, Any>()
        get() {
            // Unlike attachmentsList, this map is never cleared. Entries from earlier reads stay
            // in it, and a repeated key is overwritten.
            attachments?.let {

                imagesList.clear()
                imagesList.addAll(it.allImages)

                it.images?.onEach { (key, value) ->
                    value.index = key.toInt()
                    value.one = (it.allSize == 1)
                    value.allImage = imagesList
                }?.let { field.putAll(it) }

                it.files?.onEach { (key, value) ->
                    value.index = key.toInt()
                    value.topicId = id
                    value.one = (it.allSize == 1)
                }?.let { field.putAll(it) }

                it.audios?.onEach { (key, value) ->
                    value.index = key.toInt()
                }?.let { field.putAll(it) }

                it.videos?.onEach { (key, value) ->
                    value.index = key.toInt()
                }?.let { field.putAll(it) }

            }
            return field
        }

    fun getExcerptStringBuilder(identifier: String): ContentSerializable {
        val get = SingleCoterieCache.getCoterie(identifier)
        // Uses the cached coterie's theme colour when one exists and the app accent colour
        // otherwise.
        val color = get?.space?.theme_color?.color() ?: MyApp.instance.color(R.color.colorAccent)
        // Trims leading newlines from the excerpt. The fifth flag is true when the topic is not a
        // preview or when previewType is "all".
        return RichTextConverter.buildRichText(
            identifier,
            ImageUrlUtils.trimLeadingNewlineAndChar(excerpt, "\n"), color, false, !preview || previewType == "all", false, false, false
        )
    }

    /**
     * Is false whenever author is null. A null patron_id matches only an author whose id is null.
     */
    fun isMyTopic(patron_id: String?) = this.author != null && this.author!!.id == patron_id

    fun onlyGoodsAttachment(): Boolean {
        // Reading attachmentsList rebuilds it and refills imagesList as a side effect.
        return parsed_link == null && video_parsed_link == null && attachmentsList.isEmpty()
    }

    fun isOpenArea(): Boolean {
        return partition != null || partition_id != null
    }

    fun getLikeMemberStringBuilder(identifier: String): ContentSerializable {
        return setLikeMemberString(identifier)
    }

    private fun setLikeMemberString(identifier: String): ContentSerializable {
        // Gives empty text when nobody has liked the topic or when showComment is false.
        return if (latest_liked_members.isNotEmpty() && showComment)
            ImageUrlUtils.buildLikeMembersText(identifier, latest_liked_members)
        else
            ContentSerializable("")
    }

    public override fun clone(): Topic {
        // Object.clone copies fields shallowly, so the clone shares its lists and nested objects
        // with the original.
        return super.clone() as Topic
    }

    fun format(): Notice {
        // Copies only the fields listed below. Partition, labels, tips and the like are not
        // carried over, and read is always false.
        val notice = Notice()
        notice.id = this.id
        notice.body = this.body
        notice.excerpt = this.excerpt
        notice.attachments = this.attachments
        notice.author = this.author
        notice.created_ts = this.created_ts
        notice.read = false
        notice.vote = this.vote
        notice.goods = this.goods
        notice.parsed_link = this.parsed_link
        notice.title = this.title
        return notice
    }

    override fun toString(): String {
        return "Topic(id=$id, body=$body, excerpt=$excerpt, views_count=$views_count, like_count=$likes_count, " +
                "shareCount=$shareCount, favoriteCount=$favoriteCount, created_ts=$created_ts, author=$author, attachments=$attachments, " +
                "labels=$labels, comments_count=$comments_count)"
    }

    fun setVideoAutoPlay(isAutoPlay: Boolean) {
        // Iterates over a freshly built attachmentsList. Its video entries are the same objects as
        // in attachments.videos.
        for (attachment in attachmentsList) {
            if (attachment is AttachmentVideo) {
                attachment.autoPlay = isAutoPlay
            }
        }
    }
}
