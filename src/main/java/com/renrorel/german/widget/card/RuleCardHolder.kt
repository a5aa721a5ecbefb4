/*
 * Binds one RuleSingle row of a grades list. It sets the title, a description hint icon, a
 * completion status or an action button, a limit summary styled with BoldColorSpan, and a rule
 * icon tinted with the coterie theme color. The coterie comes from SingleCoterieCache by coterieId
 * through lazies that read the id once, so coterieId must hold its value before anything touches
 * them. The rule_code branch picks the icon and what the action button opens: the home feed, a
 * partition feed, a check-in note list, the topic editor or a share dialog. The holder itself
 * receives the share dialog's selection and sends it through ShareDispatcher, loading icon bytes
 * on a worker thread for WeChat targets.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.LimitInfo
import com.renrorel.german.api.response.RuleSingle
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Role
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.feed.CoterieQRCodeShareActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.GiveVipDialog
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findActivity
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.withIdentifier as replacePlaceholder
import com.renrorel.german.extension.isVisibility as setVisible
import com.werb.library.MoreViewHolder
import java.lang.ref.WeakReference
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

/**
 * The holder also implements the share item callback, so the dialog it opens in showShareDialog
 * reports the chosen target back to onShareSelected.
 */
@LayoutID(R.layout.layout_my_grades_item)
class RuleCardHolder(override val containerView: View) : MoreViewHolder<RuleSingle>(containerView),
    ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {


    /**
     * Read once by the coterie lazy and, through it, by color; changing it after first access does
     * not refresh the cached coterie or the tint.
     */
    @MoreInject("identifier")
    var coterieId = ""
        private set

    /**
     * Kept so onShareSelected can dismiss the dialog; each showShareDialog call replaces it with a
     * new one.
     */
    private var shareDialog: ShareTopicDialog? = null

    /**
     * Resolved once per holder and may be null; every use below goes through safe calls, an elvis
     * fallback or an early return.
     */
    private val coterieDetailResponse by lazy {
        SingleCoterieCache.getCoterie(coterieId)
    }

    /**
     * Internal so BoldColorSpan can read it while drawing. Falls back to the app accent color when
     * the coterie, its space or theme_color is missing.
     */
    internal val color: Int by lazy {
        coterieDetailResponse?.space?.theme_color?.color()
            ?: MyApp.instance.color(R.color.colorAccent)
    }

    /**
     * Null when the view's context is not an AppCompatActivity, and then the invite button does
     * nothing. The provider is scoped to the activity, so holders in the same activity share one
     * PermissionsViewModel.
     */
    private val mPermissionViewModel by lazy {
        if (containerView.context is AppCompatActivity)
            ViewModelProviders.of(
                containerView.context as AppCompatActivity,
                PermissionsViewModel.PermissionsViewModelFactory()
            )[PermissionsViewModel::class.java]
        else null
    }

    /**
     * Holders are recycled, so each bind sets the background, texts, visibility and action
     * listener again instead of relying on what an earlier row left behind.
     */
    override fun bindData(data: RuleSingle, payloads: List<Any>) {
        containerView.setBackgroundColor(MyApp.instance.color(R.color.colorWindowBg))
        containerView.findViewById<AppCompatTextView>(ViewIds.grades_title).text = data.rule_name

        // The hint icon is shown only when there is description text for the dialog it opens.
        containerView.findViewById<AppCompatImageView>(ViewIds.description).setVisible(data.description.isNotBlank())

        // While data.visible is true, exactly one of goAction and ruleStatus shows: the button
        // while complete_msg is blank, the status text otherwise. When visible is false both are
        // hidden. The rule_code branch below may still hide goAction.
        containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(data.complete_msg.isBlank() && data.visible)
        containerView.findViewById<AppCompatTextView>(ViewIds.ruleStatus)
            .setVisible(data.complete_msg.isNotBlank() && data.visible)
        containerView.findViewById<AppCompatTextView>(ViewIds.ruleStatus).text = data.complete_msg

        // The cast relies on the resource being a GradientDrawable. The stroke is 1dp converted to
        // pixels, in the theme color.
        containerView.findViewById<AppCompatTextView>(ViewIds.goAction)
            .background = (MyApp.instance.shapeDrawable(R.drawable.my_grades_action_bg) as GradientDrawable).apply {
            setStroke(MyApp.instance.dp2px(1f), color)
            // about 30% opacity
            alpha = 77
        }

        containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setTextColor(color)

        // Rebuilt on every bind because the spans depend on this row's limit list.
        containerView.findViewById<AppCompatTextView>(ViewIds.grades_desc).text = buildLimitText(data.limit)
        // Cleared first, so a recycled holder does not keep the previous rule's click target when
        // this rule's branch installs none.
        containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener(null)
        if (data.description.isNotBlank()) {
            containerView.findViewById<AppCompatImageView>(ViewIds.description).setOnClickListener {
                containerView.context.findActivity()?.let {
                    // Only a FragmentActivity can host the dialog; any other context makes the tap
                    // do nothing.
                    if (it is FragmentActivity) AskDialog.create().apply {
                        singleButton = true
                        message = data.description
                    }.show(it.supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }

        // Each known code picks an icon. Codes with an action set the button label and its click
        // target; the others hide the button. Unknown codes fall back to the reach-level icon with
        // no button.
        when (data.rule_code) {
            "day_sign_in" -> {
                setRuleIcon(R.drawable.svg_rule_sign)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_check_in)
                // Sign-in, like, comment and share rules all send the user to the coterie home,
                // asking it to open the first topic.
                bindHomeClick()
            }
            "addition_sign_in" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_sign_extra_days)
            }
            "topic_like" -> {
                setRuleIcon(R.drawable.svg_rule_like)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_like)
                bindHomeClick()
            }
            "topic_comment" -> {
                setRuleIcon(R.drawable.svg_rule_comment)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_comment)
                bindHomeClick()
            }
            "topic_share" -> {
                setRuleIcon(R.drawable.svg_rule_share)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_share)
                bindHomeClick()
            }
            "user_invite" -> {
                setRuleIcon(R.drawable.svg_rule_invite)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_invite)
                // Opens the invite share dialog, which first goes through the permission check in
                // showShareDialog.
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener {
                    showShareDialog()
                }
            }
            "reach_level" -> {
                setRuleIcon(R.drawable.svg_rule_reach_level)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "topic_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "topic_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "topic_be_digested" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_elected)
            }
            "open_chat_send_message" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_chat)
            }
            "check_in" -> {
                setRuleIcon(R.drawable.svg_rule_punch)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_punch)

                // With a partition id the button opens that partition's feed; without one it falls
                // back to the coterie home.
                val partitionId = data.partition_id
                if (partitionId != null) {
                    bindPartitionClick(data)
                } else {
                    bindHomeClick()
                }
            }
            "check_in_comment" -> {
                setRuleIcon(R.drawable.svg_rule_comment)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_comment)
                // Check-in comment, share and like rules all open the check-in note topic list, so
                // they share one click binding.
                bindCheckInNoteClick(data)
            }
            "check_in_share" -> {
                setRuleIcon(R.drawable.svg_rule_share)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_share)
                bindCheckInNoteClick(data)
            }
            "check_in_remind" -> {
                setRuleIcon(R.drawable.svg_rule_remind)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "check_in_like" -> {
                setRuleIcon(R.drawable.svg_rule_like)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_like)
                bindCheckInNoteClick(data)
            }
            "topic_create" -> {
                setRuleIcon(R.drawable.svg_rule_post)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setText(R.string.go_post)
                // Goes through openTopicEditor, which may run a permission check before the editor
                // opens.
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener {
                    openTopicEditor()
                }
            }
            "single_topic_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "single_topic_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "check_in_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "check_in_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
            "check_in_be_digested" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_elected)
            }
            "check_in_get_score_1" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_1)
            }
            "check_in_get_score_2" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_2)
            }
            "check_in_get_score_3" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_3)
            }
            "check_in_get_score_4" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_4)
            }
            "check_in_get_score_5" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_5)
            }
            "check_in_get_score_6" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_6)
            }
            "check_in_get_score_7" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_7)
            }
            "check_in_get_score_8" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_8)
            }
            "check_in_get_score_9" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_9)
            }
            "check_in_get_score_10" -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_10)
            }
            else -> {
                setRuleIcon(R.drawable.svg_rule_reach_level)
                containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setVisible(false)
            }
        }
    }

    /**
     * Nothing happens when the view model is null. The callback receives the permission result;
     * authorization only decides whether free invites can stay in the target list, and the dialog
     * is shown either way.
     */
    private fun showShareDialog() {
        mPermissionViewModel?.checkPermission(
            coterieId,
            permissionName = Permissions.unaudited_invitation.name, isToast = true
        ) {
            var isCanPullMember = false
            if (it.is_authorized) {
                // Members can be pulled in directly only when the user is authorized and the
                // space's join mode is question or permission.
                isCanPullMember =
                    coterieDetailResponse?.space?.new_join_mode == JoinMode.question.name
                            || coterieDetailResponse?.space?.new_join_mode == JoinMode.permission.name
            }
            val dispatcher = ShareDispatcher()
            // The returned target list is mutable and is trimmed below before the dialog is built.
            val targets = dispatcher.getCoterieShareTargets()
            // 如果不能直接拉人 去掉'免费邀请成员'的分享方式
            if (!isCanPullMember || isFeatureEnabled()) {
                targets.remove(ShareTo.INVITE_FREE.name)
            }
            // Give-VIP stays only when the coterie has a vip entry with vipBlock 1, the current
            // user is admin and the join mode is not nobody. Comparing the nullable let result
            // with true turns a missing coterie or vip into false.
            val existVip =
                coterieDetailResponse?.vip != null && coterieDetailResponse?.vip?.let { item ->
                    return@let item.vipBlock == 1 && coterieDetailResponse?.me?.role == UserRole.admin && coterieDetailResponse?.space?.new_join_mode != JoinMode.nobody.name
                } == true
            if (!existVip) {
                targets.remove(ShareTo.GIVE_VIP.name)
            }
            // The listener is set right after show, so selections arrive at onShareSelected on
            // this holder.
            shareDialog = ShareTopicDialog(containerView.context, targets, true)
            shareDialog?.show()
            shareDialog?.setListener(this)
        }
    }

    /**
     * Each LimitInfo becomes its remind text, passed through replacePlaceholder with coterieId and
     * spanned bold in the theme color, then two spaces and its plain complete_desc. Entries are
     * separated by four spaces. For example, two items (remind R1, desc D1) and (R2, D2) give "R1
     * D1    R2  D2" with only R1 and R2 styled. An empty list gives empty text.
     */
    private fun buildLimitText(list: List<LimitInfo>): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        for (item in list) {
            // Adds the separator before every entry except the one found at index 0.
            if (list.indexOf(item) > 0) builder.append("    ")
            // The start is captured before appending, so the span covers only the remind text and
            // not the description.
            val start = builder.length
            builder.append(item.remind.replacePlaceholder(coterieId))
            builder.setSpan(
                BoldColorSpan(color, this@RuleCardHolder, list, builder), start,
                builder.length, 0
            )
            builder.append("  ")
            builder.append(item.complete_desc)
        }
        return builder
    }

    /**
     * No listener is installed when the context has no activity. The click looks the coterie up in
     * the cache again at tap time rather than using the lazy value, and its space may be null.
     */
    private fun bindHomeClick() {
        containerView.context.findActivity()?.also { act ->
            containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener {
                val thisCoterie = SingleCoterieCache.getCoterie(coterieId)
                NewHomeActivity.startWithCoterie(
                    act, thisCoterie?.space,
                    needToOpenFirstTopic = true
                )
            }
        }
    }

    /**
     * SRC_IN keeps the SVG's shape and replaces its colors with the theme color, so every rule
     * icon matches the coterie tint.
     */
    private fun setRuleIcon(drawableRes: Int) {
        containerView.findViewById<AppCompatImageView>(ViewIds.ruleIcon).setImageDrawable(
            MyApp.instance.getSvgDrawable(
                drawableRes
            ).apply {
                setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        )
    }

    /**
     * Needs a BaseActivity context, otherwise no listener is set. partition_id is checked again at
     * click time before the feed opens.
     */
    private fun bindPartitionClick(single: RuleSingle) {
        val act = containerView.context as? BaseActivity
        if (act != null) {
            containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener {
                val partitionId = single.partition_id
                if (partitionId != null) {
                    AreaFeedActivity.start(
                        act, coterieId, Partition(partitionId)
                    )
                }
            }
        }
    }

    /**
     * Opens the fixed check-in note label for this coterie and passes the rule's partition id,
     * which may be null.
     */
    private fun bindCheckInNoteClick(single: RuleSingle) {
        containerView.context.findActivity()?.also { act ->
            containerView.findViewById<AppCompatTextView>(ViewIds.goAction).setOnClickListener {
                NormalLabelTopicActivity.launch(
                    act,
                    Label("check_in_note", "打卡笔记", Role.anyone, 0),
                    coterieId,
                    single.partition_id
                )
            }
        }
    }

    /**
     * After dismissing the dialog, the method needs the space, its icon url and an
     * AppBaseActivity. If any of these is missing, the selection is dropped, even for targets such
     * as QR code or copy URL that never use the icon.
     */
    override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
        shareDialog?.dismiss()
        val space = coterieDetailResponse?.space ?: return
        val coterieIcon = coterieDetailResponse?.space?.icon
        val url = coterieIcon?.url ?: return
        val activity = containerView.context.findActivity() as? AppBaseActivity ?: return
        // For WeChat, a pay-kind space is shared as a link and any other space as a mini-program
        // card. Both load the icon on a worker thread because the future is read there.
        if (data.shareTo == ShareTo.WECHAT.name) {
            if (space.kind == KindMode.pay.name) {
                activity.loading(showLoading = true)
                Thread {
                    try {
                        // Loads the icon at 150x150 and skips the memory cache. It is compressed
                        // with a 32 KB cap and the bitmap is recycled after compression.
                        val target = GlideApp.with(activity)
                            .asBitmap().skipMemoryCache(true)
                            .load(url)
                            .into(150, 150)
                        val bytes = target.getOrNull().compressBitmapToBytes(maxKb = 32, recycle = true)
                        val dispatcher = ShareDispatcher()
                        dispatcher.share(
                            ShareData(
                                data.shareTo,
                                ShareType.LINK.name,
                                shareCoterie = ShareCoterie(space, byteArray = bytes)
                            )
                        )
                    } finally {
                        // Runs whether loading or sharing threw. It posts to the main looper
                        // because this is the worker thread, and it skips the hide when the
                        // activity is already finishing.
                        if (!activity.isFinishing) {
                            Handler(Looper.getMainLooper()).post {
                                activity.loading(showLoading = false)
                            }
                        }
                    }
                }.start()
            } else {
                activity.loading(showLoading = true)
                Thread {
                    try {
                        val iconTarget = GlideApp.with(activity)
                            .asBitmap().skipMemoryCache(true)
                            .load(url)
                            .into(150, 150)
                        val iconBytes =
                            iconTarget.getOrNull().compressBitmapToBytes(maxKb = 32, recycle = true)
                        val dispatcher = ShareDispatcher()
                        dispatcher.share(
                            ShareData(
                                data.shareTo,
                                ShareType.MINI_PROGRAM.name,
                                shareCoterie = ShareCoterie(space, byteArray = iconBytes)
                            )
                        )
                    } finally {
                        if (!activity.isFinishing) {
                            Handler(Looper.getMainLooper()).post {
                                activity.loading(showLoading = false)
                            }
                        }
                    }
                }.start()
            }
        } else if (data.shareTo == ShareTo.WECHAT_MOMENT.name) {
            // The moments target always shares a link card with the same icon loading as the
            // WeChat branch.
            activity.loading(showLoading = true)
            Thread {
                try {
                    val iconTarget = GlideApp.with(activity)
                        .asBitmap().skipMemoryCache(true)
                        .load(url)
                        .into(150, 150)
                    val iconBytes =
                        iconTarget.getOrNull().compressBitmapToBytes(maxKb = 32, recycle = true)
                    val dispatcher = ShareDispatcher()
                    dispatcher.share(
                        ShareData(
                            data.shareTo,
                            ShareType.LINK.name,
                            shareCoterie = ShareCoterie(space, byteArray = iconBytes)
                        )
                    )
                } finally {
                    if (!activity.isFinishing) {
                        Handler(Looper.getMainLooper()).post {
                            activity.loading(showLoading = false)
                        }
                    }
                }
            }.start()
        } else if (data.shareTo == ShareTo.QQ.name) {
            // QQ, Weibo, Twitter and Facebook hand the dispatcher a weak activity reference and
            // share a plain link without icon bytes.
            val dispatcher = ShareDispatcher(WeakReference<Activity>(activity))
            dispatcher.share(
                ShareData(
                    ShareTo.QQ.name,
                    ShareType.LINK.name,
                    shareCoterie = ShareCoterie(space)
                )
            )
        } else if (data.shareTo == ShareTo.WEIBO.name) {
            val dispatcher = ShareDispatcher(WeakReference<Activity>(activity))
            dispatcher.share(
                ShareData(
                    ShareTo.WEIBO.name,
                    ShareType.LINK.name,
                    shareCoterie = ShareCoterie(space)
                )
            )
        } else if (data.shareTo == ShareTo.TWITTER.name) {
            val dispatcher = ShareDispatcher(WeakReference<Activity>(activity))
            dispatcher.share(
                ShareData(
                    ShareTo.TWITTER.name,
                    ShareType.LINK.name,
                    shareCoterie = ShareCoterie(space)
                )
            )
        } else if (data.shareTo == ShareTo.FACEBOOK.name) {
            val dispatcher = ShareDispatcher(WeakReference<Activity>(activity))
            dispatcher.share(
                ShareData(
                    ShareTo.FACEBOOK.name,
                    ShareType.LINK.name,
                    shareCoterie = ShareCoterie(space)
                )
            )
        } else if (data.shareTo == ShareTo.QR_CODE.name) {
            // The QR code and copy URL branches record the share here, each with its own code,
            // because they do not go through the dispatcher.
            BehaviorShareHelper.recordShare(coterieId, 14)
            CoterieQRCodeShareActivity.start(activity, coterieId)
        } else if (data.shareTo == ShareTo.COPY_URL.name) {
            BehaviorShareHelper.recordShare(coterieId, 15)
            val clipboardManager =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the space's share URL and confirms with a toast.
            clipboardManager.text = space.shareUrl
            ToastUtils.showToast(
                activity,
                MyApp.instance.getString(R.string.copy_success)
            )
        } else if (data.shareTo == ShareTo.INVITE_FREE.name) {
            // The free invite is sent to WeChat as a mini-program invite, whatever the picked item
            // was.
            val dispatcher = ShareDispatcher()
            dispatcher.share(
                ShareData(
                    ShareTo.WECHAT.name,
                    ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name,
                    shareCoterie = ShareCoterie(space)
                )
            )
        } else if (data.shareTo == ShareTo.GIVE_VIP.name) {
            // 打开弹窗
            val context = containerView.context as? AppCompatActivity
            // Needs an AppCompatActivity to host the dialog. On confirm, the chosen duration and
            // give type are placed on a VIP-invite ShareCoterie and sent to WeChat as a
            // mini-program invite.
            if (context != null) {
                context.supportFragmentManager?.let {
                    GiveVipDialog.create().apply {
                        setConfirmListener { request ->
                            val dispatcher = ShareDispatcher()
                            val coterie = ShareCoterie(space).apply {
                                this.inviteVip = true
                                this.memberDuration = request.value
                                this.giveType = request.cell
                            }
                            dispatcher.share(
                                ShareData(
                                    ShareTo.WECHAT.name,
                                    ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                                    shareCoterie = coterie
                                )
                            )
                        }
                    }
                        .show(it, GiveVipDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Returns early without a cached space or an AppBaseActivity context. Open-area coteries go
     * straight to the editor. Others first check create_topic through an activity-scoped
     * PermissionsViewModel, and the editor opens from its callback.
     */
    private fun openTopicEditor() {
        val space = coterieDetailResponse?.space ?: return
        val activity = containerView.context as? AppBaseActivity ?: return
        if (coterieDetailResponse?.isOpenArea == true) {
            NewEditorActivity.startEditor(activity, "TOPIC_EDITOR", space)
        } else {
            val originFloorPermVm = ViewModelProviders.of(
                activity,
                PermissionsViewModel.PermissionsViewModelFactory()
            )[PermissionsViewModel::class.java]
            originFloorPermVm.checkPermission(
                coterieId,
                permissionName = Permissions.create_topic.name
            ) {
                NewEditorActivity.startEditor(activity, "TOPIC_EDITOR", space)
            }
        }
    }
}
