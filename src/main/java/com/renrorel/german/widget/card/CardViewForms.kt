/*
 * Extension functions and properties that let the list-row holders call like views, scroll texts,
 * play-address fields, the preview launcher and share requests by other names. Nearly every one
 * passes its arguments unchanged, in the same order, to the member it wraps. The ScrollText forms
 * are the exception: they first turn a null text into an empty string. None of them holds state,
 * so any call order is set only by the wrapped members. setLikeState and setLiked both go to
 * updateLikeState, and playLikeAnim and playLike both go to playLikeAnimation.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import com.renrorel.german.R
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.PlayAddressResponse
import com.renrorel.german.share.ShareViewModel
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.widget.ScrollText
import com.renrorel.german.widget.loading.LikeAnimView

/*
 * The names the list-row holders of this package use for members declared elsewhere under other
 * names: the like view's state and animation, the video play address' fields, the preview's
 * launch arguments and a reply's like count.
 */

internal fun LikeAnimView.setLikeState(liked: Boolean, color: Int) = updateLikeState(liked, color)

/**
 * Same target as setLikeState, so the two names can be swapped at any call site.
 */
internal fun LikeAnimView.setLiked(liked: Boolean, color: Int) = updateLikeState(liked, color)

/**
 * color, progress and block are handed to playLikeAnimation in that order; when block runs is up
 * to that method.
 */
internal fun LikeAnimView.playLikeAnim(color: Int, progress: Float, block: () -> Unit) =
    playLikeAnimation(color, progress, block)

internal fun LikeAnimView.playLike(color: Int, progress: Float, block: () -> Unit) =
    playLikeAnimation(color, progress, block)

/** Back to the first frame of the like animation with the static icon showing. */
internal fun LikeAnimView.reset() {
    // The view is looked up by id on every call, so the like view's layout must contain
    // animation_view and likeImage. A progress of 0f is the Lottie animation's first frame.
    findViewById<LottieAnimationView>(R.id.animation_view).progress = 0f
    // The static image is made visible after the animation is rewound, so the row shows the plain
    // icon.
    findViewById<AppCompatImageView>(R.id.likeImage).visibility = View.VISIBLE
}

/**
 * Read-only alias; the count comes straight from likes_count.
 */
internal val CommentReply.like_count: Int get() = likes_count

/**
 * isVip, nickname and identifier go to setVipNickName in that order.
 */
internal fun TextView.setUserNameText(isVip: Boolean, nickname: String, identifier: String) =
    setVipNickName(isVip, nickname, identifier)

/**
 * The capitalised response fields are exposed under camelCase names; no value is converted.
 */
internal val PlayAddressResponse.authTimeout: Int get() = AuthTimeout

/**
 * Null when the response has no play info list, so callers chain ?. through playInfo and playURL.
 */
internal val PlayAddressResponse.playInfoList: PlayAddressResponse.Companion.Playinfolist? get() = PlayInfoList

/**
 * Returns the PlayInfo list held by the entry, or null when it has none.
 */
internal val PlayAddressResponse.Companion.Playinfolist.playInfo: MutableList<PlayAddressResponse.Companion.Playinfo>?
    get() = PlayInfo

/**
 * Null when the entry carries no URL.
 */
internal val PlayAddressResponse.Companion.Playinfo.playURL: String? get() = PlayURL

/** A preview entry of an image (url, original picture and its file size). */
internal fun PhotoPreViewBean(url: String, original_pic: String?, md5: Long) = PhotoPreViewBean(url, original_pic, md5, false)

/**
 * Passes context, image list, current url and query parameters to the launcher's start, in order.
 */
internal fun PhotoPreviewActivity.PreviewLauncher.start(
    context: Activity,
    imageList: List<PhotoPreViewBean>,
    imageUrl: String,
    queryParams: String?
) = start(context, imageList, imageUrl, queryParams)

/**
 * A null text becomes "" before it reaches showLike, so the scroll text never receives null.
 */
internal fun ScrollText.showText(text: String?, color: Int, liked: Boolean) = showLike(text ?: "", color, liked)

/**
 * Plays the like animation through animateLike; a null text becomes "" as in showText.
 */
internal fun ScrollText.scrollUp(text: String?, color: Int) = animateLike(text ?: "", color)

/**
 * Counterpart of scrollUp for an unlike, going to animateUnlike with the same null-to-empty rule.
 */
internal fun ScrollText.scrollDown(text: String?, color: Int) = animateUnlike(text ?: "", color)

/** Whether the like count is still running its scroll animation. */
internal fun ScrollText.isScrolling(): Boolean = findCachedView(R.id.likeCount)?.animation?.hasEnded() == false

/**
 * arg, type and result go to fetchShareInfo in order; result receives the ShareInfo that method
 * delivers.
 */
internal fun ShareViewModel.requestShareInfo(arg: Array<String>, type: ShareViewModel.Companion.SHARETYPE, result: (ShareInfo) -> Unit) =
    fetchShareInfo(arg, type, result)
