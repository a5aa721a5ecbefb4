/*
 * Binds one lesson comment into a recycled list row: author avatar, badge, level, name, time,
 * text, nested replies, an optional attached image and an admin-only delete button. The coterie id
 * comes from injection, not from the comment, and drives repository lookups for theme colour and
 * admin state. Every view's visibility is set on both branches, so a reused row never keeps the
 * previous comment's state. Clicks on the row, content, replies and delete button go back to the
 * adapter through addOnClickListener, with the comment stored in each view's tag. Image clicks go
 * to LessonImageClickListener and expired admins get RenewPayClickListener.
 */
package com.renrorel.german.ui.course

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.german.SingleCoterieCache as CoterieStore
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.one as feedImageSize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.extension.levelIcon as setLevelIcon
import com.renrorel.german.extension.setVipNickName as setNameText
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.ReplyGroupView
import com.renrorel.german.widget.TextExtraSpaceContainer2
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions as ImageLoadOptions
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import java.util.Locale
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_comment_item)
class LessonCommentViewHolder(override val containerView: View) :
    MoreViewHolder<LessonComment>(containerView) {

    /**
     * Internal so LessonImageClickListener can reach it; both it and this holder cast it to
     * Activity to start screens, so the row must be inflated with an Activity context.
     */
    internal val context = containerView.context

    /**
     * Filled by the adapter's injection under the key "identifier". It stays empty until then, so
     * repository lookups done with it before injection find no coterie.
     */
    @MoreInject("identifier")
    private var coterieId = ""

    fun getCoterieId(): String {
        return coterieId
    }

    /**
     * Keeps the Glide target of the current attachment load so the next bind can cancel it.
     * Without this, a slow load for an earlier comment could finish into this reused row.
     */
    private var imageTarget: SimpleTarget<Bitmap>? = null


    /**
     * Recomputes every part of the row from data on each call. Payloads are ignored, so a partial
     * update rebinds everything.
     */
    override fun bindData(
        data: LessonComment,
        payloads: List<Any>
    ) {
        val layout_like_image_layout = containerView.findViewById<LinearLayout>(R.id.likeImageLayout)
        // The like-image strip is hidden in every bind.
        layout_like_image_layout.setVisibleOrGone(false)
        val tvDelete = containerView.findViewById<AppCompatTextView>(R.id.delete)
        tvDelete.text = string(R.string.delete)

        // The badge is only bound when a role exists. With no role, the badge is hidden.
        if (data.memberInfo.role == null) {
            containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.GONE
        }
        data.memberInfo.role?.let { role ->
            role.bindRoleBadge(
                containerView.findViewById<AppCompatImageView>(R.id.badge),
                38
            )
        }


        containerView.findViewById<AppCompatImageView>(R.id.levelIcon)
            .setLevelIcon(data.memberInfo)

        // The request URL is the avatar URL with a resize suffix worked out from the avatar view,
        // so the server returns a scaled image. It is cropped to a circle, with the default head
        // shown until it loads.
        GlideLoader.load(containerView.findViewById<AppCompatImageView>(R.id.avatar))
            .load(
                "${data.memberInfo.avatar.url}${ImageUrlUtils.ossResizeSuffixForView(
                    containerView.findViewById<AppCompatImageView>(
                        R.id.avatar
                    )
                )}"
            )
            .transform(
                CircleTransformation()
            )
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(containerView.findViewById<AppCompatImageView>(R.id.avatar))

        // The nickname is cut to 10 for VIP members and 11 for others before display. A missing
        // nickname becomes an empty string, and the VIP flag defaults to false.
        containerView.findViewById<EmojiAppCompatTextView>(R.id.user_name).setNameText(
            data.memberInfo?.is_vip ?: false,
            data.memberInfo?.nickname?.ellipsize(
                if (data.memberInfo?.is_vip == true)
                    10
                else
                    11
            ) ?: "",
            coterieId
        )

        // Both branches set a colour, so a non-VIP row reused after a VIP row doesn't keep the
        // accent colour.
        if (data.memberInfo?.is_vip == true) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.user_name).setTextColor(
                    color(R.color.colorAccent)
                )
            } else {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.user_name).setTextColor(
                    color(R.color.colorTitleTextLevel1)
                )
        }

        containerView.findViewById<EmojiAppCompatTextView>(R.id.post_date).text =
            TimeFormatUtils.formatChatTime(data.createTime.toDouble())

        val spannableStringBuilder = ImageUrlUtils.buildLessonReplyPrefix(data)
        val coterieDetail = CoterieStore.coterieRepository.getCoterie(coterieId)
        // Uses the coterie's space theme colour for links in the rich text. If the coterie, space
        // or theme colour is missing, it falls back to the level-1 title colour.
        val themeColor = coterieDetail?.space?.theme_color?.color() ?:
                        color(R.color.colorTitleTextLevel1)

        // The comment text is normalized and a leading newline is trimmed before being converted
        // into rich text tied to this coterie.
        val richText = RichTextConverter.buildRichText(
            coterieId,
            ImageUrlUtils.trimLeadingNewlineAndChar(data.commentStr?.normalizeText(), "\n"),
            color = themeColor
        )

        // The content block is hidden only when both the reply prefix and the rich text are empty.
        // If either has content, prefix plus text, trimmed, is shown. For example, an empty prefix
        // with "Hi" shows "Hi".
        if (richText.isNullOrEmpty() || spannableStringBuilder.isEmpty()) {
            if (richText.isNullOrEmpty() && spannableStringBuilder.isEmpty()) {
                containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                        View.GONE
            } else {
                containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                        View.VISIBLE
                containerView.findViewById<ClickTextView>(R.id.content).setText(
                    spannableStringBuilder.append(richText).trim()
                )
            }
        } else {
                containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                        View.VISIBLE
                containerView.findViewById<ClickTextView>(R.id.content).setText(
                    spannableStringBuilder.append(richText)
                        .trim()
                )
        }

        // Replies are hidden when the list is null or empty. Otherwise the group gets the children
        // and the total reply count, and any image tapped inside a reply opens a one-photo
        // preview.
        if (data.children.isNullOrEmpty()) {
            containerView.findViewById<ReplyGroupView>(R.id.replyLayout).visibility = View.GONE
        } else {
            containerView.findViewById<ReplyGroupView>(R.id.replyLayout).visibility = View.VISIBLE
            containerView.findViewById<ReplyGroupView>(R.id.replyLayout).bindLessonComments(
                coterieId,
                data.children,
                data.replyCount
            ) { url ->
                PhotoPreviewActivity.PreviewLauncher.start(
                    context as Activity,
                    arrayListOf(
                        PhotoPreViewBean(
                            url.url,
                            url.original_pic,
                            url.filesize
                        )
                    ),
                    currentPath = url.url
                )
            }
        }

        // The old request must be cleared before a new one starts or before the row is hidden, so
        // a stale bitmap can't arrive later.
        imageTarget?.let { Glide.with(containerView).clear(it) }
        imageTarget = null
        // Only the image stored under key "0" in the attachment map is shown; any others are
        // ignored here.
        val image = data.attachment?.images?.get("0")
        if (image != null) {
            // The bitmap is blanked first, so the previous comment's picture doesn't show while
            // the new one loads.
            containerView.findViewById<AppCompatImageView>(R.id.image).setImageBitmap(null)
            containerView.findViewById<View>(R.id.imageLayout).visibility = View.VISIBLE
            // Its width caps the resize suffix, both for this load and for the preview opened on
            // click.
            val size = image.feedImageSize()

            imageTarget = GlideLoader.load(
                containerView.findViewById<AppCompatImageView>(R.id.image)
            ).asBitmap()
                .load(
                    image.url + ImageUrlUtils.ossResizeSuffixCapped(
                        size.width,
                        image.width,
                        image.height
                    )
                )
                .apply(
                    ImageLoadOptions.errorOptions
                )
                .into(
                    object : SimpleTarget<Bitmap>() {
                        // Replaces the picture with the error image when the load fails.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            containerView.findViewById<AppCompatImageView>(R.id.image)
                                .setImageResource(
                                    R.drawable.img_error
                                )
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // Sizes the image container to the decoded bitmap's pixel width and
                            // height before showing it.
                            containerView.findViewById<View>(R.id.imageLayout).layoutParams.apply {
                                width = resource.width
                                height = resource.height
                            }

                            containerView.findViewById<AppCompatImageView>(R.id.image)
                                .setImageBitmap(resource)
                        }
                    }
                )
            // Marks GIFs by URL extension, ignoring case through Locale.ROOT, so "a.GIF" also
            // shows the badge.
            if (image.url.toLowerCase(Locale.ROOT)
                    .endsWith(
                        ".gif"
                    )
            ) {
                containerView.findViewById<AppCompatImageView>(R.id.gif).visibility =
                        View.VISIBLE
            } else {
                containerView.findViewById<AppCompatImageView>(R.id.gif).visibility =
                        View.GONE
            }

            // A new listener is created on each bind, so a click always previews the image bound
            // most recently.
            containerView.findViewById<View>(R.id.imageLayout).setOnClickListener(
                LessonImageClickListener(image, size, this)
            )
        } else {
            // With no attachment, the image is blanked and its container removed from layout.
            containerView.findViewById<AppCompatImageView>(R.id.image).setImageBitmap(null)
            containerView.findViewById<View>(R.id.imageLayout).visibility = View.GONE
        }

        // Opens the author's profile within this coterie, passing the member info of this comment.
        containerView.findViewById<AppCompatImageView>(R.id.avatar).setOnClickListener {
            ProfileActivity.Launcher.launch(
                context as Activity,
                coterieId,
                data.memberInfo
            )
        }

        // Delete shows only when the current user is an admin of this coterie. An expired admin
        // sees the button, but tapping it only shows the renew message.
        if ((CoterieStore.coterieRepository.getCoterie(coterieId)?.me)?.isAdmin == true) {
            containerView.findViewById<AppCompatTextView>(R.id.delete).visibility =
                    View.VISIBLE
            val coterieRepository = CoterieStore.coterieRepository.getCoterie(coterieId)
            if (coterieRepository?.me?.expired == true) {
                containerView.findViewById<AppCompatTextView>(R.id.delete).setOnClickListener(
                    RenewPayClickListener
                )
            } else {
                // The tag lets the adapter's click handler find which comment to delete.
                containerView.findViewById<AppCompatTextView>(R.id.delete).tag = data
                addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.delete))
            }
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.delete).visibility = View.GONE
        }

        // Row, content and reply views all carry the comment as tag, so the adapter can read it
        // from whichever view was clicked.
        containerView.tag = data
        containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).tag = data
        containerView.findViewById<ReplyGroupView>(R.id.replyLayout).tag = data
        addOnClickListener(containerView)
        addOnClickListener(containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout))
        addOnClickListener(containerView.findViewById<ReplyGroupView>(R.id.replyLayout))
    }
}
