/*
 * Shows and edits the settings of one group or channel chat as a list of rows in a RecyclerView
 * driven by a MoreAdapter. On view creation it registers the row holders, publishes the current
 * conversation to ImChatViewModel and asks the activity-scoped settings view model to load the
 * chat. Each ChatInfo pushed to chatInfoLive rebuilds the whole list, and a team fetch then calls
 * back onTeamNotify to insert the notification switch. Edits arrive through EventBus subscribers,
 * which post into view model LiveData; observers of those replace single rows found by their title
 * text and send the change to the server. Several paths read tid, which is only set once
 * applyChatInfo has run.
 */
package com.renrorel.german.ui.im

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.findIndexWithTitle as indexOfItem
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.business.TeamNotifyListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.IMSharedChat
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.model.UserRole
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.german.ui.home.coterie.setting.LabelTextEvent
import com.renrorel.german.ui.home.coterie.setting.TextEvent
import com.renrorel.german.ui.home.coterie.setting.ValueEvent
import com.renrorel.german.ui.im.event.ChatID
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.EmptyEvent
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.ui.im.event.TransferChat
import com.renrorel.german.ui.im.event.UnusedEvent
import com.renrorel.german.ui.im.event.UpdateChatMemberInfo
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.ui.home.coterie.setting.TextTypes
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.AvatarAdd
import com.renrorel.german.widget.card.AvatarListHolder
import com.renrorel.german.widget.card.AvatarTitleWithSub
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.AvatarTitleWithSubHolder as CoterieSpaceHolder
import com.renrorel.german.widget.card.SettingItemHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.card.TextAndAvatar
import com.renrorel.german.widget.card.TextAndAvatarHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.share.ShareToXActivity
import com.werb.azure.Azure
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

/**
 * Implements TeamNotifyListener so that TeamSessionManager.fetchTeam and setTeamMute can report
 * the team's notification state back through onTeamNotify.
 */
class GroupChatInfoFragment : AppBaseFragment(), TeamNotifyListener {

