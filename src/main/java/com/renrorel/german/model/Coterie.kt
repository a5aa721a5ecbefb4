/*
 * Models a circle with its counts, images, admin, join mode, fees and the current user's
 * membership in me. The share_url getter looks up SingleCoterieCache under identifier, so
 * identifier has to be set before the cached member id can be added to the link. Fee, nested in
 * the companion, holds amount, period and refund terms and formats the amount.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.ui.login.Avatar
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppUrlConfig
import java.io.Serializable
import java.math.BigDecimal
import java.text.DecimalFormat

@Keep
class Coterie : BaseResponse(), Cloneable {

    var qrcodeByte: ByteArray? = null // 二维码
    var qrcode_url: String? = null // the mini-program code's url, as WxAppQrCodeResponse carries it

    var id: String = "" // 圈子ID

    var key: String = "" // 圈子Key

    var name: String = "" // 圈子名称

    var description: String = "" // 描述信息

    var users_count: Int = 0

    var topics_count: Int = 0

    var attachments: Att? = null

    var icon: Avatar? = null // 圈子图标

    var bg_image: Avatar? = null // 圈子背景图片

    var blocked: Boolean = false // 封禁

    var blocked_days: Int = 0 // 封禁剩余天数

    var created_ts: Double = 0.0 // 创建圈子的时间

    var admin: UserInfo? = null // 圈子的管理员

    var kind: String = KindMode.free.name // 圈子的类型

    var expired: Boolean = false // 圈子是否过期

    var join_mode: JoinMode = JoinMode.free // 圈子的加入方式

    var new_join_mode: String = JoinMode.free.name // 圈子的加入方式

    var allow_custom_label: Boolean = true // 是否允许自定义标签

    var tabPosition: Int = 0

    var me: UserInfo? = null // 当前用户的信息

    var search: Boolean = false // 当前圈子是否可以被搜索

    var identifier: String = ""

    var addIcon: Boolean = false

    var guide_confirmed: Boolean = false

    var question: Question? = null

    val custom_title: Boolean = false // 圈主更改圈子名称

    var unRead: String = "0"

    var sort_pattern: String? = null

    var membership_fee: Fee? = null

    var join_fee: Fee? = null

    var theme_color: ThemeColor? = null

    var share_url: String? = null
        get() {
            val isLogin = SingleCoterieCache.instance.getCoterie(this.identifier)
            return if (isLogin != null && isLogin.me != null && isLogin.me!!.id != null) {
                return field + "?inviter_id=" + SingleCoterieCache.instance.getCoterie(this.identifier)?.me?.id
            } else {
                field
            }
        }

    var is_recommend = false

    var must_pinned_label: Boolean = false

    var read: Boolean = false // 当前圈子是否可读

    var preview: String = "null" // 当前圈子可否预览
        get() {
            return field ?: "null"
        }
    var topic_share: Boolean = false // navigation sharePic

    var chatroom: Boolean = false // 聊天室

    var expire_inform: Boolean = false // 快过期提醒

    /**
     * A shallow copy through Object.clone, so object fields such as admin, me and qrcodeByte stay
     * shared with the original.
     */
    public override fun clone(): Coterie {
        return super.clone() as Coterie
    }

    fun formatDescription(): String {
        return TopicHtmlParser.extractPlainText(description ?: "")
    }

    /**
     * Falls back to the app base URL when the share_url getter yields null.
     */
    fun getShareUrl(): String {
        return share_url ?: AppUrlConfig.getAppBaseUrl()
    }

    /** [getShareUrl] in the property form callers read. */
    val shareUrl: String
        /**
         * JvmName stops this getter from clashing with getShareUrl on the JVM, where both would
         * otherwise be named getShareUrl.
         */
        @JvmName("shareUrl") get() = getShareUrl()

    companion object {
        class Fee : Serializable {
            var amount: String? = null // 金额
            var period: String? = null // 周期
            var duration: String? = null // 时长
            var expire_at: Long = 0L // 过期时间
            var available_at: Long = 0L // 生效时间
            var mode: String? = null
            var refund_hours: Int = 0 // 退款周期，单位小时
            var refund: Boolean = true

            fun getFormattedAmount(): String {
                // amount must be non-null and a valid decimal, or this throws. The pattern keeps
                // at most two decimals and drops trailing zeros, so 12.50 gives 12.5 and 3.00
                // gives 3.
                return DecimalFormat("#.##").format(BigDecimal(amount!!))
            }

            fun isRefundable() : Boolean {
                // Zero or negative refund_hours counts as not refundable.
                return refund_hours > 0
            }
        }
    }

    var isSelected: Boolean = false
}
