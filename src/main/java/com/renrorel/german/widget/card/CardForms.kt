/*
 * Adapter functions and properties for this package's list-row holders. Each forwards to a helper,
 * accessor, launcher or builder declared elsewhere, and on the way it may rename the call, reorder
 * or name its arguments, default nulls or drop arguments. The few with bodies set a pixel text
 * size after a VIP nickname, build an oval placeholder, store a dialog listener, or assemble a
 * SpaceActivity from a topic's punch fields through Gson. The helpers are imported under aliases
 * and called by those names, so each body reaches the imported helper rather than the same-named
 * function here.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dp2px as dpToPx
import com.renrorel.german.extension.findActivity as activityOf
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.extension.truncate as truncateTo
import com.renrorel.german.model.Apply
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.LabelConfig
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicText
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.home.coterie.area.setting.AreaManagerListActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.punch.PunchCheckView
import com.renrorel.german.widget.punch.PunchCheckView.CheckPosition
import com.renrorel.german.widget.punch.PunchSubjectAttView
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.renrorel.german.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.german.utils.HighlightParser
import com.renrorel.german.utils.compressBitmapToBytes as compressToBytes
import com.renrorel.german.widget.AvatarsSettingView
import com.renrorel.german.widget.dialog.GiveVipDialog
import com.renrorel.german.widget.dialog.GoPCManagerDialog

/*
 * The call forms the list-row holders of this package use for helpers declared elsewhere under
 * another shape: `truncate(text, max)` / `ellipsize(text, max)` (String.truncate), the apply's
 * `createdTs` / `hasHistoryApplies()` (created_ts in seconds, has_history_applies),
 * `TimeFormatUtils.formatTimeAgo(seconds)`, `seconds.formatMsFromSeconds()` and a nickname with
 * its text size.
 */

internal fun truncate(text: String?, maxLen: Int): String = (text ?: "").truncateTo(maxLen)

/**
 * [maxWidth] is passed on unchanged as the maximum length for truncate.
 */
internal fun ellipsize(text: String?, maxWidth: Int): String = truncate(text, maxWidth)

/**
 * A plain read of created_ts; nothing is converted.
 */
internal val Apply.createdTs: Double get() = created_ts

/**
 * A plain read of has_history_applies.
 */
internal fun Apply.hasHistoryApplies(): Boolean = has_history_applies

/**
 * Both this and formatTimeAgoFromSeconds reach formatTimeAgoFromDouble with the same seconds, so
 * they give the same text.
 */
internal fun TimeFormatUtils.formatTimeAgo(seconds: Double): String = formatTimeAgoFromDouble(seconds)

internal fun TimeFormatUtils.formatTimeAgoFromSeconds(seconds: Double): String = formatTimeAgoFromDouble(seconds)

/**
 * Receiver form of TimeFormatUtils.formatMsFromSeconds.
 */
internal fun Double.formatMsFromSeconds(): String = TimeFormatUtils.formatMsFromSeconds(this)

/** The VIP nickname of [setVipNickName], drawn at [textSize] pixels. */
internal fun TextView.setNickname(isVip: Boolean, nickName: String, identifier: String, textSize: Int) {
    // The nickname is set first; the size set after it applies to the whole text view.
    setVipNickName(isVip, nickName, identifier)
    // COMPLEX_UNIT_PX takes [textSize] as raw pixels, so callers pass pixels, not sp.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
}

/** The round placeholder of a coterie icon while it loads. */
internal fun createGradientDrawable(context: Context): GradientDrawable = GradientDrawable().apply {
    // An oval with a solid fill and no stroke.
    shape = GradientDrawable.OVAL
    // The fill colour is looked up through the given context.
    setColor(context.color(R.color.colorCardBgLevel2))
}

/**
 * [desc] is passed as the named value argument; activity, identifier and type keep their order.
 */
internal fun CoterieDescActivity.Companion.open(activity: Activity, identifier: String, type: String, desc: String?) =
    open(activity, identifier, type, value = desc)