    /**
     * Scoped to the host activity, so the chat data and the edit LiveData are shared with anything
     * else in that activity that uses the same view model class.
     */
    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProvider(
            requireActivity(), IMSettingViewModel.ViewModelFactory()
        )[IMSettingViewModel::class.java]
    }
    /**
     * Scoped to this fragment; holds the current conversation and the clear-history result.
     */
    private val imChatViewModel: ImChatViewModel by lazy {
        ViewModelProvider(this)[ImChatViewModel::class.java]
    }

    /**
     * Inflates without attaching to the container; the views are looked up by id in onViewCreated
     * and later through requireView().
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_group_chat, container, false)

    /**
     * Set only in applyChatInfo; the pin, mute and clear-chat paths read it, so reaching them
     * before the first ChatInfo arrives throws UninitializedPropertyAccessException.
     */
    private lateinit var tid: String
    /**
     * Both flags are derived from chatType in applyChatInfo: 1 sets isGroupChat, 2 sets
     * isChannelChat, and 0 leaves both false.
     */
    private var isGroupChat = false
    private var isChannelChat = false
    private var isAuditRequired = false
    /**
     * One adapter lives as long as the fragment; rows are found later by their title text, not by
     * stored positions.
     */
    private val adapter = MoreAdapter()
    /**
     * Order matters here: holders are registered before the adapter is attached, and observers are
     * added last, after loadChatInfo has been requested.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        adapter.userSoleRegister()

        // The header row; a tap opens the home screen on this chat's space.
        adapter.register(CoterieSpaceHolder::class.java, spaceClickListener)

        // The map captures currentId and filterText as they are at this call, not as applyChatInfo
        // later sets them.
        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_right_title,
                CoterieRightItemHolder::class.java,
                null,
                mapOf("identifier" to (viewModel.currentId ?: ""), "tid" to viewModel.filterText)
            )
        )
        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_switch,
                CoterieSettingSwitchHolder::class.java,
                null, mapOf("identifier" to (viewModel.currentId ?: ""))
            )
        )
        // The member avatar row, registered without a click listener.
        adapter.register(AvatarListHolder::class.java)
        // The avatar setting row; a tap requests storage permission and then opens the image
        // picker.
        adapter.register(TextAndAvatarHolder::class.java, avatarPickListener)
        // Title rows carry the clear, exit and dissolve actions as well as the intro heading;
        // ActionClickListener tells these apart by position.
        adapter.register(
            RegisterItem(
                R.layout.layout_coterie_setting_title,
                SettingItemTitleViewHolder::class.java,
                actionClickListener,
                mapOf("identifier" to (viewModel.currentId ?: ""))
            )
        )
        // SettingItemNormal rows, used for a non-empty intro; a tap opens the description editor.
        adapter.register(
            RegisterItem(
                R.layout.layout_punch_height_normal,
                SettingItemHolder::class.java, descClickListener
            )
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .also { adapter.attachTo(it) }

        // set conversation info for im
        imChatViewModel.currentConversation.also { liveData ->
            ViewConversation().also {
                // If currentId is null, this returns from onViewCreated itself, so neither
                // loadChatInfo nor observeViewModel runs and the list stays empty.
                it.identifier = viewModel.currentId ?: return
                it.id = viewModel.filterText
                // Publishes the conversation, with filterText as its id, to ImChatViewModel before
                // the chat is loaded.
                liveData.value = it
                // Even if the result is set before observeViewModel runs, LiveData hands its
                // latest value to the new observer once the view lifecycle is started.
                viewModel.loadChatInfo(
                    viewModel.currentId ?: return, viewModel.filterText
                )
            }
        }

        observeViewModel()
    }

    /**
     * Rebuilds the whole list from one ChatInfo. It copies ids and conditions into the view model,
     * works out the user's role from the cached coterie, then loads rows in a fixed order.
     * Observers later replace data at index 1, so the first Division and then the
     * AvatarTitleWithSub header must stay at the top.
     */
    private fun applyChatInfo(chatInfo: ChatInfo): ChatInfo {
        // Clearing first keeps repeated ChatInfo values from stacking rows; the notification
        // switch is removed too, and comes back through fetchTeam at the end.
        adapter.removeAllData()
        // searchText takes the chat id and currentId takes the identifier; the observers below
        // send searchText as the chat id when saving.
        viewModel.searchText = chatInfo.id
        viewModel.currentId = chatInfo.identifier
        viewModel.getConditions().clear()
        // Replaces any conditions left over from a previous load.
        viewModel.getConditions().addAll(chatInfo.conditions.toMutableList())
        // True exactly when the chat has no conditions; an empty list gives true.
        viewModel.hasMore = chatInfo.conditions.isEmpty()
        // Uses postValue, so observers see audit == 1 on a later main-thread pass, not during this
        // rebuild.
        viewModel.getSuccess().postValue(chatInfo.audit == 1)
        tid = chatInfo.tid
        // chatType 0 sets neither flag, and it is the only type that gets the share button and the
        // management rows.
        isGroupChat = chatInfo.chatType == 1
        isChannelChat = chatInfo.chatType == 2
        // Owner means the chat's masterId equals the current user's id in the cached coterie for
        // currentId; a missing coterie or member puts null on the right side of the comparison.
        val isOwner =
            chatInfo.masterId == SingleCoterieCache.instance.getCoterie(viewModel.currentId ?: "")?.me?.id
        // Compares the role by reference with ===; co_admin is checked separately further down.
        val isAdmin =
            SingleCoterieCache.instance.getCoterie(viewModel.currentId ?: "")?.me?.role === UserRole.admin
        // The share button shows only for chatType 0 when the user is the owner; the chat type is
        // read from chatInfoLive, not from the argument.
        requireView().findViewById<AppCompatImageView>(R.id.rightAction)
            .setVisible(viewModel.chatInfoLive.value?.chatType == 0 && isOwner)

        // space divide
        adapter.loadData(Division(0, dp2px(26f)))

        // space info
        adapter.loadData(
            AvatarTitleWithSub(
                chatInfo.avatar,
                chatInfo.chatName,
                run {
                    // The subtitle is the cached coterie's space name, or an empty string when the
                    // coterie or its space is absent.
                    val coterie =
                        SingleCoterieCache.instance.getCoterie(chatInfo.identifier)
                    coterie?.space?.name ?: ""
                },
                isGroupChat,
                isChannelChat,
                isAuditRequired
            )
        )
        // space divide
        adapter.loadData(Division(0, dp2px(26f)))
        // Separator pattern used throughout: a gap (26dp here, 10dp elsewhere), a 1dp line in
        // colorLineBg, then a 10dp gap.
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(0, dp2px(10f)))
        // 参与者
        adapter.loadData(
            SettingItemRight(
                string(R.string.group_chat_member),
                String.format(
                    string(R.string.people_count),
                    chatInfo.members.size
                ),
                dot = true
            )
        )
        // max becomes true once chatMemberNumber reaches limitNum; for example, 50 of 50 gives
        // true and 49 of 50 gives false. private is set for chat type 1.
        adapter.loadData(
            AvatarAdd(
                chatInfo.members.toMutableList(),
                private = chatInfo.chatType == 1,
                max = chatInfo.chatMemberNumber >= chatInfo.limitNum,
                isMaster = isOwner
            )
        )
        adapter.loadData(Division(0, dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(0, dp2px(10f)))

        // 群头像设置
        adapter.loadData(
            TextAndAvatar(
                string(R.string.group_chat_avatar),
                chatInfo.avatar,
                isOwner && !isChannelChat
            )
        )
        //群名称设置
        adapter.loadData(
            SettingItemRight(
                string(R.string.group_chat_name),
                chatInfo.chatName,
                isOwner && !isChannelChat
            )
        )
        // 群简介
        if (chatInfo.intro.isEmpty()) {
            // An empty intro gets a single right-aligned row. On a channel only an admin may edit
            // it; on other chats only the owner may.
            adapter.loadData(
                SettingItemRight(
                    string(R.string.group_chat_desc), chatInfo.intro,
                    if (isChannelChat) isAdmin else isOwner
                )
            )
        } else {
            // A non-empty intro uses two rows: a heading, then a SettingItemNormal holding the
            // text.
            adapter.loadData(
                SettingItemTitle(
                    string(R.string.group_chat_desc),
                    color(R.color.colorTitleTextLevel2), 17f
                )
            )
            // This is the row whose view tag descClickListener reads.
            adapter.loadData(
                SettingItemNormal(
                    chatInfo.intro,
                    isEnable = if (isChannelChat) isAdmin else isOwner
                )
            )
        }

        // space divide
        adapter.loadData(Division(0, dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(0, dp2px(10f)))

        // 置顶
        adapter.loadData(
            SettingItemSwitch(
                string(R.string.set_to_top),
                IMPreferencesStore.getTagTop(chatInfo.tid) > 0L
            )
        )
        // The pin switch above is on when the stored top tag for tid is a positive timestamp; the
        // muted observer writes or removes that tag. onTeamNotify inserts the notification switch
        // directly below the pin row, ahead of this separator.
        adapter.loadData(Division(0, dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(0, dp2px(10f)))
        // Management rows appear only for chatType 0, and only for the owner, an admin or a
        // co_admin of the cached coterie; anyone else sees neither these rows nor the separator
        // below.
        if (chatInfo.chatType == 0 && (isOwner || isAdmin || SingleCoterieCache.instance.getCoterie(
                viewModel.currentId ?: ""
            )?.me?.role == UserRole.co_admin)) {
            //群管理员数据
            adapter.loadData(
                SettingItemRight(
                    string(R.string.group_chat_manager_data),
                    ""
                )
            )
            // Only the owner can set managers; admins and co_admins get the data row alone.
            if (isOwner) {
                //群管理员设置
                adapter.loadData(
                    SettingItemRight(
                        string(R.string.group_chat_manager),
                        string(R.string.manager_group_chat_desc)
                    )
                )
            }
            // space divide
            adapter.loadData(Division(0, dp2px(10f)))
            adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
            adapter.loadData(Division(0, dp2px(10f)))
        }
        // 昵称
        adapter.loadData(
            SettingItemRight(
                string(R.string.group_chat_my_nickname),
                chatInfo.nickname
            )
        )

        // space divide
        adapter.loadData(Division(0, dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        adapter.loadData(Division(0, dp2px(10f)))

        // actions
        adapter.loadData(
            SettingItemTitle(
                string(R.string.clear_chat),
                color(R.color.colorAccent), 17f
            )
        )
        // Channel chats get neither leave nor dissolve. On other chats the owner gets dissolve and
        // everyone else gets exit, so only one of the two titles exists in a given list.
        if (!isChannelChat) {
            if (isOwner) adapter.loadData(
                SettingItemTitle(
                    string(R.string.group_chat_dissolve),
                    color(R.color.colorAccent),
                    17f
                )
            ) else adapter.loadData(
                SettingItemTitle(
                    string(R.string.group_chat_exit),
                    color(R.color.colorAccent),
                    17f
                )
            )
        }

        // space divide
        adapter.loadData(Division(0, dp2px(10f)))
        adapter.loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
        "viewModel.chatInfo.value?.tid = ${viewModel.chatInfoLive.value?.tid}".logErrorDefaultTag()
        // Fetches the team by tid with this fragment as listener; the answer arrives in
        // onTeamNotify, which adds the notification switch. If chatInfoLive holds no value, an
        // empty tid is sent.
        TeamSessionManager.fetchTeam(viewModel.chatInfoLive.value?.tid ?: "", this)
        return chatInfo
    }

    /**
     * Wires every view model LiveData to the list. All observers use viewLifecycleOwner, so they
     * stop with the view. Each row-replacing observer finds its row by title text, which only
     * works after applyChatInfo has built the list.
     */
    private fun observeViewModel() {
        viewModel.chatInfoLive.observe(viewLifecycleOwner, ::applyChatInfo)
        // Any value on dissolvable shows the toast, posts EmptyEvent and closes the host activity;
        // the value itself is ignored.
        viewModel.dissolvable.observe(viewLifecycleOwner) {
            ToastUtils.showToast(string(R.string.group_chat_dissolve))
            EventBus.getDefault().post(EmptyEvent())
            // 解散群聊
            requireActivity().finish()
        }
        // Same sequence for editable, with the exit text.
        viewModel.editable.observe(viewLifecycleOwner) {
            ToastUtils.showToast(string(R.string.group_chat_exit))
            EventBus.getDefault().post(EmptyEvent())
            requireActivity().finish()
        }
        // true pins the chat by storing the current time as its top tag, so getTagTop returns a
        // positive value and the pin switch renders on at the next rebuild; false removes the tag.
        viewModel.muted.observe(viewLifecycleOwner) {
            if (it) {
                IMPreferencesStore.setTagTop(tid, System.currentTimeMillis())
            } else {
                IMPreferencesStore.removeTagTop(tid)
            }
        }
        // Forwards the value as the team mute flag, passing this fragment as the
        // TeamNotifyListener.
        viewModel.banned.observe(viewLifecycleOwner) {
            if (it) {
                TeamSessionManager.setTeamMute(tid, true, this)
            } else {
                TeamSessionManager.setTeamMute(tid, false, this)
            }
        }
        // This observer is bound to the view lifecycle, so it ends with the view. It receives the
        // new avatar value.
        viewModel.name.observe(viewLifecycleOwner) {
            "群聊详情 头像更新".logErrorDefaultTag()
            val pos = adapter.indexOfItem(string(R.string.group_chat_avatar))
            adapter.replaceData(
                pos, TextAndAvatar(
                    string(R.string.group_chat_avatar), it
                )
            )
            // Index 1 is the header, built second in applyChatInfo after the top Division. The
            // chat name comes from chatInfoLive, which still holds the name from the last load.
            adapter.replaceData(
                1, AvatarTitleWithSub(
                    it,
                    viewModel.chatInfoLive.value?.chatName
                        ?: "",
                    SingleCoterieCache.instance.getCoterie(viewModel.currentId ?: "")?.space?.name
                        ?: "",
                    isGroupChat,
                    isChannelChat,
                    isAuditRequired
                )
            )
            // Only the avatar (second field), the chat id and the identifier are filled; every
            // other field stays null.
            saveChat(
                SaveChat(
                    null,
                    it,
                    viewModel.searchText,
                    null,
                    null,
                    null,
                    null,
                    viewModel.currentId
                )
            )
        }
        // description carries the new chat name, posted by nameUpdate from a ValueEvent.
        viewModel.description.observe(viewLifecycleOwner) {
            "群聊详情 名称更新".logErrorDefaultTag()
            val pos = adapter.indexOfItem(string(R.string.group_chat_name))
            adapter.replaceData(
                pos,
                SettingItemRight(string(R.string.group_chat_name), it)
            )
            // Rebuilds the header with the new name and with the avatar from the last loaded
            // ChatInfo.
            adapter.replaceData(
                1, AvatarTitleWithSub(
                    viewModel.chatInfoLive.value?.avatar ?: "",
                    it,
                    SingleCoterieCache.instance.getCoterie(viewModel.currentId ?: "")?.space?.name
                        ?: "",
                    isGroupChat,
                    isChannelChat,
                    isAuditRequired
                )
            )
            // Sends the name in the fourth field and leaves the rest null.
            saveChat(
                SaveChat(
                    null,
                    null,
                    viewModel.searchText,
                    it,
                    null,
                    null,
                    null,
                    viewModel.currentId
                )
            )
        }
        // Receives the new intro text. If the list was built with an intro, the +1 targets the
        // SettingItemNormal row under the intro title; otherwise the single intro row is replaced.
        viewModel.avatar.observe(viewLifecycleOwner) {
            "群聊详情 简介更新".logErrorDefaultTag()
            // Relies on chatInfoLive still describing the list as it was built.
            if (viewModel.chatInfoLive.value?.intro.isNullOrEmpty()) {
                adapter.replaceData(
                    adapter.indexOfItem(string(R.string.group_chat_desc)),
                    SettingItemRight(string(R.string.group_chat_desc), it)
                )
            } else {
                val pos =
                    adapter.indexOfItem(string(R.string.group_chat_desc)) + 1
                adapter.replaceData(
                    pos,
                    SettingItemNormal(
                        it
                    )
                )
            }
            // The intro goes in the ninth argument, after the identifier.
            saveChat(
                SaveChat(
                    null,
                    null,
                    viewModel.searchText,
                    null,
                    null,
                    null,
                    null,
                    viewModel.currentId,
                    it
                )
            )
        }
        // inviteCode carries the new nickname, posted by nicknameUpdate from a LabelTextEvent; the
        // row is updated before the server call is made.
        viewModel.inviteCode.observe(viewLifecycleOwner) {
            "群聊详情 昵称更新".logErrorDefaultTag()
            val pos = adapter.indexOfItem(string(R.string.group_chat_my_nickname))
            adapter.replaceData(
                pos,
                SettingItemRight(string(R.string.group_chat_my_nickname), it)
            )
            // Nickname changes go through editMember rather than saveChat, tagged with the field
            // name "nickname".
            viewModel.editMember(
                UpdateChatMemberInfo(
                    viewModel.currentId,
                    null,
                    viewModel.searchText,
                    null,
                    it,
                    "nickname"
                )
            )
        }
        // Each value on clearHistoryDone shows a toast and closes the activity one second later.
        imChatViewModel.clearHistoryDone.observe(viewLifecycleOwner, ClearChatObserver())
    }

    /**
     * Sends the partial update, then observes chatIdLive on the activity with one shared observer
     * instance. LiveData ignores a repeated observe of the same observer with the same owner, so
     * repeated saves add no extra observers.
     */
    private fun saveChat(chat: SaveChat) {
        viewModel.saveChat(chat)
        viewModel.chatIdLive.observe(requireActivity(), ChatUpdateObserver.instance)
    }

    /**
     * The picker is started from the activity, so its result goes to the activity's
     * onActivityResult, not to this fragment.
     */
    private fun openImagePicker() {
        val albumIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        requireActivity().startActivityForResult(
            albumIntent,
            RequestCodes.Codes.getImagePickCode()
        )
    }


    /**
     * Needs the view to exist; it is called at the start of onViewCreated.
     */
    private fun setupToolbar() {
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).also {
            it.text = string(R.string.group_chat_info)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .also {
                it.navigationIcon = requireActivity().getSvgDrawable(R.drawable.svg_back_dark
                )
            }
            .setNavigationOnClickListener {
                requireActivity().finish()
            }
        // Builds an IMSharedChat from the latest loaded chat, using empty strings for any missing
        // value; the button is only visible as set in applyChatInfo.
        requireView().findViewById<AppCompatImageView>(R.id.rightAction).setOnClickListener {
            val sharedChat = IMSharedChat(
                avatarUrl = viewModel.chatInfoLive.value?.avatar ?: "",
                chatId = viewModel.searchText,
                circleIdentifier = viewModel.currentId ?: "",
                desc = viewModel.chatInfoLive.value?.intro ?: "",
                name = viewModel.chatInfoLive.value?.chatName ?: "",
                tid = viewModel.chatInfoLive.value?.tid ?: ""
            )
            // Opens the share screen in chat-sharing mode.
            ShareToXActivity.launcher.launch(
                requireActivity(),
                toChat = true,
                shareChat = sharedChat
            )
        }
    }


    /**
     * Inner so that it can reach requireActivity and openImagePicker.
     */
    private inner class AvatarPickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // The picker opens only if READ_EXTERNAL_STORAGE is granted; a denial does nothing.
            Azure(requireActivity())
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { allow ->
                    if (allow) {
                        openImagePicker()
                    }
                }.request()
        }
    }

    /**
     * Opens the home activity on the message tab for the cached coterie's space; the space is null
     * when the coterie is not cached.
     */
    private val spaceClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            NewHomeActivity.startWithCoterie(
                requireActivity(),
                toTabMessage = true,
                coterie = SingleCoterieCache.instance.getCoterie(viewModel.currentId ?: "")?.space
            )
        }
    }

    private val avatarPickListener = AvatarPickListener()

    @Suppress("PrivatePropertyName", "unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nameUpdate(event: ValueEvent) {
        ToastUtils.showToast(string(R.string.space_info_succeed))
        // Feeds the chat name into description, whose observer updates the row, the header and the
        // server.
        viewModel.description.postValue(event.value)
    }

    @Suppress("PrivatePropertyName", "unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nicknameUpdate(event: LabelTextEvent) {
        ToastUtils.showToast(string(R.string.space_info_succeed))
        // The event's label is the new nickname, routed through inviteCode.
        viewModel.inviteCode.postValue(event.label)
    }

    @Suppress("PrivatePropertyName", "unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun descUpdate(event: TextEvent) {
        ToastUtils.showToast(string(R.string.space_info_succeed))
        // The new intro goes into the avatar LiveData, whose observer replaces the intro row.
        viewModel.avatar.postValue(event.text)
    }

    private val descClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // The row view's tag must hold its SettingItemNormal, or this cast throws
            // ClassCastException; the current text is passed as the starting value.
            val item = view.tag as SettingItemNormal
            // While the fragment is attached, context is the host activity, so the cast holds.
            CoterieDescActivity.open(
                context as Activity,
                viewModel.currentId ?: "",
                TextTypes.groupChatDesc,
                value = item.title
            )
        }
    }


    /**
     * Any value, including false or null, shows the success toast and closes the activity; the
     * Boolean is never checked.
     */
    private inner class ClearChatObserver : Observer<Boolean> {
        override fun onChanged(b: Boolean?) {
            onClearSuccess(b)
        }

        private fun onClearSuccess(b: Boolean?) {
            ToastUtils.showToast(string(R.string.clear_chat_success))
            // Runs in the fragment's lifecycleScope, so if the fragment is destroyed within the
            // one-second delay the coroutine is cancelled and finish is not called.
            lifecycleScope.launch {
                delay(1000)
                requireActivity().finish()
            }
        }
    }

    private inner class ActionClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // Matches the clicked position against each action title's current index, since which
            // titles exist depends on role and chat type.
            if (position == adapter.indexOfItem(
                    string(R.string.group_chat_exit)
                )
            ) {
                // Nothing happens when no chat is loaded. The dialog's confirm button sends
                // exitChat with the chat id and currentId.
                viewModel.chatInfoLive.value?.also {
                    AskDialog.create().also { dialog ->
                        dialog.title = string(R.string.group_chat_exit)
                        dialog.message = string(R.string.exit_chat_message)
                        dialog.sureClick {
                            viewModel.exitChat(
                                TransferChat(it.id, viewModel.currentId ?: "")
                            )
                        }
                    }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
            } else if (position == adapter.indexOfItem(string(R.string.clear_chat))) {
                // Clearing history runs at once, without a confirmation dialog.
                TeamSessionManager.clearHistory(tid)
            } else if (position == adapter.indexOfItem(
                    string(R.string.group_chat_dissolve)
                )
            ) {
                // Same confirmation flow as exit, but confirming calls dissolveChat.
                viewModel.chatInfoLive.value?.also {
                    AskDialog.create().also { dialog ->
                        dialog.title = string(R.string.group_chat_dissolve)
                        dialog.message = string(R.string.dissolve_chat_message)
                        dialog.sureClick {
                            viewModel.dissolveChat(
                                TransferChat(it.id, viewModel.currentId ?: "")
                            )
                        }
                    }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    private val actionClickListener = ActionClickListener()

    /**
     * Not inner, so the shared instance holds no fragment reference. It posts UnusedEvent only for
     * a non-null ChatID.
     */
    private class ChatUpdateObserver : Observer<ChatID> {
        override fun onChanged(v: ChatID?) {
            onChatUpdated(v)
        }

        private fun onChatUpdated(v: ChatID?) {
            "群详情 修改群聊信息成功".logErrorDefaultTag()
            if (v != null) {
                EventBus.getDefault().post(UnusedEvent())
            }
        }

        companion object {
            /**
             * One instance for the whole process, which lets saveChat register it again without
             * adding duplicates.
             */
            val instance = ChatUpdateObserver()
        }
    }

    override fun getRegisterType(): Register = Register.CD

    /**
     * Receives the team's notification state after fetchTeam or setTeamMute. If the notification
     * switch row exists it is replaced; otherwise a new switch is inserted directly below the pin
     * row.
     */
    override fun onTeamNotify(isEnabled: Boolean, extString: String) {
        "onTeamNotifyListener $isEnabled".logErrorDefaultTag()
        // takeIf keeps only a non-negative index, meaning a row that is present; a negative result
        // falls through to the insert branch.
        adapter.indexOfItem(string(R.string.notice_disable)).takeIf {
            it >= 0
        }?.let { index ->
            adapter.replaceData(
                index, SettingItemSwitch(
                    string(R.string.notice_disable),
                    isEnabled
                )
            )
        } ?: adapter.indexOfItem(string(R.string.set_to_top)).also { index ->
            adapter.loadData(
                index + 1, SettingItemSwitch(
                    string(R.string.notice_disable), isEnabled
                )
            )
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
