/*
 * Binds one image chat message into a recycled list row and supports partial rebinds. A payload
 * pass updates only the read count (Int) or the checkbox (Boolean) and then returns early. A full
 * bind sets the selection checkbox from the activity's shared ImChatViewModel and applies the
 * selection limit. It also shows read status for sent group messages and sizes the image to fit a
 * width cap before loading it with Glide. It then sets the send-status overlay, a resend prompt
 * that posts to EventBus, and an avatar tap that checks team membership before opening a profile.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R.id as ViewIds
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.dispatch.TextTypeParams
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.ImPopupWindow
import com.renrorel.german.widget.InterceptView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation

class ImImageViewHolder(view: View) : MoreViewHolder<ViewImageMessage>(view) {
    private val context = view.context
    /**
     * ViewModelProviders.of on the activity gives every holder in the same activity one shared
     * view model, so selection state is common to all rows; the cast fails if the view's context
     * is not an AppCompatActivity.
     */
    private val viewModel = ViewModelProviders.of(itemView.context as AppCompatActivity).get(ImChatViewModel::class.java)

    init {

        // StateListDrawable picks the first state set that matches, so the checked state must be
        // added before the empty catch-all array; in the other order, the unchecked icon would
        // always win.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), context.getSvgDrawable(R.drawable.ic_svg_photo_source_check))
        stateListDrawable.addState(intArrayOf(), context.getSvgDrawable(R.drawable.svg_im_2_topic_unchecked))
        itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).background = stateListDrawable

    }

    private val pop by lazy {
        ImPopupWindow(view.context)
    }

    /**
     * When the LiveData holds no value yet, an empty set is used, so every contains check below is
     * false.
     */
    private fun getCheckedIds(): Set<String> {
        return viewModel.selectedIds.value ?: linkedSetOf()
    }

    override fun bindData(data: ViewImageMessage, payloads: List<Any>) {
        // Payload binds touch only the named views and skip the full bind, so the image is not
        // resized or reloaded.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                when (it) {
                    is Int -> {
                        if (data.success == NimMessage.Status.SendSucc && data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                            // The count is written back onto the message so that a later full bind
                            // shows the same number.
                            data.readcount = it.toInt()
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).visibility = View.VISIBLE
                        }
                    }
                    is Boolean -> {
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).isChecked = getCheckedIds().contains(data.msgId)
                    }
                }
            }
            return
        }

        // Only messages that sent successfully can be selected; both the checkbox and its overlay
        // are disabled otherwise.
        itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).isEnabled = data.success == NimMessage.Status.SendSucc
        itemView.findViewById<InterceptView>(ViewIds.to_image_check_click).isEnabled = data.success == NimMessage.Status.SendSucc

        itemView.findViewById<InterceptView>(ViewIds.to_image_check_click).setVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).setVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).isChecked = getCheckedIds().contains(data.msgId)
        // Taps land on the overlay, which forwards them with performClick. The limit is read from
        // pendingMessages, not selectedIds. With 49 pending, any toggle is allowed. At exactly 50,
        // only a checked box may be toggled, which unchecks it. At 50 with the box unchecked, or
        // above 50, only the limit toast appears.
        itemView.findViewById<InterceptView>(ViewIds.to_image_check_click).setOnClickListener {
            val number = viewModel.pendingMessages.size
            if (number < 50) {
                itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).performClick()
                viewModel.deleteMessage(data.msgId)
            } else if (number == 50 && itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).isChecked) {
                itemView.findViewById<AppCompatCheckBox>(ViewIds.to_image_checkbox).performClick()
                viewModel.deleteMessage(data.msgId)
            } else {
                ToastUtils.show(string(R.string.im_2_topic_image_checkbox_limit))
            }
        }

        // INVISIBLE rather than GONE keeps the status text's space in the layout, so the bubble
        // does not shift between states.
        if (data.success == NimMessage.Status.SendSucc) {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).visibility = View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).visibility = View.INVISIBLE
            }
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.to_image_read_status).visibility = View.INVISIBLE
        }
        // The source is chosen in order. A non-empty local path wins. Otherwise an ext of "GIF" or
        // "gif" (compared lowercased) uses the full url. Anything else uses the thumbnail.
        var uri: Uri = if (data.path.isNotEmpty()) {
            Uri.fromFile(File(data.path))
        } else if (data.ext.toLowerCase(Locale.ROOT) == "gif") {
            Uri.parse(data.url)
        } else {
            Uri.parse(data.thumb)
        }
        // The tag records the path last loaded into this recycled ImageView. For remote URIs,
        // uri.path is only the path part of the URL.
        val imagePath = itemView.findViewById<AppCompatImageView>(R.id.image).getTag(R.id.im_image_url).let {
            if (it == null) {
                ""
            } else it as String
        }
        // When the same path is bound again, sizing and the Glide request are skipped.
        if (imagePath != uri.path) {
            // Fit the image into the bubble bounds, keeping its aspect ratio
            var w: Int
            var h: Int
            // scale is height over width, so a w of 0 makes it Infinity or NaN. Taking a cap of
            // 600 as an example: a 1000x2000 image gives scale 2.0; since 600 < 1200, h becomes
            // 600 and w becomes 300, raised to the minimum width if 300 is below it. A 2000x1000
            // image gives scale 0.5, so w becomes 600 and h becomes 300.
            val scale = data.h.toFloat() / data.w

            if (ImConfig.getMaxImageShowWidth().toInt() < (ImConfig.getMaxImageShowWidth().toInt() * scale).toInt()) {
                h = ImConfig.getMaxImageShowWidth().toInt()
                w = (ImConfig.getMaxImageShowWidth().toInt() / scale).toInt()
                if (w < ImConfig.getMinImageShowWidth()) {
                    w = ImConfig.getMinImageShowWidth().toInt()
                    h = ImConfig.getMaxImageShowWidth().toInt()
                }
            } else {
                w = ImConfig.getMaxImageShowWidth().toInt()
                h = (ImConfig.getMaxImageShowWidth().toInt() * scale).toInt()
            }
            // If the int truncation leaves h at 0, the height-capped formula is used instead.
            if (h == 0) {
                h = ImConfig.getMaxImageShowWidth().toInt()
                w = (ImConfig.getMaxImageShowWidth().toInt() / scale).toInt()
            }

            // This applies the same retry, in the other direction, when w ends up 0.
            if (w == 0) {
                w = ImConfig.getMaxImageShowWidth().toInt()
                h = (ImConfig.getMaxImageShowWidth().toInt() * scale).toInt()
            }

            itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.height = h
            itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.width = w

            // The cover is sized like the image so that the sending or failed shade overlays
            // exactly the picture.
            itemView.findViewById<View>(ViewIds.cover).layoutParams.height = h
            itemView.findViewById<View>(ViewIds.cover).layoutParams.width = w

            // The tag is stored before loading so that the next bind of this view can compare
            // against it.
            itemView.findViewById<AppCompatImageView>(R.id.image).setTag(R.id.im_image_url, uri.path)

            // Glide center-crops first and then rounds the corners with radius 8; the same
            // placeholder serves while loading and on error.
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.image))
                .load(uri)
                .apply(RequestOptions().transforms(CenterCrop(), RoundTransformation(8.0f)).placeholder(R.drawable.feed_image_placeholder).error(R.drawable.feed_image_placeholder))
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.image))
        }
        // The message is attached on every bind because the view is recycled and would otherwise
        // carry the previous row's message.
        itemView.findViewById<AppCompatImageView>(R.id.image).setTag(R.id.image, data)
        addOnClickListener(itemView.findViewById<AppCompatImageView>(R.id.image))

        // Sent hides the error icon, progress bar and cover. Sending shows the progress bar and
        // cover. SendFail shows the error icon and cover. Any other status leaves these views as
        // the previous binding set them.
        if (data.success == NimMessage.Status.SendSucc) {
            itemView.findViewById<AppCompatImageView>(ViewIds.to_image_error).visibility = View.GONE
            itemView.findViewById<MaterialProgressBar>(ViewIds.to_progress_bar).visibility = View.GONE
            itemView.findViewById<View>(ViewIds.cover).setVisible(false)
        } else if (data.success == NimMessage.Status.Sending) {
            itemView.findViewById<AppCompatImageView>(ViewIds.to_image_error).visibility = View.GONE
            itemView.findViewById<MaterialProgressBar>(ViewIds.to_progress_bar).visibility = View.VISIBLE
            itemView.findViewById<View>(ViewIds.cover).setVisible(true)
        } else if (data.success == NimMessage.Status.SendFail) {
            itemView.findViewById<AppCompatImageView>(R.id.to_image_error).setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_im_send_error))
            itemView.findViewById<AppCompatImageView>(ViewIds.to_image_error).visibility = View.VISIBLE
            itemView.findViewById<MaterialProgressBar>(ViewIds.to_progress_bar).visibility = View.GONE
            itemView.findViewById<View>(ViewIds.cover).setVisible(true)
        }

        // Tapping the error icon asks for confirmation; confirming posts the local path and the
        // message on the default EventBus. Nothing happens when the context is not an
        // AppCompatActivity.
        itemView.findViewById<AppCompatImageView>(ViewIds.to_image_error).setOnClickListener {
            (itemView.context as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
                AskDialog.getAskDialog().apply {
                    title = string(R.string.im_resend_message)
                    sureClick(string(R.string.im_resend)) {
                        EventBus.getDefault().post(TextTypeParams(data.path, data))
                    }
                    show(fragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
        // With a null user, the badge and avatar keep whatever the recycled row showed before.
        data.user?.let {
            it.role.bindRoleBadge(itemView.findViewById(R.id.to_image_badge), 40, it.level, itemView.findViewById(R.id.levelIcon))
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(R.id.to_image_head_image)).load(it.avatarUrl).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(CircleTransformation()).into(itemView.findViewById<AppCompatImageView>(R.id.to_image_head_image))
        }

        itemView.findViewById<AppCompatImageView>(ViewIds.to_image_head_image).setOnClickListener {
            // This runs two async lookups in order. The first checks that the current user is
            // still in the team; only then is the sender's member record fetched and the profile
            // opened. A null member at either step is ignored, and the cast assumes the host is
            // ImChatActivity.
            TeamSessionManager.fetchSelfMemberAsync(data.sessionId, object : ConversationChangeListener {
                override fun onConversationChanged(memberInfo: TeamMemberInfo?) {
                    memberInfo?.let {
                        if (it.isInTeam) {
                            TeamSessionManager.fetchMemberAsync(data.sessionId, data.userId, object : ConversationChangeListener {
                                override fun onConversationChanged(memberInfo: TeamMemberInfo?) {
                                    memberInfo?.let {
                                        (itemView.context as ImChatActivity).openUserProfile(it.userId)
                                    }
                                }
                            })

                        } else {
                            ToastUtils.show(itemView.context, MyApp.instance.string(R.string.im_not_in_team))
                        }
                    }
                }
            })
        }

        // The image also takes long clicks, registered after its click listener and message tag
        // are set.
        addOnLongClickListener(itemView.findViewById<AppCompatImageView>(R.id.image))

    }


}
