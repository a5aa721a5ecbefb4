/*
 * Binds one comment (a CommentReply) into a list card: the author's avatar, badge and name, the
 * post time, rich-text content, the first image attachment, nested replies, the like state, tip
 * totals and click handling. bindData takes one of two paths. A non-empty payload list runs a
 * partial refresh of likes, replies and tips only, then returns. An empty list runs the full bind,
 * which also wires clicks, either to a renew-payment toast or to the adapter through view tags.
 * The comment field holds the last bound item. The image callback reads it to drop stale loads,
 * and updateLike writes to it, so it must be set before either runs.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.ImageSize
import com.renrorel.german.extension.one as toOneImageSize
import com.renrorel.german.extension.levelIcon as bindLevelIcon
import com.renrorel.german.extension.setVipNickName as bindUserName
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.shapeBg as setRoundedBackground
import com.renrorel.german.extension.shapeBg as setRoundedBackgroundSimple
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.normalizeText as trimText
import com.renrorel.german.extension.TimeFormatUtils.formatTimeAgoFromSeconds
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.home.config.vo.findRankingColor
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.CopyPopupWindow
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions as ImageLoadOptions
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_comment_card.*
import java.util.Locale
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleTransformation

class CommentCardHolder(containerView: View) : MoreViewHolder<CommentReply>(containerView) {
    /**
     * Assigned first in bindData; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var comment: CommentReply
    private val context: Context = containerView.context
    /**
     * Reads coterieId on first access and is then kept for the holder's lifetime, unlike the other
     * lookups, which query SingleCoterieCache again on each bind.
     */
    private val coterie by lazy {
        SingleCoterieCache.getCoterie(coterieId)?.space
    }
    private val pop by lazy {
        CopyPopupWindow(context)
    }

    /**
     * Injected by the adapter library under the key "identifier"; the private setter stops other
     * code from assigning it directly.
     */
    @MoreInject("identifier")
    var coterieId = ""
        private set

    /**
     * Runs once per holder creation, not per bind, so the like views start from a reset state.
     */
    init {
        likeScrollText.setTextSize(12F)
        likeAnimLayout.reset()
    }

    override fun bindData(data: CommentReply, payloads: List<Any>) {
        comment = data
        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // views that share the same background resource.
        replyLayout.background.mutate()
            .colorFilter = PorterDuffColorFilter(color(com.renrorel.german.R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)

        // The badge is hidden when either the author or their role is null.
        data.author?.role?.let {
            it.bindRoleBadge(badge, 38)
        } ?: run { badge.visibility = View.GONE }

        // partial refresh: only like state, replies and tips are updated
        if (payloads.isNotEmpty()) {
            // Payload entries that are not CommentReply are ignored; if none match, nothing is
            // updated, but the method still returns early below.
            val replyType = payloads.filterIsInstance<CommentReply>()
            for (reply in replyType) {
                updateLike(reply.liked, reply.likes_count, reply.isAnimator)

                if (reply.replies.isEmpty()) {
                    replyLayout.visibility = GONE
                } else {
                    replyLayout.visibility = VISIBLE
                    replyLayout.bindReplies(
                        coterieId,
                        reply.replies,
                        reply.replies_count
                    ) {
                        PhotoPreviewActivity.launcher.start(
                            activity = context as Activity,
                            photos = arrayListOf(
                                PhotoPreViewBean(
                                    it.url,
                                    it.original_pic,
                                    it.filesize
                                )
                            ),
                            previewUrl = it.url
                        )
                    }
                }
                updateTip(data)
            }
            // Skips the full bind, so the avatar, name, content, image and click wiring keep what
            // the previous full bind set.
            return
        }
        levelIcon.bindLevelIcon(data.author)

        // With no avatar URL, the load falls back to a string holding only the resize suffix, and
        // the placeholder covers it.
        GlideLoader.with(avatar)
            .load(data.author?.avatar?.url ?: "${ImageUrlUtils.ossResizeSuffixForView(avatar)}")
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(
                avatar
            )

        // Called after comment is assigned, because updateLike clears comment.isAnimator.
        updateLike(data.liked, data.likes_count, data.isAnimator)

        user_name.bindUserName(
            isVip = data.author?.is_vip ?: false,
            name = data.author?.nickname?.let {
                // The length limit is 10 for VIP authors and 11 for others; a null result from
                // ellipsize becomes an empty name.
                ellipsize(it, maxWidth = if (data.author?.is_vip == true) 10 else 11) ?: ""
            } ?: "",
            spaceId = coterieId
        )
        if (data.author?.is_vip == true) user_name.setTextColor(color(com.renrorel.german.R.color.colorAccent))
        else user_name.setTextColor(color(com.renrorel.german.R.color.colorTitleTextLevel1))
        post_date.text = formatTimeAgoFromSeconds(data.created_ts)
        val trimText = data.content?.trimText()
        // Content that is null, or empty after trimming, hides the whole content block.
        if (trimText.isNullOrEmpty()) {
            contentLayout.visibility = GONE
        } else {
            contentLayout.visibility = VISIBLE
            // The coterie's theme color is used when it is available; otherwise the accent color
            // is used.
            val hexColor = coterie?.theme_color?.color() ?: color(com.renrorel.german.R.color.colorAccent)
            val richText = RichTextConverter.buildRichText(spaceId = coterieId, text = trimText, hexColor = hexColor)
            content.setText(richText)
            // Returning true consumes the long press, so the copy popup opens without a click
            // being delivered as well.
            contentLayout.setOnLongClickListener {
                pop.show(
                    anchorView = content,
                    coterieId = coterieId,
                    text = richText
                )
                return@setOnLongClickListener true
            }
        }

        if (data.replies.isEmpty()) {
            replyLayout.visibility = GONE
        } else {
            replyLayout.visibility = VISIBLE
            replyLayout.bindReplies(coterieId, data.replies, data.replies_count) {
                // Reply image taps are refused with a toast while the coterie is blocked.
                if (coterie?.blocked == true) {
                    ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_unblocked))
                    return@bindReplies
                }
                PhotoPreviewActivity.launcher.start(
                    activity = context as Activity,
                    photos = arrayListOf(
                        PhotoPreViewBean(
                            it.url,
                            it.original_pic,
                            it.filesize
                        )
                    ),
                    previewUrl = it.url
                )
            }
        }
        updateTip(data)
        // Only the image under key "0" is shown. Its old bitmap is cleared first so a recycled
        // card does not show the previous comment's image while the new one loads.
        data.attachments?.images?.get("0")?.let {
            image.setImageBitmap(null)
            imageLayout.visibility = View.VISIBLE
            val size = it.toOneImageSize()
            val loadUrl = it.url
            GlideLoader.with(context)
                .asBitmap()
                .load("${it.url}${ImageUrlUtils.ossResizeSuffixCapped(size.width, it.width, it.height)}")
                .apply(ImageLoadOptions.errorOptions)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The holder may be rebound to a different comment before the load
                        // finishes. If the current comment's first image URL no longer equals the
                        // captured loadUrl, the result is dropped. The layout is then sized to the
                        // bitmap's pixel dimensions.
                        if (comment.attachments?.images?.get("0")?.url != loadUrl) return
                        val lp = imageLayout.layoutParams
                        lp.width = resource.width
                        lp.height = resource.height
                        image.setImageBitmap(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // The same staleness check applies, so a late failure cannot put the error
                        // image on a different comment.
                        if (comment.attachments?.images?.get("0")?.url != loadUrl) return
                        image.setImageResource(R.drawable.img_error)
                    }
                })

            // The check ignores case under Locale.ROOT, so both "x.GIF" and "x.gif" show the GIF
            // marker.
            if (it.url.toLowerCase(Locale.ROOT).endsWith(".gif")) {
                gif.visibility = View.VISIBLE
            } else {
                gif.visibility = View.GONE
            }

            imageLayout.setOnClickListener(ImageClickListener(it, size, this))
        } ?: run {
            image.setImageBitmap(null)
            imageLayout.visibility = View.GONE
        }

        avatar.setOnClickListener {
            // Avatar taps do nothing for topic previews. If the coterie is not cached, neither the
            // blocked check nor the expired check runs, and the profile opens whenever an author
            // exists.
            if (!data.is_topic_preview) {
                val currentCoterie = SingleCoterieCache.getCoterie(coterieId)

                currentCoterie?.let {
                    if (it.space?.blocked == true) {
                        ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_unblocked))
                        return@setOnClickListener
                    }
                    if ((it.me?.expired) == true) {
                        ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_renew_pay))
                        return@setOnClickListener
                    }
                }

                data.author?.let {
                    ProfileActivity.launch(context as Activity, coterieId, it)
                }
            }
        }
        val currentCoterie = SingleCoterieCache.getCoterie(coterieId)
        // Deletion is allowed if any one condition holds: the viewer is an admin, wrote the reply,
        // wrote the parent comment, or the reply's permissions include delete.
        val canDelete = currentCoterie?.me?.role == UserRole.admin || data.author?.id == currentCoterie?.me?.id ||
                data.comment_author?.id == currentCoterie?.me?.id ||
                data.permissions.contains(Permissions.delete)
        if (canDelete) {
            delete.visibility = VISIBLE
            val currentCoterie = SingleCoterieCache.getCoterie(coterieId)
            // An expired membership replaces the delete action with a renew-payment toast.
            // Otherwise the data goes into the tag and addOnClickListener hands the click to the
            // adapter's listener, which can read the tag.
            if (currentCoterie?.me?.expired == true) {
                delete.setOnClickListener {
                    ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_renew_pay))
                }
            } else {
                delete.tag = data
                addOnClickListener(delete)
            }
        } else {
            delete.visibility = GONE
        }
        val currentCoterie2 = SingleCoterieCache.getCoterie(coterieId)
        // When the membership has expired, taps on the card, the content and the like button show
        // the renew-payment toast instead of reaching the adapter.
        if (currentCoterie2?.me?.expired == true) {
            containerView.setOnClickListener {
                ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_renew_pay))
            }
            contentLayout.setOnClickListener {
                ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_renew_pay))
            }
            likeImageLayout.setOnClickListener {
                ToastUtils.showToast(context, context.string(com.renrorel.german.R.string.try_after_renew_pay))
            }
        } else {
            // Each registered view carries the comment in its tag, so the adapter's click handler
            // can tell which item was tapped.
            containerView.tag = data
            likeImageLayout.tag = data
            contentLayout.tag = data
            replyLayout.tag = data
            commentTipLL.tag = data
            addOnClickListener(containerView)
            addOnClickListener(contentLayout)
            addOnClickListener(likeImageLayout)
            addOnClickListener(replyLayout)
            addOnClickListener(commentTipLL)
        }
    }

    /**
     * Changes nothing unless the cached coterie allows tips. Color.parseColor throws
     * IllegalArgumentException if a ranking color string is malformed.
     */
    private fun updateTip(reply: CommentReply) {
        val currentCoterie = SingleCoterieCache.getCoterie(coterieId)
        if (currentCoterie?.tip_allowed == true) {
            // The tip badge needs both a positive tip count and a positive tip amount; if either
            // is zero, the badge is hidden.
            if (reply.sum_tip_count > 0 && reply.sum_tip_outcome > 0) {
                // Without a ranking color for the amount, the badge keeps its current background
                // and text colors, but its text is still updated.
                findRankingColor(reply.sum_tip_outcome)?.let {
                    commentTipLL.setRoundedBackground(
                        cornerRadius = context.dp2pxFloat(12f),
                        strokeWidth = context.dp2px(0.5f),
                        strokeColor = context.color(com.renrorel.german.R.color.colorContentText),
                        backgroundColor = Color.parseColor(it.bg_color)
                    )
                    val color = Color.parseColor(it.text_color)
                    commentTip1.setTextColor(color)
                    commentTip2.setTextColor(color)
                    commentTip3.setTextColor(color)
                    commentTip4.setTextColor(color)
                }
                // commentTip1 gets the count and commentTip3 gets the formatted amount;
                // commentTip2 and commentTip4 are only recolored.
                commentTip1.text = reply.sum_tip_count.toString()
                commentTip3.text = formatIncome(reply.sum_tip_outcome)
                commentTipLL.visibility = VISIBLE
            } else {
                commentTipLL.visibility = GONE
            }
            // The author's lifetime tip total controls a second badge, whose ranking image and
            // colors depend on that total; a missing author hides it.
            reply.author?.let { author ->
                if (author.total_tip_outcome > 0) {
                    findRankingColor(author.total_tip_outcome)?.let {
                        GlideLoader.with(tuoTaAvatar)
                            .load(it.image)
                            .transform(CircleTransformation())
                            .placeholder(R.drawable.svg_select_user_head_img_default_img)
                            .into(tuoTaAvatar)
                        tuoTaTotal.setTextColor(Color.parseColor(it.text_color))
                        userTuoTaLL.setRoundedBackgroundSimple(
                            cornerRadius = context.dp2pxFloat(7f),
                            backgroundColor = Color.parseColor(it.bg_color)
                        )
                    }
                    tuoTaTotal.text = formatIncome(author.total_tip_outcome)
                    userTuoTaLL.visibility = VISIBLE
                } else {
                    userTuoTaLL.visibility = GONE
                }
            } ?: run {
                userTuoTaLL.visibility = GONE
            }
        }
    }

    /**
     * With animator false, the like state is applied directly. With animator true, a like
     * animation or an unlike animation plays. When the count is zero, the text shows the "like"
     * label instead of "0".
     */
    private fun updateLike(ifChecked: Boolean, likesCount: Int, animator: Boolean) {
        val hexColor = coterie?.theme_color?.color()
            ?: context.color(com.renrorel.german.R.color.colorAssistText)
        if (!animator) {
            likeAnimLayout.setLiked(ifChecked, hexColor)
            if (likesCount == 0){
                likeScrollText.showLike(
                    context.string(com.renrorel.german.R.string.like),
                    context.color(com.renrorel.german.R.color.colorAssistText),
                    ifChecked
                )
            } else {
                // A liked reply shows its count in the theme color, for example "3" tinted; an
                // unliked reply shows its count in the assist text color.
                if (ifChecked) {
                    likeScrollText.showLike(
                        likesCount.toString(),
                        hexColor,
                        ifChecked
                    )
                } else {
                    likeScrollText.showLike(
                        likesCount.toString(),
                        context.color(com.renrorel.german.R.color.colorAssistText),
                        ifChecked
                    )
                }
            }
        } else {
            if (ifChecked) {
                // The text animates only after the icon animation finishes, and only if the text
                // is not already in the liked state, so it does not animate twice.
                likeAnimLayout.playLike(hexColor, 0.55F) {
                    if (likeScrollText.isLiked() == false) {
                        likeScrollText.animateLike(likesCount.toString(), hexColor)
                    }
                }
            } else {
                // The icon switches at once, while the text animates back to the count or to the
                // "like" label.
                likeAnimLayout.setLiked(ifChecked, hexColor)
                likeScrollText.animateUnlike(
                    if (likesCount == 0) context.string(com.renrorel.german.R.string.like) else likesCount.toString(),
                    context.color(com.renrorel.german.R.color.colorAssistText)
                )
            }
        }
        // Clears the flag on the bound comment so a later full rebind shows a static state instead
        // of replaying the animation.
        comment.isAnimator = false
    }

    /**
     * Holds the attachment and its computed size so a tap opens that image in the preview screen.
     */
    class ImageClickListener(
        private val image: AttachmentImage,
        private val size: ImageSize,
        private val holder: CommentCardHolder
    ) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Reads the holder's lazily cached coterie, so the blocked state is the one seen when
            // that lookup first ran.
            if (holder.coterie?.blocked == true) {
                ToastUtils.showToast(holder.context, holder.context.string(com.renrorel.german.R.string.try_after_unblocked))
                return
            }
            PhotoPreviewActivity.launcher.start(
                activity = holder.context as Activity,
                photos = arrayListOf(
                    PhotoPreViewBean(
                        image.url,
                        image.original_pic,
                        image.filesize
                    )
                ),
                previewUrl = image.url,
                thumbnailUrl = if (size.width <= 0) null else ImageUrlUtils.ossResizeSuffixCapped(
                    width = size.width,
                    imageWidth = image.width,
                    imageHeight = image.height
                )
            )
        }
    }

}