/** The topic shown expanded and without its delete action (the settings' description card). */
internal fun TopicDetailRecyclerView.showTopic(topic: Topic, coterie: Coterie, isCollapse: Boolean, delTopic: Boolean) =
    showTopic(topic, coterie)

/**
 * The named arguments select the companion's launch that takes activity and identifier.
 */
internal fun CoterieNameActivity.Companion.launch(context: Activity, identifier: String) =
    launch(activity = context, identifier = identifier)

/**
 * Returns whatever activityOf finds for this context; the result may be null.
 */
internal fun Context.findActivity(): Activity? = activityOf(this)

/** The bitmap as JPEG bytes of at most [maxKb] kilobytes; [recycle] frees the bitmap afterwards. */
internal fun Bitmap?.compressBitmapToBytes(maxKb: Int, recycle: Boolean): ByteArray = compressToBytes(this, maxKb, recycle)

/**
 * The named isLoading argument routes the call to AppBaseActivity's own loading.
 */
internal fun AppBaseActivity.loading(showLoading: Boolean) = loading(isLoading = showLoading)

/** A coterie to share with [byteArray] as its thumbnail. */
internal fun ShareCoterie(coterie: Coterie, byteArray: ByteArray?) = ShareCoterie(coterie, thumb = byteArray)

/**
 * Calls isOpenArea() on every read; no value is kept.
 */
internal val CoterieDetailResponse.isOpenArea: Boolean get() = isOpenArea()

internal fun GiveVipDialog.setConfirmListener(listener: (GiveVipRequest) -> Unit) {
    // Replaces any listener set before, since the dialog holds only one.
    confirmListener = listener
}

/** The coterie's home; with [needToOpenFirstTopic] the intent asks the home to open the first topic. */
internal fun NewHomeActivity.Companion.startWithCoterie(act: Activity, coterie: Coterie?, needToOpenFirstTopic: Boolean) =
    startWithCoterie(act, coterie, extras = Bundle().apply { putBoolean("needToOpenFirstTopic", needToOpenFirstTopic) })

/** The coterie identifier of a feed row (punch cards are bound by both feed holders). */
internal val MoreViewHolder<*>.identifier: String
    get() = when (this) {
        is PunchFeedViewHolder -> identifier
        is CoterieFeedViewHolder -> identifier
        else -> injectValueMap["identifier"] as? String ?: ""
    }

/**
 * Looks the coterie up in SingleCoterieCache by the holder's identifier on every call; the result
 * may be null.
 */
internal fun MoreViewHolder<*>.detailResponseOf(): CoterieDetailResponse? = SingleCoterieCache.getCoterie(identifier)

/**
 * Calls the getter on every read; no value is kept here.
 */
internal val SpaceActivity.checkType: PunchCheckView.CheckType get() = getCheckType()

internal val SpaceActivity.dayRange: String get() = getDayRange()

/** The attachments shown in the grid (at most five; setting replaces them). */
internal var PunchSubjectAttView.items: List<Any>
    get() = (getAdapter() as? MoreAdapter)?.list ?: emptyList()
    set(value) = setItems(value)

/** The check state of a punch card in a feed. */
internal fun PunchCheckView.bindCheckState(
    identifier: String,
    activity: SpaceActivity?,
    checkType: PunchCheckView.CheckType,
    checkPosition: CheckPosition,
    punchTime: String?,
    fromFeed: Boolean
) = bindCheckState(identifier, activity, checkType, checkPosition, punchTime)

/**
 * A null coterie id is passed on as an empty string.
 */
internal fun RichTextConverter.buildRichText(coterieId: String?, body: String?, accentColor: Int) =
    buildRichText(coterieId ?: "", body, accentColor)

/** Rich text whose spans are clickable when [enableSpannable]. */
internal fun buildRichText(identifier: String, text: String?, color: Int, enableSpannable: Boolean) =
    RichTextConverter.buildRichText(identifier, text, color, clickable = enableSpannable)

/**
 * [inArea] does not reach the forwarded call, so in-area and plain member lists bind the same way.
 */
