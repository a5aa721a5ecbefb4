/*
 * Shows the detail and settings screen for a group chat: avatar, name, mute and pin switches, a
 * grid of members, clear-history, and a statistics entry. The companion's launch passes a
 * conversation and an optional coterie in intent extras. onCreate reads them and wires the
 * controls to the conversation, but only when one is present. Mute changes go out through
 * TeamSessionManager and come back through onTeamNotify, which ends the loading state and sets the
 * switch. Pin state lives in IMPreferencesStore. Members come from the feed CoterieViewModel, are
 * sorted with admins first, and are capped at 15 in the grid.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.tint as setSwitchColor
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.im.presentation.business.TeamNotifyListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CoterieStatisticsActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.BlackRecyclerView
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import com.werb.glideman.CircleBorderWithPaddingTransformation
import com.werb.glideman.CircleTransformation

class ImGroupDetailActivity : AppBaseActivity(), TeamNotifyListener {
    
    /**
     * Holds the current conversation and emits clearHistoryDone, which closes this screen once the
     * history has been cleared.
     */
    private val imChatViewModel by lazy { ViewModelProvider(this)[ImChatViewModel::class.java] }
    /**
     * A different class from the CoterieViewModel used for members. The alias keeps the two apart;
     * this one only serves openSpace.
     */
    private val coteOperationViewModel by lazy { ViewModelProvider(this)[CoterieOperationViewModel::class.java] }
    private val adapter = MoreAdapter()
    
    private var coterie: Coterie? = null
    
    /**
     * Resolves to null when the extra is missing or is not a ViewConversation. In that case the
     * whole conversation block in onCreate is skipped, leaving only the toolbar and the statistics
     * row set up.
     */
    private val viewConversation: ViewConversation? by lazy {
        intent.getSerializableExtra(KeyConstants.keys.conversationKey) as? ViewConversation
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Nullable on purpose: launch accepts a null coterie. Most lookups below fall back to the
        // conversation's own identifier when it is null.
        coterie = intent.getSerializableExtra(KeyConstants.keys.coterieKey) as Coterie?
        
        setContentView(R.layout.activity_im_chat_group_detail)
        
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = resources.getString(R.string.chat_detail)
        
        // The toolbar's back icon just finishes, so it gets the matching slide-out animation from
        // the overridden finish.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }

        viewConversation?.let {
            imChatViewModel.currentConversation.value = it
            conversationLoaded = true

            if (it.avatar.isNotEmpty()) {
                GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.group_icon))
                    .load(it.avatar)
                    .transform(CircleBorderWithPaddingTransformation(2.0f ,it.avatarRound, 2.0f,0x00000000))
                    .into(findViewById<AppCompatImageView>(ViewIds.group_icon))
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.group_name).text = it.cName
            // Passes this activity as the TeamNotifyListener, so the team's mute state can reach
            // onTeamNotify.
            TeamSessionManager.fetchTeam(it.id, this)
       
            // A click handler reads isChecked after the switch has already toggled. The loading
            // state stays on until onTeamNotify resets the switch to the state reported back.
            findViewById<SwitchCompat>(ViewIds.dis_notice).setOnClickListener { _ ->
                loading(true)
                if (findViewById<SwitchCompat>(ViewIds.dis_notice).isChecked) {
                    TeamSessionManager.setTeamMute(it.id, true, this)
                } else {
                    TeamSessionManager.setTeamMute(it.id, false, this)
                }
            }

            findViewById<RelativeLayout>(ViewIds.im_group_info_detail_container).setOnClickListener { _ ->
                openSpace(it.identifier)
            }

            // Members appear five to a row.
            val layoutManager = GridLayoutManager(this, 5)
            findViewById<BlackRecyclerView>(ViewIds.recycler_view).setLayoutManager(layoutManager)
            findViewById<BlackRecyclerView>(ViewIds.recycler_view).adapter = adapter
            adapter.register(RegisterItem(R.layout.layout_im_group_user_info, GroupUserViewHolder::class.java))

            // This background, a blank tap in the grid, and the see-more row all open the same
            // full member list. Each prefers the coterie identifier and falls back to the
            // conversation's.
            findViewById<RelativeLayout>(ViewIds.recycler_view_bg).setOnClickListener { _ ->
                CoterieUserListActivity.start(
                    this,
                    coterie?.identifier ?: it.identifier,
                    conversationId = it.id
                )
            }
            findViewById<BlackRecyclerView>(ViewIds.recycler_view).setBlankListener(object : BlackRecyclerView.BlankListener {
                override fun onBlankClick() {
                    CoterieUserListActivity.start(
                        this@ImGroupDetailActivity,
                        coterie?.identifier ?: it.identifier,
                        conversationId = it.id
                    )
                }
            })
            loadGroupUsers(coterie?.identifier ?: it.identifier)
            findViewById<LinearLayout>(ViewIds.see_more_container).setOnClickListener { _ ->
                CoterieUserListActivity.start(
                    this,
                    coterie?.identifier ?: it.identifier,
                    conversationId = it.id
                )
            }

            // Pinned means a stored tag greater than 0. Pinning stores the current time and
            // unpinning removes the tag.
            findViewById<SwitchCompat>(ViewIds.top_pin).isChecked =
                IMPreferencesStore.getTagTop(it.id) > 0

            findViewById<SwitchCompat>(ViewIds.top_pin).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    IMPreferencesStore.setTagTop(it.id, System.currentTimeMillis())
                } else {
                    IMPreferencesStore.removeTagTop(it.id)
                }
            }

            // When the coterie or its theme_color is null, the switches and clear button keep
            // their layout colors.
            coterie?.theme_color?.apply {
                val themeColor = this.color()
                findViewById<EmojiAppCompatTextView>(ViewIds.clear_chat_history).setTextColor(themeColor)
                findViewById<SwitchCompat>(R.id.dis_notice).setSwitchColor(themeColor, false)
                findViewById<SwitchCompat>(R.id.top_pin).setSwitchColor(themeColor, false)
            }

            findViewById<EmojiAppCompatTextView>(ViewIds.clear_chat_history).setOnClickListener { _ ->
                TeamSessionManager.clearHistory(it.id)
            }

            // Reacts to every emitted value. It shows a toast, then finishes the screen one second
            // later on the main thread.
            imChatViewModel.clearHistoryDone.observe(this, Observer<Boolean>{
                ToastUtils.show(string(this, R.string.clear_chat_success))
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1000)
                    finish()
                }
            })
        }

        // Shown only when the cached coterie reports the current user as admin or co_admin. If
        // there is no cached coterie, no membership or no role, the result is false and the row
        // stays hidden.
        findViewById<RelativeLayout>(ViewIds.statistics).setVisibleIf(
            SingleCoterieCache.instance.getCoterie(coterie?.identifier ?: "")?.me?.role?.let {
                it == UserRole.admin || it == UserRole.co_admin
            } ?: false
        )

        findViewById<RelativeLayout>(ViewIds.statistics).setOnClickListener {
            // The statistics link is built by filling the AppUrlConfig template in this order:
            // coterie identifier, session token, conversation id, then "1". A missing value is
            // replaced with an empty string.
            CoterieStatisticsActivity.launcher.startUp(
                this@ImGroupDetailActivity,
                String.format(
                    AppUrlConfig.uvwGroupChatStatisticsLink,
                    coterie?.identifier ?: "",
                    SessionStore.token?.token ?: "",
                    viewConversation?.id ?: "",
                    "1"
                ),
                coterie?.identifier ?: ""
            )
        }

    }

    companion object {
        /**
         * Pairs an enter-from-right animation with a static one. finish mirrors this by sliding
         * the screen back out to the right.
         */
        fun launch(act: Activity, conversation: ViewConversation, coterie: Coterie?) {
            val intent = Intent(act, ImGroupDetailActivity::class.java).apply {
                putExtra(KeyConstants.keys.coterieKey, coterie)
                putExtra(KeyConstants.keys.conversationKey, conversation)
            }
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_not_change
            )
        }

        /**
         * Binds one member cell: avatar, nickname, and role badge. Tapping it opens that member's
         * profile.
         */
        class GroupUserViewHolder(itemView: View) : MoreViewHolder<UserInfo>(itemView) {
            override fun bindData(item: UserInfo, payloads: List<Any>) {
                // Casting the context requires the grid to be hosted directly in
                // ImGroupDetailActivity.
                itemView.setOnClickListener {
                    (itemView.context as ImGroupDetailActivity).enterSpace(item, (itemView.context as ImGroupDetailActivity).coterie?.identifier)
                }
                // Avatar loading is skipped when the member has no avatar URL.
                item.avatar?.url?.let {
                    GlideLoader.with(itemView.context)
                        .load(it)
                        .transform(CircleTransformation())
                        .into(itemView.findViewById<AppCompatImageView>(ViewIds.image_view))
                }
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.text_view).text = item.nickname ?: ""
                // The role badge and level icon are drawn together at size 48, and only for
                // members that have a role.
                item.role?.let {
                    it.bindRoleBadge(itemView.findViewById<AppCompatImageView>(ViewIds.role), 48 ,item.level,itemView.findViewById(
                        ViewIds.levelIcon))
                }
            }
        }
    }

    /**
     * Set to true in onCreate once a conversation extra is found.
     */
    private var conversationLoaded = false

    /**
     * The callback for both fetchTeam and setTeamMute. It clears the loading state started by a
     * mute click and makes the switch match isMuted.
     */
    override fun onTeamNotify(isMuted: Boolean, extString: String) {
        loading(false)
        findViewById<SwitchCompat>(ViewIds.dis_notice).isChecked = isMuted
    }

    private val coterieViewModel by lazy { ViewModelProvider(this)[CoterieViewModel::class.java] }
    /**
     * Does nothing when the id is null. Each successful result first hides see-more and clears the
     * list, so a repeated load replaces the grid rather than appending to it.
     */
    private fun loadGroupUsers(id: String?) = id?.let{
        "群聊成员 viewConversation?.id = ${viewConversation?.id}".logErrorDefaultTag()
        coterieViewModel.getGroupUsers(coterieId = it, conversationId = viewConversation?.id, block = { coterie ->
            findViewById<LinearLayout>(ViewIds.see_more_container).visibility = View.GONE
            adapter.list.clear()
            if (coterie.members.isNotEmpty()) {
                // Trace for [u1, A1, C1, A2, u2]: u1 gives [u1]. A1 is inserted at 0 and
                // adminIndex becomes 0. C1 raises adminIndex to 1 and goes to 1, giving [A1, C1,
                // u1]. A2 is inserted at 0, giving [A2, A1, C1, u1], and adminIndex becomes 2. u2
                // is appended. Admins therefore end up in reverse arrival order.
                val tempUsers: ArrayList<UserInfo> = arrayListOf()
                // Admins go first, co-admins right after them, everyone else keeps its order
                var adminIndex = -1
                // adminIndex is always the count of admins and co-admins seen so far, minus one. A
                // co-admin inserted at that index therefore lands at the end of the privileged
                // block.
                coterie.members.forEach { userInfo ->
                    when (userInfo.role) {
                        UserRole.admin -> {
                            tempUsers.add(0, userInfo)
                            adminIndex += 1
                        }
                        UserRole.co_admin -> {
                            adminIndex += 1
                            tempUsers.add(adminIndex, userInfo)
                        }
                        else -> tempUsers.add(userInfo)
                    }
                }
                // members.size equals tempUsers.size, so with 16 or more members the first 15
                // sorted entries are shown and see-more appears.
                if (coterie.members.size > 15) {
                    findViewById<LinearLayout>(ViewIds.see_more_container).visibility = View.VISIBLE
                    adapter.list.addAll(tempUsers.subList(0, 15))
                } else {
                    adapter.list.addAll(tempUsers)
                }
            }
            adapter.notifyDataSetChanged()
        }, error = {

        })
    }

    /**
     * Does nothing without a coterie identifier. Otherwise it enters the coterie first and opens
     * the member's profile only in that call's callback.
     */
    private fun enterSpace(item: UserInfo, id: String?) {
        id?.let{
            coterieViewModel.enterCoterie(id) {
                ProfileActivity.launch(this@ImGroupDetailActivity, id, item)
            }
        }
    }

    /**
     * Resolves the identifier to a space, then opens the home screen on it with fromIm set.
     */
    private fun openSpace(id: String) {
        coteOperationViewModel.openSpace(id = id, block = { space ->
            NewHomeActivity.startWithCoterie(this, space, fromIm = true)
        })
    }

    /**
     * Every exit path from this screen goes through here, so each one gets the slide-out-to-right
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }
}
