/*
 * Binds one NewNotify into a list row: the interacting user's avatar and role badge, a title
 * wrapped to fit the row, body and topic rich text, a time-ago label, and a thumbnail area that
 * changes with the attachment type. bindData is the entry point. A rebind with payloads only
 * recolours the background for read state, and a full bind runs the helper methods in a set order.
 * Views come from a, which caches findViewById results by id in viewCache for the life of the
 * holder. Avatar and row clicks are throttled to 1000 ms and tied to the activity lifecycle, so
 * the context must be an AppCompatActivity.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.extension.notDoubleClick
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.extension.visible
import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.NotifyAttachmentInfo
import com.renrorel.german.model.NotifyAttachmentInfoType
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.bodyAttachment
import com.renrorel.german.model.body
import com.renrorel.german.model.content
import com.renrorel.german.model.isRead
import com.renrorel.german.model.title
import com.renrorel.german.model.titleTips
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.notify.NewNotifyHolder
import com.renrorel.german.utils.FileIconColors
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.roleFromValue
import com.renrorel.german.widget.ClickLinkMovementMethod as ClickableMovementMethod
import com.renrorel.german.widget.EllipsizingTextView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus
import com.werb.library.annotation.MoreInject
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation

/**
 * Holder for one notification row; identifier is shared by the profile launch, the coterie cache
 * lookup and the rich text built for the body and topic.
 */