internal fun AvatarsSettingView.setMembers(identifier: String, users: List<UserInfo>, inArea: Boolean = false) =
    setMembers(identifier, users)

/**
 * All three arguments are passed on unchanged; this form accepts only a BaseActivity.
 */
internal fun AreaManagerListActivity.Companion.start(activity: BaseActivity, coterieId: String, partitionId: String) =
    start(activity, coterieId, partitionId)

/** The member list; opened from the settings it also shows the join requests. */
internal fun CoterieUserListActivity.Companion.start(activity: Activity, coterieId: String, fromSetting: Boolean) =
    start(activity, coterieId, showJoinRequest = fromSetting)

/**
 * Read-only forms of model fields and getters; nothing is computed or stored.
 */
internal val AttachmentFile.isDetail: Boolean get() = detail

internal val LabelConfig.isAdd: Boolean get() = isAdd()

internal val LabelConfig.isEnabled: Boolean get() = isEnabled()

/**
 * Reads myCalendarPage on the response.
 */
internal val PunchCalendarInfoResponse.isMyCalendarPage: Boolean get() = myCalendarPage

internal val AttachmentVideo.coverUrl: String get() = cover_url

internal val TopicText.isCenter: Boolean get() = center

/**
 * Writable: setting it changes uploadSucceed on the model itself.
 */
internal var UploadProgress.isUploadSucceed: Boolean
    get() = uploadSucceed
    set(value) {
        uploadSucceed = value
    }

/**
 * The getter returns currentTextColor, the colour for the view's current state, not the full
 * colour list.
 */
internal var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * Glide's load for a string, under a shorter name; a null url is passed on.
 */
internal fun RequestManager.url(url: String?): RequestBuilder<Drawable> = load(url)

/**
 * Same as placeholder, and it returns the builder, so calls still chain.
 */
internal fun <T> RequestBuilder<T>.placeHolder(@DrawableRes id: Int): RequestBuilder<T> = placeholder(id)

/** The VIP nickname of [setVipNickName] with its VIP icon [maxWidth] pixels wide. */
internal fun TextView.setVipName(isVip: Boolean, nickName: String, identifier: String, maxWidth: Int) =
    setVipNickName(isVip, nickName, identifier, imageSize = maxWidth)

/**
 * Converts this many dp into whole pixels through the aliased dp2px helper.
 */
internal fun Float.dp2px(): Int = dpToPx(this)

/** Highlights the `<em>` parts of search results in [color] (optionally as #hashtags). */
internal object TextHighlighter {
    // Only the spannable part of highlightText's result is returned.
    fun highlight(content: String, color: Int, hashtag: Boolean) = HighlightParser.highlightText(content, color, hashtag).spannable
}

internal fun GoPCManagerDialog.setTitle(title: String) {
    // Method form of a write to the dialog's title property.
    this.title = title
}

internal fun GoPCManagerDialog.setDesc(desc: String) {
    // Method form of a write to the dialog's desc property.
    this.desc = desc
}

/** The punch activity a punch note belongs to (its id, title and partition). */
internal fun Topic.punchActivity(): SpaceActivity = Gson().fromJson(JsonObject().apply {
    // The id takes the nested activity's id first, then activity_id, then an empty string, so it
    // is never JSON null.
    addProperty("id", activity?.id ?: activity_id ?: "")
    // A null title is added as JSON null, which leaves the field null after parsing.
    addProperty("title", activity?.title)
    // The keys must match SpaceActivity's field or serialized names; otherwise Gson leaves that
    // field unset.
    addProperty("partitionId", partition_id)
}, SpaceActivity::class.java)

/** The VIP nickname of [setVipNickName], drawn at [textSize] pixels. */
internal fun TextView.setVipName(isVip: Boolean, nickName: String, identifier: String, textSize: Float) {
    // The overload chosen depends on the number's type: setVipName(v, n, id, 40) sizes the VIP
    // icon to 40 px, while setVipName(v, n, id, 40f) sets the text size to 40 px.
    setVipNickName(isVip, nickName, identifier)
    // Raw pixels, as in setNickname.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
}
