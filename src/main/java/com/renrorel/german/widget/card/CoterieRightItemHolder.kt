/*
 * Binds one settings row (title, description, optional hint or styled span, background and colors)
 * into an item view, and turns a tap on the row into the action that matches its title. A tap is
 * first refused with a toast when the cached coterie for identifier has a blocked space. Otherwise
 * handleRightItem compares the row title with localized strings and then navigates in the current
 * nav graph, starts an activity, posts an EventBus event or shows a dialog. The fields marked with
 * MoreInject keys are read only when a row is tapped, and the view's context must be an Activity,
 * or an AppCompatActivity for the branches that cast to one.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import com.renrorel.german.KeyValueStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.buildNavOptions as navOptions
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.browser.CoterieStatisticsActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.editor.PunchNameActivity
import com.renrorel.german.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.german.ui.home.coterie.punch.originate.AllowReplenishPunchActivity
import com.renrorel.german.ui.home.coterie.punch.originate.PunchAutoTopicActivity
import com.renrorel.german.ui.home.coterie.punch.originate.PunchChoiceActivity
import com.renrorel.german.ui.home.coterie.punch.originate.PunchNoteChoiceActivity
import com.renrorel.german.ui.home.coterie.setting.CostDurationActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieJoinAuditActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.german.ui.home.coterie.setting.MyCardActivity
import com.renrorel.german.ui.home.coterie.setting.NewCoterieDescActivity
import com.renrorel.german.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.german.ui.home.coterie.setting.TextTypes
import com.renrorel.german.widget.card.GroupChatMemberLimitEvent
import com.renrorel.german.ui.im.setting.ChatSettingViewModel
import com.renrorel.german.ui.me.MyInfoActivity
import com.renrorel.german.ui.me.MyTopicsActivity
import com.renrorel.german.ui.notify.NotifyFragmentArgs
import com.renrorel.german.widget.card.RuleReadEvent
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.GoPCManagerDialog
import com.renrorel.german.widget.dialog.PunchScoreDescDialog
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus

/**
 * Holder for one SettingItemRight row; every tap branch that launches a screen casts the captured
 * context, so the item view must live inside an Activity.
 */
class CoterieRightItemHolder(containerView: View) : MoreViewHolder<SettingItemRight>(containerView) {
    /**
     * Captured once from the container view and used for string lookups, dp conversion and the
     * Activity casts in handleRightItem.
     */
    private val context = containerView.context

    /**
     * Passed with identifier to getRuleDetail when the score rule row is tapped.
     */
    @MoreInject("activityId")
    private var activityId: String = ""

    /**
     * Keys every SingleCoterieCache lookup and is forwarded to most launched screens; the private
     * setter keeps code outside the holder from changing it.
     */
    @MoreInject("identifier")
    var identifier: String = ""
        private set

    /**
     * Used only to show the score rule dialog; when it is null the dialog is built but never
     * shown.
     */
    @MoreInject("fm")
    var fragmentManager: FragmentManager? = null
        private set

    /**
     * Fills the third placeholder of the group chat statistics link.
     */
    @MoreInject("tid")
    private val topicId: String = ""

