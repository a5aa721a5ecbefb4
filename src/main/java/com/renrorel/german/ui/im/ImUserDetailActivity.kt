/*
 * Shows details for the member held in the conversation's c2: name, member id, avatar, role badge
 * and group name, along with switches for mute and pin-to-top and an action that clears chat
 * history. All setup runs in onCreate, and only when the launch extra is a ViewConversation. Mute
 * requests go to TeamSessionManager with this activity as the TeamNotifyListener, and onTeamNotify
 * ends the loading state and syncs the switch. Clearing history asks for confirmation first. The
 * activity finishes when ImChatViewModel signals deleteConversationDone.
 */
package com.renrorel.german.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.business.TeamNotifyListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.activity_im_chat_user_detail.*
import com.werb.glideman.CircleTransformation

class ImUserDetailActivity : AppBaseActivity(), TeamNotifyListener {
    /**
     * This flag is set only after a ViewConversation extra has been read. The
     * deleteConversationDone observer checks it before finishing.
     */
    private var hasConversation: Boolean = false
    /**
     * These view models are obtained with this activity as owner, so the same instances survive
     * configuration changes.
     */
    private val imChatViewModel: ImChatViewModel by lazy {
        ViewModelProviders.of(this).get(ImChatViewModel::class.java)
    }
    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_chat_user_detail)
        midTitle.text = resources.getString(R.string.chat_detail)
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // If the extra is missing, or is of another type, all binding and listener setup is
        // skipped.
        intent.getSerializableExtra(KeyConstants.conversationKey)?.let { conversation ->
            if (conversation is ViewConversation) {
                imChatViewModel.currentConversation.value = conversation
                hasConversation = true
                user_name.text = conversation.c2.nickname
                user_id.text = getString(R.string.im_user_profile_id, conversation.c2.memberId)
                val headImg = conversation.c2.avatar
                // When there is no avatar URL, no image request is made and head_img keeps its
                // layout default.
                if (!TextUtils.isEmpty(headImg)) {
                    GlideLoader.with(this)
                        .load(headImg)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(
                            CircleTransformation()
                        )
                        .into(head_img)
                }
                // The badge is drawn only when getTeamMember returns a member; on null it is
                // skipped.
                TeamSessionManager.getTeamMember(conversation.id, conversation.c2.memberId)?.let { member ->
                    member.role.bindRoleBadge(badge, 48, member.level, levelIcon)
                }
                group_name.text = conversation.cName
                group_container.setOnClickListener {
                    openSpace(conversation.identifier)
                }
                im_user_info_detail_container.setOnClickListener {
                    spaceEnter(conversation.identifier, conversation.c2.userId)
                }
                // This activity is passed as the TeamNotifyListener. onTeamNotify is where
                // dis_notice and the loading state get updated.
                TeamSessionManager.fetchTeamMember(conversation.id, conversation.c2.memberId, this)
                // CompoundButton toggles isChecked before click listeners run, so the new state is
                // sent as the requested mute value. Loading stays on until onTeamNotify turns it
                // off.
                dis_notice.setOnClickListener {
                    loading(true)
                    if (dis_notice.isChecked) {
                        TeamSessionManager.setMemberMute(conversation.id, conversation.c2.memberId, true, this)
                    } else {
                        TeamSessionManager.setMemberMute(conversation.id, conversation.c2.memberId, false, this)
                    }
                }
                //置顶开关
                top_pin.isChecked = IMPreferencesStore.getTagTop(conversation.id) > 0
                // The listener is attached after isChecked is set, so the initial assignment does
                // not write to IMPreferencesStore.
                top_pin.setOnCheckedChangeListener(TopPinCheckListener(conversation))
                //删除聊天记录
                delete_chat.setOnClickListener(DeleteChatClickListener(conversation))
                // Finishing waits for the view model's signal rather than the dialog click, so the
                // screen closes only once deletion is reported.
                imChatViewModel.deleteConversationDone.observe(this, Observer {
                    if (hasConversation) {
                        finish()
                    }
                })
            }
        }
    }

    // Inner so it can reach string and supportFragmentManager of the activity.
    inner class DeleteChatClickListener(private val conversation: ViewConversation) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = AskDialog.create()
            dialog.title = string(R.string.delete_chat_info)
            // Only the confirm button calls clearSession for this conversation.
            dialog.sureClick(string(R.string.delete)) {
                TeamSessionManager.clearSession(conversation.id)
            }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }

    }

    /**
     * Checking the switch stores the current time in milliseconds, for example 1700000000000, so
     * getTagTop returns a value above zero on the next visit. Unchecking removes the tag.
     */
    class TopPinCheckListener(private val conversation: ViewConversation) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                IMPreferencesStore.setTagTop(conversation.id, System.currentTimeMillis())
            } else {
                IMPreferencesStore.removeTagTop(conversation.id)
            }
        }
    }


    /**
     * Turns off the loading indicator and sets the switch to the reported mute value. Setting
     * isChecked does not trigger the click listener, so this does not send another mute request.
     */
    override fun onTeamNotify(mute: Boolean, extString: String) {
        loading(false)
        dis_notice.isChecked = mute
    }

    /**
     * Enters the space first. The profile for the user with the given id opens only from the enter
     * callback.
     */
    private fun spaceEnter(identifier: String, id: String) {
        coterieViewModel.enter(identifier) {
            val userInfo = UserInfo().apply {
                this.id = id
            }
            ProfileActivity.launch(this, identifier, userInfo)
        }
    }

    /**
     * NewHomeActivity starts with fromIm only when the returned result has a non-empty identifier.
     * A null or empty identifier does nothing.
     */
    private fun openSpace(coterId: String) {
        coteOperationViewModel.openSpace(coterId) {
            if (it.identifier.isNullOrEmpty()) {
                return@openSpace
            }
            NewHomeActivity
                .startWithCoterie(this@ImUserDetailActivity, it, fromIm = true)
        }
    }

    /**
     * Plays the exit animation that pairs with the enter animation in launch, on every finish,
     * including the one after deletion.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * The conversation travels as an intent extra under KeyConstants.conversationKey, which is
         * the key onCreate reads it back from.
         */
        fun launch(act: Activity, conversation: ViewConversation) {
            val intent = Intent(act, ImUserDetailActivity::class.java)
            intent.putExtra(KeyConstants.conversationKey, conversation)
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }
}
