/*
 * Binds one comment reply to a list row: the author's avatar, role badge, name, tip-ranking badge,
 * relative post time, rich-text content with a reply prefix, an optional first image, the like
 * state and a delete control. When payloads are empty, bindData does a full bind. When they are
 * not, it refreshes only the role badge, the like display and the tip badge from each CommentReply
 * payload, then returns. Theme color, tip setting, permissions and the current user are looked up
 * in SingleCoterieCache by the injected identifier on every call. updateLikes reads the reply
 * field and clears its isAnimator flag, so bindData assigns that field first.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.one as toOneImageSize
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.shapeBg as setRoundedBackground
import com.renrorel.german.extension.setVipNickName as setUserNameText
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.Permissions
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.home.config.vo.findRankingColor
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.CopyPopupWindow
import com.renrorel.german.widget.ScrollText
import com.renrorel.german.widget.TextExtraSpaceContainer2
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions
import com.renrorel.german.widget.loading.LikeAnimView
import com.werb.glideman.CircleTransformation
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class CommentViewHolder(containerView: View) : MoreViewHolder<CommentReply>(containerView) {
    /**
     * Injected under the key "identifier" and only settable here. It is the key for every
     * SingleCoterieCache lookup in this holder and for the rich-text and profile calls; it
     * defaults to empty.
     */
    @field:MoreInject("identifier")
    var identifier: String = ""
        private set
    private val context: Context = containerView.context

    /**
     * Created on the first long-press and reused for later ones on this holder.
     */
    private val pop: CopyPopupWindow by lazy {
        CopyPopupWindow(context)
    }

    /**
     * Does nothing when the coterie isn't cached or tips are not allowed, so the badge keeps its
     * earlier visibility. Otherwise the badge is hidden for a missing author or a total of zero or
     * less. A positive total is formatted by formatIncome and shown, for example a total of 0
     * gives GONE and a total of 5 gives a visible badge.
     */
    private fun updateTipBadge(reply: CommentReply) {
        val space = SingleCoterieCache.instance.getCoterie(identifier)
        if (space != null && space.tip_allowed) {
            val author = reply.author
            if (author != null) {
                if (author.total_tip_outcome > 0) {
                    findRankingColor(author.total_tip_outcome).apply {
                        // With no ranking color found, the small avatar, text color and rounded
                        // background keep whatever an earlier binding set, while the total text
                        // below is still updated.
                        if (this != null) {
                            GlideLoader.load(containerView.findViewById<View>(R.id.tuoTaAvatar)).load(image)
                                .transform(CircleTransformation())
                                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                                .into(containerView.findViewById(R.id.tuoTaAvatar))


                            containerView.findViewById<EmojiAppCompatTextView>(R.id.tuoTaTotal)
                                .setTextColor(Color.parseColor(this.text_color))
                            containerView.findViewById<LinearLayout>(R.id.userTuoTaLL).setRoundedBackground(
                                dp2pxFloat(7f), Color.parseColor(this.bg_color)
                            )
                        }
                    }
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.tuoTaTotal).text =
                        formatIncome(author.total_tip_outcome)
                    containerView.findViewById<LinearLayout>(R.id.userTuoTaLL).setVisibility(View.VISIBLE)
                } else {
                    containerView.findViewById<LinearLayout>(R.id.userTuoTaLL).setVisibility(View.GONE)
                }
            } else {
                containerView.findViewById<LinearLayout>(R.id.userTuoTaLL).setVisibility(View.GONE)
            }
        }
    }

    /**
     * Assigned at the start of bindData. updateLikes writes isAnimator on it, so calling
     * updateLikes before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var reply: CommentReply

    /**
     * Holds the pending Glide target so the next bind can clear it. This stops a slow load for an
     * earlier reply from landing in the recycled row.
     */
    private var imageTarget: SimpleTarget<Bitmap>? = null

    override fun bindData(data: CommentReply, payloads: List<Any>) {
        // Set before either branch reaches updateLikes, which clears isAnimator on this object
        // rather than on a payload object.
        reply = data
        val role = data.author?.role
        // The role badge is refreshed on partial binds too. With no role the badge is hidden, and
        // 38 is passed through unchanged.
        role?.let {
            val badge = containerView.findViewById<AppCompatImageView>(R.id.badge)
            it.bindRoleBadge(badge, 38)
        } ?: run { containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.GONE }
        // Partial bind: payloads that are not CommentReply are ignored, and the early return
        // leaves the name, content, image and delete control as they were.
        if (payloads.isNotEmpty()) {
            val updates =
                payloads.filterIsInstance<CommentReply>()
            updates.forEach {
                updateLikes(it.liked, it.like_count, it.isAnimator)
                updateTipBadge(it)
            }
            return
        }

        val avatarView: AppCompatImageView = containerView.findViewById(R.id.avatar)
        // When the author or avatar URL is missing, the load string is just the resize suffix for
        // this view, and the placeholder covers the failed load.
        GlideLoader.load(avatarView).load(
            data.author?.avatar?.url ?: "${ImageUrlUtils.ossResizeSuffixForView(avatarView)}")
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatarView)


        updateLikes(data.liked, data.like_count, data.isAnimator)

        val nameView = containerView.findViewById<EmojiAppCompatTextView>(R.id.user_name)
        val isVip = data.author?.is_vip == true
        // The nickname is cut at 10 characters for VIP authors and 11 for others before
        // setUserNameText adds its VIP styling.
        val nickname =
            data.author?.nickname?.ellipsize(
                if (data.author?.is_vip == true) 10 else 11
            ) ?: ""
        nameView.setUserNameText(
            isVip = isVip,
            nickname = nickname,
            identifier = identifier
        )
        if (data.author?.is_vip == true) {
            nameView.setTextColor(color(R.color.colorAccent))
        } else {
            nameView.setTextColor(color(R.color.colorTitleTextLevel2))
        }

        updateTipBadge(data)

        containerView.findViewById<EmojiAppCompatTextView>(R.id.post_date).text =
            TimeFormatUtils.formatTimeAgoFromSeconds(data.created_ts)
        // The reply prefix is placed before the content. The content has its leading newline
        // trimmed and is colored with the coterie theme color.
        val attachmentFile = ImageUrlUtils.buildReplyPrefix(data)
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        val colorHex = coterie?.space?.theme_color
        // The theme color is used only when the coterie is cached and its hex converts to a
        // non-null color. Otherwise the level-2 title color is used.
        val coterieThemeColor =
            coterie?.let { colorHex?.color() } ?: color(R.color.colorTitleTextLevel2)
        val contentStr = RichTextConverter.buildRichText(
            identifier, ImageUrlUtils.trimLeadingNewlineAndChar(data.content, "\n"),
            coterieThemeColor
        )

        // The content area is hidden only when both the prefix and the content are empty.
        if (contentStr.isNullOrEmpty() && attachmentFile.isNullOrEmpty()) {
            containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility = View.GONE
        } else {
            containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility = View.VISIBLE
            val richText = attachmentFile.append(contentStr)
            containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout)
                .setOnLongClickListener {
                    val contentView = containerView.findViewById<ClickTextView>(R.id.content)
                    pop.show(
                        contentView,
                        identifier,
                        contentStr
                    )
                    false
                }
            containerView.findViewById<ClickTextView>(R.id.content).text = richText
        }

        // An image map without a first entry leaves the image area untouched
        imageTarget?.let { Glide.with(context).clear(it) }
        imageTarget = null
        val images = data.attachments?.images
        if (images != null) {
            // Only the entry under key "0" is displayed; any other entries are ignored.
            val image = images.get("0")
            if (image != null) {
                // Clearing the bitmap first keeps the recycled row from showing the previous
                // reply's image while this one loads.
                containerView.findViewById<AppCompatImageView>(R.id.image).setImageBitmap(null)
                containerView.findViewById<View>(R.id.imageLayout).visibility = View.VISIBLE


                val pic = image.toOneImageSize()
                // The URL is the image URL plus a resize suffix capped from pic.width and the
                // source width and height. The same suffix is reused for the preview below.
                imageTarget = Glide.with(context).asBitmap()
                    .load(
                        image.url + ImageUrlUtils.ossResizeSuffixCapped(
                            pic.width,
                            image.width,
                            image.height
                        )
                    )
                    .apply(GlideOptions.errorOptions)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, glideAnimation: Transition<in Bitmap>?) {
                            val layout = this@CommentViewHolder.containerView.findViewById<View>(R.id.imageLayout)
                            // The image box takes the decoded bitmap's pixel width and height.
                            val params = layout.layoutParams
                            params.width = resource.width
                            params.height = resource.height
                            this@CommentViewHolder.containerView.findViewById<AppCompatImageView>(R.id.image)
                                .setImageBitmap(resource)
                        }

                        // On failure the error drawable replaces the image, and the box keeps its
                        // current size.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            this@CommentViewHolder.containerView.findViewById<AppCompatImageView>(R.id.image)
                                .setImageResource(R.drawable.img_error)
                        }
                    })

                // The GIF marker depends only on the URL ending in ".gif", with case ignored.
                if (image.url.lowercase().endsWith(".gif")) {
                    containerView.findViewById<AppCompatImageView>(R.id.gif).visibility = View.VISIBLE
                } else {
                    containerView.findViewById<AppCompatImageView>(R.id.gif).visibility = View.GONE
                }


                containerView.findViewById<View>(R.id.imageLayout)
                    .setOnClickListener {
                        // The context is cast to Activity, which throws ClassCastException for any
                        // other context. The preview receives a one-item list. queryParams is null
                        // when pic.width is 0 or less, and otherwise it is the thumbnail's resize
                        // suffix.
                        PhotoPreviewActivity.launcher.start(
                            context = context as Activity,
                            imageList = arrayListOf(
                                PhotoPreViewBean(
                                    url = image.url,
                                    original_pic = image.original_pic,
                                    md5 = image.filesize
                                )
                            ),
                            imageUrl = image.url,
                            queryParams = when {
                                pic.width <= 0 -> null
                                else -> ImageUrlUtils.ossResizeSuffixCapped(pic.width, image.width, image.height)
                            }
                        )
                    }
            }
        } else {
            // With no images map at all, the image is cleared and the area collapsed.
            containerView.findViewById<AppCompatImageView>(R.id.image).setImageBitmap(null)
            containerView.findViewById<View>(R.id.imageLayout).visibility = View.GONE
        }

        // Each view registered with addOnClickListener gets the reply as its tag first: the row,
        // the like layout, the content layout and the delete button.
        containerView.setTag(data)
        containerView.findViewById<LinearLayout>(R.id.likeImageLayout).setTag(data)
        addOnClickListener(containerView)
        addOnClickListener(containerView.findViewById<LinearLayout>(R.id.likeImageLayout))
        containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).tag = data
        addOnClickListener(containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout))
        containerView.findViewById<AppCompatImageView>(R.id.avatar)
            .setOnClickListener {
                // Taps on the avatar do nothing when the reply has no author.
                val author = data.author ?: return@setOnClickListener
                ProfileActivity.launch(
                    context as Activity,
                    identifier,
                    author
                )
            }

        // Delete is offered with the coterie-wide permission, to either author, or when the reply grants it
        SingleCoterieCache.instance.getCoterie(identifier)?.permissions?.let {
            // Holders of the coterie-wide permission see delete on every reply.
            if (it.contains(Permissions.delete_topic_and_comment.name)) {
                containerView.findViewById<AppCompatTextView>(R.id.delete).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.delete).tag = data
                addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.delete))
            } else {
                // The IDs are compared with the current member from the same cached coterie.
                val curr = SingleCoterieCache.instance.getCoterie(identifier)?.me
                if (data.author?.id == curr?.id || data.comment_author?.id == curr?.id ||
                    data.permissions.contains(Permissions.delete)
                ) {
                    containerView.findViewById<AppCompatTextView>(R.id.delete).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatTextView>(R.id.delete).tag = data
                    addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.delete))
                } else {
                    containerView.findViewById<AppCompatTextView>(R.id.delete).visibility = View.GONE
                }
            }
        }
    }

    /**
     * With anim false, the view is set statically. A count of 0 shows the "like" label in gray
     * even when liked, a liked count uses the theme color and an unliked count is gray. With anim
     * true, a like plays the animation at 0.55f, and an unlike resets the heart and scrolls to the
     * label or count in gray.
     */
    private fun updateLikes(isLiked: Boolean, likeCount: Int, anim: Boolean) {
        val curr = SingleCoterieCache.instance.getCoterie(identifier)
        val colorHex = curr?.space?.theme_color
        // This fallback is color_C3C3C3, not the title color used for content.
        val currColor =
            curr?.let { colorHex?.color() } ?: color(context, R.color.color_C3C3C3)

        if (!anim) {
            containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout).setLikeState(
                isLiked,
                currColor
            )

            if (likeCount == 0) {
                containerView.findViewById<ScrollText>(R.id.likeScrollText)
                    .showLike(
                        string(context, R.string.like),
                        color(context, R.color.color_C3C3C3),
                        isLiked
                    )
            } else {
                if (isLiked) {
                    containerView.findViewById<ScrollText>(R.id.likeScrollText)
                        .showLike(likeCount.toString(), currColor, isLiked)
                } else {
                    containerView.findViewById<ScrollText>(R.id.likeScrollText).showLike(
                        likeCount.toString(),
                        color(context, R.color.color_C3C3C3),
                        isLiked
                    )
                }
            }
        } else {
            if (isLiked) {
                containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout).playLikeAnim(currColor, 0.55f) {
                    // The count animates only after the heart animation ends, and only when the
                    // text view's liked state is a known false. This prevents a second animation
                    // when it already shows liked.
                    containerView.findViewById<ScrollText>(R.id.likeScrollText).liked.apply {
                        if (this != null && !this) {
                            containerView.findViewById<ScrollText>(R.id.likeScrollText)
                                .animateLike(likeCount.toString(), currColor)
                        }
                    }
                }
            } else {
                containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout).setLikeState(
                    false,
                    currColor
                )
                containerView.findViewById<ScrollText>(R.id.likeScrollText).animateUnlike(
                    if (likeCount == 0) context.string(R.string.like
                    ) else likeCount.toString(),
                    color(context, R.color.color_C3C3C3)
                )
            }
        }
        // Clearing the flag stops a later full rebind of the same reply from replaying the
        // animation.
        reply.isAnimator = false
    }

    /**
     * Runs once per holder, before any bind: it fixes the like text size at 12f and puts the heart
     * view in its reset state.
     */
    init {
        containerView.findViewById<ScrollText>(R.id.likeScrollText).setTextSize(12f)
        containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout).reset()
    }
}