class NotifyCardHolder(containerView: View) :
    MoreViewHolder<NewNotify>(containerView) {
    /**
     * Filled under the name "identifier" through MoreInject; the declared empty value is what the
     * code sees if nothing is injected.
     */
    @MoreInject("identifier")
    private val identifier = ""

    private val context: Context = containerView.context
    /**
     * Overwritten on every full bind by buildContentText before it is read, so the starting 14 is
     * never used for splitting.
     */
    private var maxTextLength = 14

    /**
     * Creates the cache on first use; a null lookup result is stored too, but because the stored
     * value is null the next call for that id searches again.
     */
    override fun a(viewId: Int): View? {
        if (viewCache == null) viewCache = hashMapOf()

        var view = viewCache!![viewId]
        if (view == null) {
            // If containerView gives null, this lookup returns null, and the caller's cast then
            // throws.
            view = containerView ?: return null
            view = view.findViewById(viewId)
            viewCache!![viewId] = view
        }

        return view
    }

    /**
     * Kept across binds, so a recycled row reuses the same view references instead of searching
     * the hierarchy again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * A non-empty payload list means only the read state changed, so the rest of the row is left
     * as the last full bind drew it.
     */
    override fun bindData(data: NewNotify, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            // Items that are not NewNotify are dropped; if several remain, each one sets the
            // background and the last one decides the colour.
            payloads.mapNotNull { it as? NewNotify }
                .forEach {
                    if (!it.isRead) {
                        containerView.setBackgroundColor(context.color(R.color.color_FF0458_3))
                    } else {
                        containerView.setBackgroundColor(context.color(R.color.colorWindowBg))
                    }
                }
            // Returning here also skips the click subscriptions, so the handlers from the last
            // full bind stay in place.
            return
        }

        // If interact is set but has no avatar, this block changes none of the four views, so
        // their visibility stays as a previous bind left it.
        data.interact?.let { user ->
            user.avatar?.let {
                (a(R.id.avatar) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.icon) as AppCompatImageView).visibility = View.GONE
                // The `!!` throws if the layout has no avatarLayoutGroup, and the group is hidden
                // on both paths.
                a(R.id.avatarLayoutGroup)!!.visibility = View.GONE
                (a(R.id.badge) as AppCompatImageView).visibility = View.VISIBLE

                // The resize suffix is computed from the avatar view, so the server returns an
                // image scaled to that view.
                GlideLoader.with(context)
                    .load(it + ImageUrlUtils.ossResizeSuffixForView(a(R.id.avatar) as AppCompatImageView))
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(a(R.id.avatar) as AppCompatImageView)

                // The number 44 is passed to the role helper as it stands.
                val role = user.role.roleFromValue()
                role.bindRoleBadge(a(R.id.badge) as AppCompatImageView, 44)
            }
        } ?: run {
            (a(R.id.avatar) as AppCompatImageView).visibility = View.GONE
            (a(R.id.icon) as AppCompatImageView).visibility = View.GONE
            a(R.id.avatarLayoutGroup)!!.visibility = View.GONE
            (a(R.id.badge) as AppCompatImageView).visibility = View.GONE
        }

        (a(R.id.avatar) as AppCompatImageView).notDoubleClick(1000).subscribe {
            (data.interact?.memberId ?: "").takeIf { it.isNotEmpty() }?.let {
                // Runs only when memberId is present and non-empty; the view's context is cast to
                // Activity, which throws for any other context.
                ProfileActivity.launch(
                    (a(R.id.avatar) as AppCompatImageView).context as Activity,
                    identifier,
                    UserInfo().apply { id = it })
            }
        }.bindToActivityLifecycle(context as AppCompatActivity)

        (a(R.id.title) as EmojiAppCompatTextView).text = buildContentText(data)

        // bindContent must run before bindAttachment, because bindAttachment puts a fallback label
        // in topic only when bindContent left it blank.
        bindContent(data)
        bindAttachment(data.attachment)

        with(a(R.id.time) as EmojiAppCompatTextView) {
            // createTime is formatted relative to now, so the label is only as fresh as the last
            // bind.
            text = TimeFormatUtils.formatTimeAgo(data.createTime)
        }

        with(a(R.id.container) as ConstraintLayout) {
            notDoubleClick(1000)
                .subscribe {
                    // With no redirect the tap does nothing at all, and no NewNotifyHolder event
                    // is posted.
                    val deepLink = data.redirect
                    if (deepLink.isNullOrEmpty()){
                        return@subscribe
                    }
                    DeepLinkRouter(context).handleDeepLink(deepLink)

                    // The event is posted 500 ms after the deep link has been handed to the
                    // router, not at the moment of the tap.
                    Handler().postDelayed({
                        EventBus.getDefault().post(NewNotifyHolder(data))
                    }, 500)
                }
                .bindToActivityLifecycle(this@NotifyCardHolder.context)
        }
        // A full bind uses color_00bcb8_3 for unread rows, while the payload path uses
        // color_FF0458_3.
        if (!data.isRead) {
            containerView.setBackgroundColor(context.color(R.color.color_00bcb8_3))
        } else {
            containerView.setBackgroundColor(context.color(R.color.colorWindowBg))
        }
        // Stores the bound notification on the row view so that code holding only the view can
        // read it back.
        containerView.tag = data

        // The delete view's clicks go to the adapter's listener instead of being handled here.
        addOnClickListener(a(R.id.delete) as AppCompatTextView)
    }
    /**
     * Computes how many characters fit on one line from the width of a single glyph. For example,
     * a 1080 px screen at density 3 with an attachment gives 1080 − 570 − 36 = 474 px; at a 42 px
     * glyph width that allows 11 characters, or 17 without an attachment.
     */
    private fun buildContentText(data: NewNotify): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val text = data.title().orEmpty()

        // Measured with the title's own paint, so font size and typeface changes move the limit.
        val textWidth= measureCharWidth(a(R.id.title) as EmojiAppCompatTextView)
        "one width = $textWidth".logErrorDefaultTag()
        // The attachment thumbnail takes extra space, so rows with an attachment keep 190 dp of
        // margin rather than 110 dp.
        val screenWidth = context.getScreenWidth() - context.dp2px(190f)
        val screenWidthOne = context.getScreenWidth() - context.dp2px(110f)
        if (data.attachment != null) {
            // A zero glyph width makes the division infinite, toInt then gives Int.MAX_VALUE, and
            // the title is never split.
            maxTextLength = ((screenWidth - context.dp2px(12f))/textWidth).toInt()
        }else{
            maxTextLength = ((screenWidthOne - context.dp2px(12f))/textWidth).toInt()
        }

        // Only the first line is bounded; the text after the break is appended whole and left to
        // the view to wrap.
        if (text.length > maxTextLength) {
            // When the notification has no interact user or no nickname, the title is split at the
            // per-line limit.
            data.interact?.nickname?.let { username ->
                val usernameIndex = text.indexOf(username)
                val expectedUsername = if (usernameIndex < 0) ""
                else {
                    val username0 = text.substring(0, usernameIndex + username.length)
                    ellipsize(username0, maxTextLength-1)
                }

                // Empty when the nickname is not in the title or when ellipsize returns nothing,
                // and both cases fall back to a plain split.
                if (expectedUsername.isEmpty()) {
                    //找不到昵称时按单行最大字数换行
                    builder.append(text.substring(0, maxTextLength))
                    builder.append("\n" + text.substring(maxTextLength))
                } else {
                    builder.append(expectedUsername)
                    // trim removes the space that usually follows the nickname, so the second line
                    // does not start with a blank.
                    builder.append("\n" + text.substring(usernameIndex + username.length).trim())
                }
            } ?: run {
                builder.append(text.substring(0, maxTextLength))
                builder.append("\n" + text.substring(maxTextLength))
            }
        } else {
            builder.append(text)
        }

        // The movement method lets the appended image span receive taps; without it the tip icon
        // would not react.
        if ((data.titleTips()?: "").isNotEmpty()) {
            (a(R.id.title) as EmojiAppCompatTextView).movementMethod = ClickableMovementMethod.getInstance()
            builder.append(" ").append(
                ImageUrlUtils.buildImagePartText(context.getSvgDrawable(R.drawable.svg_tip_info)) {
                    (itemView.context as? AppCompatActivity)?.supportFragmentManager?.apply {
                        // The tips text becomes the dialog title, shown with a single button and
                        // tagged with the dialog class name.
                        val tipDialog = AskDialog.create()
                        tipDialog.title = data.titleTips()
                        tipDialog.singleButton = true
                        tipDialog.show(this, AskDialog::class.java.simpleName)
                    }
                }
            )
        }

        return builder
    }
    /**
     * Treats every character as being as wide as one full-width glyph, so for narrower Latin text
     * the limit comes out lower than what actually fits.
     */
    private fun measureCharWidth(textView: TextView):Float{
        val text = "发"
        return textView.paint.measureText(text)
    }

    private fun bindContent(data: NewNotify) {
        // Body width is fixed in advance so the ellipsizing view can measure before layout, and
        // the end text uses the coterie theme colour, which may be null if the cache has no
        // coterie.
        val body = a(R.id.body) as EllipsizingTextView
        val coterie = SingleCoterieCache.getCoterie(identifier)
        val coterieTheme = coterie?.space?.theme_color
        body.setEndTextColor(coterieTheme)
        val avatarLayout = a(R.id.avatarLayout) as RelativeLayout
        // 198 dp is reserved when the avatar block is shown and 112 dp when it is hidden, and the
        // width is read from its current visibility.
        if (avatarLayout.visibility == View.VISIBLE) {
            body.setFixedWidth(context.screenWidth() - context.dp2px(198f))
        } else {
            body.setFixedWidth(context.screenWidth() - context.dp2px(112f))
        }
        val bodyContent = normalizeText(data.body())
        val richBody =
            RichTextConverter.buildRichText(
                identifier,
                bodyContent,
                body.currentTextColor,
                false,
                false,
                clickable = false
            )

        // The image marker is tinted with the accent colour, and tapping it opens the attachment's
        // url in the photo preview.
        data.bodyAttachment()?.run {
            richBody.append(
                ImageUrlUtils.buildCommentImageText(
                    context.color(
                        R.color.colorAccent
                    )
                ) {
                    previewPhoto(url)
                }
            )
        }

        // Hidden only when both the text and the image marker are absent.
        body.visible(richBody.isNotEmpty())
        body.text = richBody

        // The topic is built the same way from content(); bindAttachment may later replace a blank
        // result with a type label.
        val richTopic =
            RichTextConverter.buildRichText(
                identifier,
                normalizeText(data.content()),
                (a(R.id.topic) as EmojiAppCompatTextView).currentTextColor,
                false,
                false,
                clickable = false
            )

        with(a(R.id.topic) as EmojiAppCompatTextView) {
            visible(richTopic.isNotEmpty())
            text = richTopic
        }
    }

    /**
     * Does nothing for a non-Activity context; the preview gets one photo, and the same url is
     * given as the photo to show first.
     */
    private fun previewPhoto(url: String) {
        if (context is Activity) {
            PhotoPreviewActivity.start(
                context,
                arrayListOf(
                    PhotoPreViewBean(url, "0")
                ),
                url
            )
        }
    }

    private fun bindAttachment(attachment: NotifyAttachmentInfo?) {
        if (attachment != null) {
            // Any pending or finished load on the thumbnail is cleared first, so a recycled row
            // does not show the previous notification's image.
            GlideLoader.with(context).clear(a(R.id.thumb) as AppCompatImageView)
            (a(R.id.thumbLayout) as FrameLayout).visibility = View.VISIBLE
            //图片
            if (attachment.type == NotifyAttachmentInfoType.image.value) {
                (a(R.id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                (a(R.id.file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.default_file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.thumb) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.video) as AppCompatImageView).visibility = View.GONE
                // Image and video both load the attachment url into thumb with a centre crop and
                // rounded corners.
                GlideLoader.with(context)
                    .load(attachment.url + ImageUrlUtils.ossResizeSuffixForView(a(R.id.thumb) as AppCompatImageView))
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .into(a(R.id.thumb) as AppCompatImageView)
                // Falls back to the image label only when bindContent produced no topic text.
                if ((a(R.id.topic) as EmojiAppCompatTextView).text.isBlank()) {
                    (a(R.id.topic) as EmojiAppCompatTextView).text = context.string(R.string.image_notify)
                }
                //文件
            } else if (attachment.type == NotifyAttachmentInfoType.file.value) {
                (a(R.id.file) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.thumb) as AppCompatImageView).visibility = View.GONE
                (a(R.id.video) as AppCompatImageView).visibility = View.GONE
                // The shape is tinted by file type using SRC_IN, so only its opaque pixels take
                // the colour.
                val background = context.shapeDrawable(R.drawable.widget_view_feed_file)

                val fileType = FileData.getFileTypeByMimeType(attachment.contentType)
                background.setColorFilter(
                    context.color(
                        FileIconColors.getColorForType(fileType)
                    ), PorterDuff.Mode.SRC_IN
                )
                with(a(R.id.file) as AppCompatImageView) {
                    setBackground(background)
                }
                val fileTypeText = FileData.getFileTypeByMimeType(attachment.contentType)
                // A "?" result means the MIME type was not recognised, so the generic file icon is
                // shown instead of a type label.
                if (fileTypeText == "?") {
                    (a(R.id.default_file) as AppCompatImageView).visibility = View.VISIBLE
                    (a(R.id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                } else {
                    (a(R.id.fileType) as EmojiAppCompatTextView).visibility = View.VISIBLE
                    (a(R.id.default_file) as AppCompatImageView).visibility = View.GONE
                    (a(R.id.fileType) as EmojiAppCompatTextView).text = fileTypeText
                }

                if ((a(R.id.topic) as EmojiAppCompatTextView).text.isBlank()) {
                    (a(R.id.topic) as EmojiAppCompatTextView).text = context.string(R.string.file_notify)
                }
                //音频
            } else if (attachment.type == NotifyAttachmentInfoType.audio.value) {
                (a(R.id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                (a(R.id.file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.default_file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.thumb) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.video) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.thumb) as AppCompatImageView).setBackgroundDrawable(null)
                (a(R.id.thumb) as AppCompatImageView).setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_notify_audio))
                (a(R.id.video) as AppCompatImageView).setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_audio_voice))
                if ((a(R.id.topic) as EmojiAppCompatTextView).text.isBlank()) {
                    (a(R.id.topic) as EmojiAppCompatTextView).text = context.string(R.string.audio_notify)
                }
                //视频
            } else if (attachment.type == NotifyAttachmentInfoType.video.value) {
                (a(R.id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                (a(R.id.file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.default_file) as AppCompatImageView).visibility = View.GONE
                (a(R.id.thumb) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.video) as AppCompatImageView).setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_notify_video))
                (a(R.id.video) as AppCompatImageView).visibility = View.VISIBLE
                // Video shows a still loaded from the attachment url, with the play icon set as
                // the video view's background.
                GlideLoader.with(context)
                    .load(attachment.url + ImageUrlUtils.ossResizeSuffixForView(a(R.id.thumb) as AppCompatImageView))
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .into(a(R.id.thumb) as AppCompatImageView)
                if ((a(R.id.topic) as EmojiAppCompatTextView).text.isBlank()) {
                    (a(R.id.topic) as EmojiAppCompatTextView).text = context.string(R.string.video_notify)
                }
            } else {
                (a(R.id.thumbLayout) as FrameLayout).visibility = View.GONE
            }
        } else {
            (a(R.id.thumbLayout) as FrameLayout).visibility = View.GONE
        }
    }
}
