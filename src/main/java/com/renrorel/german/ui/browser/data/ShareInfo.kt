/*
 * Holds the content of one share (title, description, image, link, mini-program path and a few
 * extra settings) as a Serializable object. The stored fields are read-only and start as null or
 * false, so this class never fills them itself. Only shareType can change, through setShareType or
 * withShareType. The computed properties hand senders non-null strings, and equals and hashCode
 * compare every stored field except shareType.
 */
package com.renrorel.german.ui.browser.data

import com.google.gson.JsonObject
import com.renrorel.german.share.CommonShareType

import java.io.Serializable

class ShareInfo : Serializable {
    //标题
    val title: String? = null

    //描述
    val desc: String? = null

    //图片
    val imageUrl: String? = null

    //链接
    val link: String? = null

    private val saveImageUrl: String? = null

    // 微信小程序配置
    val miniProgramPath: String? = null

    /**
     * 分享图片的标题
     */
    private val saveImageTitle: String? = null

    /**
     * 配置是否支持复制链接 true 支持复制链接
     */
    private val supportCopyLink = false

    /**
     * The only mutable field; equals, hashCode and toString all ignore it, so two instances that
     * differ only in share type compare equal.
     */
    private var shareType: CommonShareType? = null

    private val toChatInfo: JsonObject? = null

    // The names the share senders read (share/ShareDialog, utils/wx, utils/qq, utils/share)
    val type: CommonShareType? get() = shareType
    /**
     * Each of these turns a null field into an empty string, so readers never get null.
     */
    val url: String get() = link.orEmpty()
    val image: String get() = imageUrl.orEmpty()
    /**
     * Returns the same value as image, which is imageUrl, not saveImageUrl.
     */
    val imagePath: String get() = image
    val text: String get() = title.orEmpty()
    val path: String get() = miniProgramPath.orEmpty()

    fun withShareType(type: CommonShareType) = setShareType(type)

    fun getShareType(): CommonShareType? {
        return shareType
    }

    /**
     * Defaults to LINK when called with no argument, and returns this so the call can be chained.
     */
    fun setShareType(type: CommonShareType = CommonShareType.LINK): ShareInfo {
        shareType = type
        return this
    }

    /**
     * Identity short-circuits first; otherwise all nine stored fields must match by value, with
     * shareType left out.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is ShareInfo
                && desc == other.desc
                && imageUrl == other.imageUrl
                && link == other.link
                && title == other.title
                && saveImageUrl == other.saveImageUrl
                && miniProgramPath == other.miniProgramPath
                && saveImageTitle == other.saveImageTitle
                && supportCopyLink == other.supportCopyLink
                && toChatInfo == other.toChatInfo)
    }

    /**
     * Folds the same fields as equals, in the same order, with multiplier 31 and 0 for null, which
     * keeps equal objects on equal hashes.
     */
    override fun hashCode(): Int {
        var result = desc?.hashCode() ?: 0
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (link?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (saveImageUrl?.hashCode() ?: 0)
        result = 31 * result + (miniProgramPath?.hashCode() ?: 0)
        result = 31 * result + (saveImageTitle?.hashCode() ?: 0)
        result = 31 * result + (if (supportCopyLink) 1 else 0)
        result = 31 * result + (toChatInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ShareInfo(desc=$desc," +
                " imageUrl=$imageUrl, link=$link," +
                " title=$title, saveImageUrl=$saveImageUrl," +
                " miniProgramPath=$miniProgramPath, saveImageTitle=$saveImageTitle," +
                " supportCopyLink=$supportCopyLink, toChatInfo=$toChatInfo)"
    }
}
