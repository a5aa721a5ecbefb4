/*
 * Forwarding functions with the parameter names the comment card uses. Each passes its arguments
 * unchanged to a member or extension declared elsewhere, sometimes by name, so behaviour is
 * entirely that of the target.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.extension.shapeBg
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.PasteCopyPopup
import com.renrorel.german.widget.ScrollText

/*
 * The call forms the comment card (CommentCardHolder) uses: named arguments of the preview, the
 * rich text, the nickname, the copy pop-up and the rounded backgrounds, and a few member names.
 */

internal fun PhotoPreviewActivity.PreviewLauncher.start(
    activity: Activity,
    photos: ArrayList<PhotoPreViewBean>,
    previewUrl: String,
    thumbnailUrl: String? = null
) = start(activity, photos, previewUrl, thumbnailUrl)

/**
 * The card's names map onto named parameters: width is the width from the UI, and imageWidth and
 * imageHeight are the size to resize.
 */
internal fun ImageUrlUtils.ossResizeSuffixCapped(width: Int, imageWidth: Int, imageHeight: Int) =
    ossResizeSuffixCapped(widthFromUi = width, needResizeWidth = imageWidth, needResizeHeight = imageHeight)

/**
 * Same forward to setVipNickName as setUserNameText, under the name the comment card calls.
 */
internal fun TextView.bindUserName(isVip: Boolean, name: String, spaceId: String) = setVipNickName(isVip, name, spaceId)

/** Seconds since the epoch as "x minutes ago" and the like. */
internal fun formatTimeAgoFromSeconds(seconds: Double): String = TimeFormatUtils.formatTimeAgoFromDouble(seconds)

@JvmName("buildRichTextForSpace")
internal fun RichTextConverter.buildRichText(spaceId: String, text: String?, hexColor: Int) =
    buildRichText(spaceId, text, hexColor)

/**
 * The anchor view, coterie id and text go to the popup's show in that order.
 */
internal fun PasteCopyPopup.show(anchorView: TextView, coterieId: String, text: CharSequence) = show(anchorView, coterieId, text)

/**
 * The four-argument shapeBg: corner radius, stroke width, stroke colour and fill colour.
 */
internal fun View.setRoundedBackground(cornerRadius: Float, strokeWidth: Int, strokeColor: Int, backgroundColor: Int) =
    shapeBg(cornerRadius, strokeWidth, strokeColor, backgroundColor)

/**
 * The two-argument shapeBg: corner radius and fill colour only, with no stroke.
 */
internal fun View.setRoundedBackgroundSimple(cornerRadius: Float, backgroundColor: Int) = shapeBg(cornerRadius, backgroundColor)

/**
 * Read-only alias of isTopicPreview.
 */
internal val CommentReply.is_topic_preview: Boolean get() = isTopicPreview

/**
 * Returns liked as it is, so the result is null whenever the scroll text's liked is null.
 */
internal fun ScrollText.isLiked(): Boolean? = liked
