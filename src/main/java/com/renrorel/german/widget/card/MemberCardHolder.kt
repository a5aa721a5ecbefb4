/*
 * Binds a UserInfo into fixed child views and wires the more button that opens a ListDialog of
 * member actions. coterieId must be set before bindData, because binding reads SingleCoterieCache
 * and the VIP mark with it. bindData stores user, and every action method needs it, returning
 * silently when it is null. showMoreMenu builds the entries from the cached detail and
 * ProfileTagsProvider. MenuItemClickListener and the refund handler get this holder and call its
 * action methods, which use view models scoped to the host activity. Results are reported through
 * EventBus events, or by finishing the activity.
 */
package com.renrorel.german.widget.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.isVisibility as visibleIf
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.business.RecentConversationListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.UserId
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.network.viewmodel.CoterieViewModel
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel
import com.renrorel.german.ui.common.PlaceholderHolder as BannUserEvent
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieDetailViewModel
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.ui.home.coterie.setting.UserInfoCarrier as UserRemoveEvent
import com.renrorel.german.ui.home.coterie.setting.UserInfoEvent
import com.renrorel.german.ui.im.C2CChatViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.notify.ApplyDetailActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus

/**
 * A member's card in a space: avatar, nickname (with the VIP mark), role badge and level, the member ID, and a more
 * button whose menu (MoreDialogClickListener, MenuItemClickListener) acts on the member. Used as a list row
 * (R.layout.layout_user_profile_card) and on the profile screen's header container, into which the card's layout is
 * inflated when the container is still empty.
 */
class MemberCardHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    /** The space the member belongs to (the VIP mark links to it). */
    var coterieId: String = ""

    /** The member the card shows. */
    var user: UserInfo? = null

    /** The more menu, built by [showMoreMenu]. */
    var menuDialog: ListDialog? = null

    /** The host screen's fragment manager, for the dialogs the menu opens. */
    @get:JvmName("fragmentManager")
    val fragmentManager: FragmentManager? get() = (context as? AppCompatActivity)?.supportFragmentManager

    /**
     * This is an unchecked cast: every action and view-model lookup here throws outside an
     * AppCompatActivity.
     */
    private val activity get() = context as AppCompatActivity
    /**
     * These are getters, not stored fields. Each access asks the provider again and gets the same
     * activity-scoped instance.
     */
    private val memberViewModel get() = ViewModelProvider(activity).get(SpaceMemberViewModel::class.java)
    private val coterieViewModel get() = ViewModelProvider(activity).get(CoterieDetailViewModel::class.java)

    init {
        // The presence of memberName tells whether the layout is already in place. A row inflated
        // from layout_user_profile_card has it, an empty header container gets the layout attached
        // to it, and a non-ViewGroup view is left as it is.
        if (containerView is ViewGroup && containerView.findViewById<View>(R.id.memberName) == null) {
            LayoutInflater.from(containerView.context).inflate(R.layout.layout_user_profile_card, containerView, true)
        }
    }

    /**
     * This function and the property's JvmName getter exist side by side; without the rename both
     * would compile to getFragmentManager().
     */
    fun getFragmentManager() = fragmentManager

    fun getUserInfo() = user

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        user = data
        val avatar = containerView.findViewById<AppCompatImageView>(R.id.memberAvatar)
        // The avatar URL gets a size suffix taken from the avatar view, and the image is cropped
        // to a circle.
        GlideLoader.with(containerView.context)
            .load(data.avatar.url + ImageUrlUtils.ossResizeSuffixForView(avatar))
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)
        containerView.findViewById<EmojiAppCompatTextView>(R.id.memberName).setVipNickName(data.is_vip, data.nickname, coterieId)
        val badge = containerView.findViewById<AppCompatImageView>(R.id.memberRole)
        val levelIcon = containerView.findViewById<AppCompatImageView>(R.id.memberLevel)
        // With no role the badge is hidden and the level icon is not touched, so it keeps whatever
        // state it already had.
        data.role?.bindRoleBadge(badge, 48, data.level, levelIcon) ?: run { badge.visibility = View.GONE }
        // A member whose no is 1024 shows "ID 1024".
        containerView.findViewById<EmojiAppCompatTextView>(R.id.memberNo).text = "ID ${data.no}"
        // Members of the space get the menu on others' cards, never on their own.
        val me = SingleCoterieCache.getCoterie(coterieId)?.me
        containerView.findViewById<AppCompatImageView>(R.id.memberMore).apply {
            visibleIf(me != null && me.id != data.id)
            // The listener is set even when the button is hidden, and a new one replaces the old
            // on every bind.
            setOnClickListener(MoreDialogClickListener(this@MemberCardHolder, false))
        }
    }

    /**
     * Builds [menuDialog] with the entries the viewer's role and the profile's permissions (ProfileTagsProvider) allow
     * on this member: the owner and co-admins are managed by the owner only. [removeData] is the card's default for
     * a removal; the removal dialog asks for it again.
     */
    fun showMoreMenu(removeData: Boolean) {
        // With no bound user, no menu is built and menuDialog keeps its previous value.
        val user = user ?: return
        val detail = SingleCoterieCache.getCoterie(coterieId)
        val me = detail?.me
        val lord = me?.isLord == true
        // An admin is never manageable; a co_admin is manageable only by the lord. So a co_admin
        // viewer gets false for another co_admin, and a lord gets true for one.
        val manageable = user.role != UserRole.admin && (lord || user.role != UserRole.co_admin)
        val permissions = ProfileTagsProvider()
        menuDialog = ListDialog.create().apply {
            // Each row's click handler is given this holder and its view.
            adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, MenuItemClickListener(this@MemberCardHolder, containerView)))
            // The order of the entries is the order in which they are shown.
            val entries = mutableListOf<Int>()
            if (detail?.check_in_activity == true) entries.add(R.string.look_other_calendar_punch)
            if (me?.isAdmin == true && user.has_applies) entries.add(R.string.look_other_apply_detail)
            // A non-null ban_end_ts means the member is banned, so the entry offers unbanning
            // instead.
            if (manageable && Permissions.ban_member.name in permissions) entries.add(if (user.ban_end_ts != null) R.string.unban_user else R.string.ban_user)
            if (manageable && Permissions.remove_member.name in permissions) entries.add(R.string.kick_space)
            if (lord && user.role == UserRole.member) entries.add(R.string.set_to_co_admin)
            if (lord && user.role == UserRole.co_admin) entries.add(R.string.cancel_co_admin)
            if (me?.isAdmin == true && manageable) entries.add(R.string.give_vip)
            // A separator and Cancel always come last, so a viewer with no rights still sees a
            // menu that holds only Cancel.
            entries.forEach { adapter.loadData(Menu(containerView.context.string(it))) }
            adapter.loadLine()
            adapter.loadData(Menu(containerView.context.string(R.string.cancel)))
        }
    }

    /** The member's check-ins in the space's check-in activity. */
    fun lookOtherCalendarPunch() {
        val user = user ?: return
        // user is captured before the request, so a rebind while it is in flight does not change
        // whose calendar opens. Errors are ignored, and the subscription ends with the activity's
        // lifecycle.
        PunchReq.requestActivity(coterieId)
            .compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse(coterieId))
            .subscribe({ PunchCalendarActivity.start(activity, coterieId, it, user) }, {})
            .also { RxTransformers.bindToActivityLifecycle(it, activity) }
    }

    /** The member's request to join the space. */
    fun lookOtherApplyDetail() {
        val userId = user?.id ?: return
        ViewModelProvider(activity).get(CoterieViewModel::class.java).fetchApplyByMember(coterieId, userId) {
            // An apply with no id opens nothing.
            ApplyDetailActivity.start(activity, it.id ?: return@fetchApplyByMember, it.isHistory, it)
        }
    }

    /** For a paid space: asks whether the member's fee is refunded before the removal (RefundCheckHandler). */
    fun showDeleteMenu(money: String, removeData: Boolean) {
        val userId = user?.id ?: return
        // A fresh RefundCheckHandler gets this holder and removeData for each check result.
        memberViewModel.checkMember(coterieId, userId) { RefundCheckHandler(this, removeData).handleMemberCheck(it) }
    }

    /** Removes the member from the space ([removeData]: their posts too); the lists drop them and the card closes. */
    fun removeMember(removeData: Boolean) {
        val user = user ?: return
        // The flag travels as the text "true" or "false". The event is posted before finish, so
        // subscribers can drop the member while the screen closes, whether that screen is the
        // profile or the list.
        memberViewModel.kickUser(coterieId, user.id, removeData.toString(), {
            ShowRemoveSuccessToast.run()
            EventBus.getDefault().post(UserRemoveEvent(user))
            activity.finish()
        })
    }

    /** Removes a member whose refund was confirmed: the same removal, the server refunds the fee. */
    fun kickMember(removeData: Boolean) = removeMember(removeData)

    /** Makes the member a co-admin; the profile and the member list redraw from the UserInfoEvent. */
    fun setToCoAdmin() {
        val user = user ?: return
        coterieViewModel.addCoAdmin(coterieId, UserId(member_ids = listOf(user.id))) {
            // apply changes the role of the held user object in place, so this card's user already
            // reads co_admin, and the event carries that same object.
            EventBus.getDefault().post(UserInfoEvent(user.apply { role = UserRole.co_admin }))
        }
    }

    /** Lifts the member's ban (after the unban prompt); the profile reloads the member on the ban event. */
    fun refreshData() {
        val userId = user?.id ?: return
        // The event is a fresh BannUserEvent with no payload; it is posted only on success.
        memberViewModel.unbanUser(coterieId, userId) { EventBus.getDefault().post(BannUserEvent()) }
    }

    /** Takes the co-admin role back (after its prompt); the profile and the member list redraw from the UserInfoEvent. */
    fun reloadData() {
        val user = user ?: return
        coterieViewModel.removeCoAdmin(coterieId, user.id) {
            // As in setToCoAdmin, the role is changed on the held object before it is posted.
            EventBus.getDefault().post(UserInfoEvent(user.apply { role = UserRole.member }))
        }
    }

    /** Opens the private chat with [info]. */
    fun startChat(info: UserInfo) {
        // The chat is looked up by coterieId and info.id, not by the card's user. Its
        // im_c2c_group_id is then resolved to a conversation, and a null conversation opens
        // nothing.
        ViewModelProvider(activity).get(C2CChatViewModel::class.java).fetchChatById(coterieId, info.id) {
            TeamSessionManager.fetchTeamInfo(it.im_c2c_group_id, object : RecentConversationListener {
                override fun onRecentConversation(conversation: ViewConversation?) {
                    conversation?.let { c -> ImChatActivity.open(activity, c) }
                }
            })
        }
    }
}