    /**
     * Created on the first call to a, and maps view ids to their found views.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The provider is scoped to the Activity, so every holder in the same Activity gets the same
     * PunchViewModel; the lazy wrapper defers the cast and lookup until the score rule row is
     * tapped.
     */
    private val punchViewModelLazy = lazy { ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java) }
    private val punchViewModel: PunchViewModel by punchViewModelLazy

    /**
     * Binds text, width, enabled state and colors, and replaces the click listener on each bind so
     * a tap always acts on the latest data.
     */
    override fun bindData(data: SettingItemRight, payloads: List<Any>) {
        val rightImage = a(ViewIds.right) as AppCompatImageView
        rightImage.visibility = View.VISIBLE
        val titleText = a(ViewIds.titleText) as EmojiAppCompatTextView
        titleText.text = data.title
        val descTextView = a(ViewIds.descText) as EmojiAppCompatTextView
        descTextView.text = data.desc
        // Later non-null values overwrite earlier ones, so the precedence is descSpan, then hint,
        // then desc; with desc "3 days" and hint "Not set" the row shows "Not set", and any
        // descSpan wins over both.
        data.hint?.let {
            descTextView.text = it
        }
        data.descSpan?.let {
            descTextView.text = it
        }
        data.backgroundColor?.let {
            containerView.setBackgroundColor(it)
        }
        // The blocked check reads the cache when the tap happens, not when the row is bound, so a
        // space blocked after binding is still caught.
        containerView.setOnClickListener {
            var coterie = SingleCoterieCache.instance.getCoterie(identifier)
            if (coterie != null && coterie.space != null && coterie.space!!.blocked) {
                ToastUtils.show(containerView.context, containerView.context.string(R.string.try_after_unblocked))
                return@setOnClickListener
            }

            handleRightItem(data)
        }
        // The tag keeps the raw desc, so the punch branches can pass the row's current value to
        // the screen they open.
        containerView.tag = data.desc
        // Only the two punch note rows narrow the description: a desc longer than 5 characters,
        // such as "Required" with 8, is capped at 80dp, while "Yes" keeps 200dp; every other row
        // gets 200dp.
        if (data.title == context.string(R.string.punch_note_must) || data.title == context.string(R.string.punch_note_send_to_topic)) {
            if (data.desc!!.length > 5) {
                descTextView.maxWidth = dp2px(context, 80f)
            } else {
                descTextView.maxWidth = dp2px(context, 200f)
            }

        } else {
            descTextView.maxWidth = dp2px(context, 200f)
        }


        // A disabled container delivers no click, so the hidden arrow matches a row that cannot be
        // tapped.
        if (data.isEnable) {
            descTextView.setTextColor(context.color(R.color.colorAssistText))
            containerView.isEnabled = true
            val rightImage = a(ViewIds.right) as AppCompatImageView
            rightImage.visibility = View.VISIBLE
        } else {
            containerView.isEnabled = false
            descTextView.setTextColor(context.color(R.color.colorAssistText))
            val rightImage = a(ViewIds.right) as AppCompatImageView
            rightImage.visibility = View.GONE
        }

        // Applied last so an explicit descColor overrides the assist color set by either branch
        // above.
        data.descColor?.let {
            descTextView.setTextColor(it)
        }

    }

    /**
     * Branches are compared against resource strings from top to bottom, the first equal title
     * wins, and a title that matches no branch does nothing.
     */
    private fun handleRightItem(right: SettingItemRight) {
        when (right.title) {
            string(R.string.group_chat_member) -> {
                // The nav branches look up the NavController from the item's view hierarchy and
                // pass a "from" string in the bundle; each one goes to a different action id.
                val navController = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "display_user")
                navController.navigate(R.id.toTransferChat, bundle, navOptions())
            }
            string(R.string.group_chat_my_nickname) -> {
                val activity = containerView.context as AppCompatActivity
                CoterieMeNameActivity.starter.start(activity, identifier, "from_chat_info", right.desc)
            }
            string(R.string.group_chat_member_limit) -> {
                // Only posts the event; whatever subscribes to GroupChatMemberLimitEvent does the
                // work.
                EventBus.getDefault().post(GroupChatMemberLimitEvent())
            }
            string(R.string.transfer_chat) -> {
                val navController = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "transfer_chat")
                navController.navigate(R.id.toChoiceUser, bundle, navOptions())
            }
            string(R.string.group_chat_manager) -> {
                val navController = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "manager_chat")
                navController.navigate(R.id.toManagerChat, bundle, navOptions())
            }
            string(R.string.group_chat_manager_data) -> {
                val activity = context as Activity
                // The placeholders are filled in order with identifier, the session token (empty
                // when there is no session or token), topicId and "1".
                val uri = String.format(AppUrlConfig.uvwGroupChatStatisticsLink, identifier, SessionStore.token?.token
                        ?: "", topicId, "1")
                CoterieStatisticsActivity.launcher.startUp(activity, uri, identifier)
            }
            string(R.string.group_chat_name) -> {
                val activity = context as Activity
                // Opens the name editor in "group_chat" mode, and a null desc falls back to an
                // empty string.
                CoterieNameActivity.launcher.launch(activity, identifier, "group_chat", right.desc ?: "")
            }
            string(R.string.group_chat_desc) -> {
                val activity = context as Activity
                CoterieDescActivity.launcher.open(activity, identifier, TextTypes.groupChatDesc, desc = right.desc)
            }
            string(R.string.group_chat_join_rule) -> {
                val navController = itemView.findNavController()
                val bundle = Bundle()
                bundle.putString("from", "join_condition")
                navController.navigate(R.id.toJoinCondition, bundle, navOptions())
            }
            string(R.string.group_chat_join_rule1) -> {
                val navController = Navigation.findNavController(containerView)
                val bundle = Bundle()
                // The ChatSettingViewModel is taken from the Activity scope with its factory, so
                // inviteEnabled is set on the same instance the Activity shares before navigating.
                val model = ViewModelProviders.of(context as AppCompatActivity, ChatSettingViewModel.ViewModelFactory()).get(ChatSettingViewModel::class.java)
                model.inviteEnabled = true
                bundle.putString("from", "condition_setting")
                navController.navigate(R.id.toImSetting, bundle, navOptions())
            }
            string(R.string.open_goods_item) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                // With the mall open the goods screen starts; otherwise the open mall dialog shows
                // only when the context is an AppCompatActivity, and nothing happens for any other
                // context.
                if (coterie?.isOpenMall == true) {
                    OpenGoodsActivity.launcher.start(context as Activity, identifier)
                } else {
                    val activity = context as? AppCompatActivity
                    activity?.let { c ->
                        c.supportFragmentManager?.let {
                            val dialog = GoPCManagerDialog.newInstance()
                            dialog.title = string(R.string.dialog_open_mall_title)
                            dialog.show(it, "dialog")
                        }
                    }
                }
            }
            context.getString(R.string.me_post) -> {
                val activity = context as Activity
                ProfileActivity.launch(activity, identifier)
            }
            context.getString(R.string.me_like_and_favorite) -> {
                val activity = context as Activity
                MyTopicsActivity.launcher.start(activity, identifier, true)
            }
            context.getString(R.string.account_msg) -> {
                // Several branches repeat this check: an expired membership shows a toast through
                // the application context and returns before anything is launched.
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return
                }
                val activity = context as Activity
                MyInfoActivity.startMyInfoActivity(activity)
            }
            context.getString(R.string.space_me_card) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return
                }
                val activity = context as Activity
                MyCardActivity.launcher.start(activity, identifier)
            }
            context.getString(R.string.my_grades) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return
                }
                // The flag is stored and the event posted before the grades screen opens, so
                // listeners see hasReadRule already set.
                KeyValueStore.put("hasReadRule", true)
                EventBus.getDefault().post(RuleReadEvent())
                val activity = context as Activity
                MyGradesActivity.start(activity, identifier, true)
            }
            context.getString(R.string.interactive_notice) -> {
                val bundle = Bundle()
                bundle.putString("type", NewNoticeType.interact.name)
                bundle.putString("title", "")

                val navController = containerView.findNavController()
                // The bundle is passed through NotifyFragmentArgs and back, and this navigation
                // uses no nav options, unlike the other nav branches.
                navController.navigate(R.id.NotifyFragment, NotifyFragmentArgs.create(bundle).toBundle())
            }
            context.getString(R.string.setting_join_way) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                // Only an admin opens the join audit screen; for any other role, or no cached
                // coterie, the tap has no visible effect.
                if (coterie?.me?.role != null && coterie.me?.role == UserRole.admin) {
                    val activity = context as Activity
                    CoterieJoinAuditActivity.start(activity, identifier, true)
                }
            }
            context.getString(R.string.pay_mode_title) -> {
                val activity = context as Activity
                CostDurationActivity.start(activity, identifier)
            }
            context.string(R.string.activity_duration) -> {
                val activity = context as Activity
                // PunchChoiceActivity serves three rows, told apart by the mode string "date",
                // "time" or "join", with the row's current value taken from the tag.
                PunchChoiceActivity.start(activity, identifier, "date", containerView.tag.toString())
            }
            context.string(R.string.punch_time) -> {
                // 打卡：打卡可提交时间
                val activity = context as Activity
                PunchChoiceActivity.start(activity, identifier, "time", containerView.tag.toString())
            }
            context.string(R.string.allow_replenish_punch) -> {
                val activity = context as Activity
                AllowReplenishPunchActivity.starter.start(activity, identifier, containerView.tag.toString())
            }

            context.string(R.string.punch_note_must) -> {
                val activity = context as Activity
                PunchNoteChoiceActivity.launcher.start(activity, identifier, containerView.tag.toString())
            }

            context.string(R.string.punch_note_send_to_topic) -> {
                val activity = context as Activity
                PunchAutoTopicActivity.launcher.start(activity, identifier, containerView.tag.toString())
            }

            // Both rank titles lead to the same join choice screen.
            context.string(R.string.admin_rank), context.string(R.string.admin_rank2) -> {
                val activity = context as Activity
                PunchChoiceActivity.start(activity, identifier, "join", containerView.tag.toString())
            }

            context.string(R.string.active_title) -> {
                // 打卡：打卡工牌名称
                val activity = context as Activity
                PunchNameActivity.launcher.start(activity, identifier, containerView.tag.toString())
            }
            context.string(R.string.space_name) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return
                }

                val activity = context as Activity
                CoterieNameActivity.launcher.launch(activity, identifier)
            }
            context.string(R.string.space_desc) -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.not_pay_watch_limit))
                    return
                }

                val activity = context as Activity
                // The cache is read again for the space, so a missing coterie passes null to the
                // description screen.
                NewCoterieDescActivity.launch(activity, SingleCoterieCache.instance.getCoterie(identifier)?.space)
            }

            string(R.string.punch_score_rule) -> {
                // The dialog is built only inside the callback, with the fetched rule and visible
                // set to false, and is shown only when a fragment manager was provided.
                punchViewModel.getRuleDetail(identifier, activityId) { ruleDetail ->
                    val dialog = PunchScoreDescDialog()
                    dialog.identifier = identifier
                    dialog.rule = ruleDetail
                    dialog.visible = false

                    fragmentManager?.let {
                        dialog.show(it, "dialog")
                    }
                }

            }
        }
    }

    // Looks up a child view by id, caching the result
    override fun a(i: Int): View? {
        // The map is created on first use, so a holder that never looks up a view never allocates
        // it.
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var view = viewCache!![i]
        // Only a cached non-null view is returned early; an id with no view stores null and calls
        // findViewById again on every later call.
        view?.let {
            return it
        }
        view = containerView.findViewById(i)
        viewCache!![i] = view
        return view
    }
}
