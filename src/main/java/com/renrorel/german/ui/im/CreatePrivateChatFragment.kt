/*
 * Builds a screen whose mode comes from the "from" argument. It can page through coterie users to
 * pick chat members, list the user's joined group chats, list one chat's members to pick or
 * transfer to, or just show members. Picked users live in members of the activity-scoped settings
 * ViewModel. Each posted totalCount redraws the horizontal avatar strip and the confirm button.
 * Search keywords arrive as EventBus events and go through searchByKeyword. Submitting either
 * saves a chat and polls until ChatIdObserver gets the new id, or sends an invite and navigates
 * back.
 */
package com.renrorel.german.ui.im

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.SingleCoterieCache as CoterieCache
import com.renrorel.german.R
import com.renrorel.german.extension.findIndexWithTitle as indexOfTitle
import com.renrorel.german.ui.im.setting.chats
import com.renrorel.german.ui.im.setting.saveChatLive
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.*
import com.renrorel.german.model.Division
import com.renrorel.german.model.Empty
import com.renrorel.german.model.SearchKeyword
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.ui.im.event.ChoiceFromGroupChatEvent
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.ui.im.event.TransferChat
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.*
import com.renrorel.german.widget.card.CoterieSettingItemHolder
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.card.GroupChatChoiceViewHolder
import com.renrorel.german.widget.card.GroupDivideViewHolder
import com.renrorel.german.widget.card.GroupsDivide
import com.renrorel.german.widget.card.SearchKeyEmptyEvent
import com.renrorel.german.widget.card.SearchKeyWordEvent
import com.renrorel.german.widget.card.SearchViewHolder
import com.renrorel.german.widget.card.UserInfoViewHolder2
import com.renrorel.german.widget.card.UserViewHolder
import com.renrorel.german.widget.card.AvatarSelectHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.ui.im.holder.EmptyDataHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.utils.hideSoft as hideSoftInputFromFragment
import com.renrorel.german.extension.buildNavOptions as navOptions
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.extension.string as stringOf
import com.renrorel.german.extension.setItems as replaceItems

/**
 * 创建私信群
 */
class CreatePrivateChatFragment : AppBaseFragment() {

    /**
     * Read once, when the user holder is registered in onViewCreated, and empty if currentId is
     * null. A later change to currentId, as made in groupClickListener, does not change it for
     * this instance.
     */
    internal val identifier by lazy { viewModel.currentId ?: "" }
    /**
     * Mode string: "choice_chat", "choice_chat_member", "transfer_chat", "display_user" or
     * "invite_member". Any other value, including the empty default, is the plain create mode.
     */
    private val witch by lazy { arguments?.getString("from") ?: "" }
    /**
     * Captured on first use, so later values of chatInfoLive are not seen by transferChat.
     */
    private val chatId by lazy { viewModel.chatInfoLive.value?.id }
    /**
     * Scoped to the activity, so members, currentId and chatInfoLive are shared with the other
     * screens this fragment navigates to within the same activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            IMSettingViewModel.ViewModelFactory()
        )
            .get(IMSettingViewModel::class.java)
    }

    private val coterieViewModel by lazy {
        ViewModelProvider(requireActivity()).get(
            CoterieViewModel::class.java
        )
    }

    /**
     * listAdapter feeds the vertical list of headers, users and chats, and selectedAdapter feeds
     * the horizontal strip of picked avatars.
     */
    private val listAdapter = MoreAdapter()
    private val selectedAdapter = MoreAdapter()

    /**
     * Last keyword from a search event; onRefresh2 uses it to choose between continuing a search
     * and plain paging.
     */
    private var searchKeyword = ""

    /**
     * Cleared in onDestroyView so the totalCount observer ignores any update that reaches it after
     * the view is gone.
     */
    private var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        active = true
    }

    override fun onDestroyView() {
        logDebug("CreatePrivateChatFragment", "onDestroy")
        // Hides the soft keyboard while the view still exists.
        this.hideSoftInputFromFragment()
        super.onDestroyView()
        active = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_create_private_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.hRecyclerView).addOnScrollListener(loadMoreListener)
        // Both overloads return false so the list does not scroll by itself when a child, such as
        // the search field taking focus, asks to be brought on screen.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView,
                    child: View,
                    rect: Rect,
                    immediate: Boolean
                ): Boolean {
                    return false
                }

                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView,
                    child: View,
                    rect: Rect,
                    immediate: Boolean,
                    focusedChildVisible: Boolean
                ): Boolean {
                    return false
                }
            }
        requireView().findViewById<RecyclerView>(R.id.hRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        listAdapter.apply {
            userSoleRegister()
            register(SearchViewHolder::class.java)
            register(CoterieSettingTitleHolder::class.java)
            register(GroupChatChoiceViewHolder::class.java, groupClickListener)
            register(GroupDivideViewHolder::class.java, groupClickListener)
            register(RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingItemHolder::class.java))
            register(EmptyDataHolder::class.java)
            // In display_user mode the row uses a read-only layout with no click listener. Every
            // other mode uses the selectable layout wired to userSelectListener. Both rows get
            // identifier injected.
            if (witch == "display_user") {
                register(
                    RegisterItem(
                        R.layout.layout_user,
                        UserInfoViewHolder2::class.java,
                        injectValue = mapOf("identifier" to identifier)
                    ),
                )
            } else {
                register(
                    RegisterItem(
                        R.layout.layout_user_select,
                        UserViewHolder::class.java,
                        userSelectListener,
                        mapOf("identifier" to identifier)
                    ),
                )
            }
        }.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        // Tapping the list hides the keyboard; returning false lets the RecyclerView still handle
        // the touch.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                this.hideSoftInputFromFragment()
            }
            false
        }
        selectedAdapter.apply {
            // Tapping an avatar in the strip unpicks that user. The view's tag must be a UserInfo.
            register(AvatarSelectHolder::class.java, object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    val userInfo = view.tag as UserInfo
                    viewModel.members.removeAll { it.id == userInfo.id }
                    // The value 1 only signals a change; the observer rereads members itself.
                    viewModel.totalCount.postValue(1)
                    // The user may not be in the current list, for example after a search that no
                    // longer shows them; then only the strip changes.
                    val i = listAdapter.list.indexOfFirst { it is UserInfo && it.id == userInfo.id }
                    if (i < 0) return
                    userInfo.userSelect = false
                    listAdapter.replaceData(i, userInfo)
                }
            })
        }.attachTo(requireView().findViewById<RecyclerView>(R.id.hRecyclerView))
        // Initial content per mode: chat list, chat members, members for display, or page 1 of
        // coterie users.
        when (witch) {
            "choice_chat" -> {
                searchChats("")
            }
            "choice_chat_member", "transfer_chat" -> {
                searchMembers("")
            }
            "display_user" -> {
                searchUsers("")
            }
            else -> {
                loadFirstPage()
            }
        }
        observeSelected()
    }

    /**
     * Asks for confirmation, then sends a TransferChat built from the chat id, current id and
     * chosen user's id. The activity is finished right after the call is made.
     */
    private fun transferChat(userInfo: UserInfo) {
        val fm = childFragmentManager
        AskDialog.create().apply {
            title = stringOf(R.string.transfer_chat)
            message = String.format(stringOf(R.string.transfer_chat_message), userInfo.nickname)
            sureClick {
                viewModel.transferChat(TransferChat(chatId ?: "", viewModel.currentId ?: "", userInfo.id))
                requireActivity().finish()
            }
        }.show(fm, AskDialog::class.java.simpleName)
    }

    /**
     * Draws the strip once from members right away, because members may already hold picks carried
     * over in the shared ViewModel, then redraws it on every totalCount update.
     */
    private fun observeSelected() {
        selectedAdapter.removeAllData()
        selectedAdapter.loadData(viewModel.members)
        requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
            .setVisibleOrGone(selectedAdapter.list.isNotEmpty())
        // Each update also refreshes the confirm button's label and enabled state.
        viewModel.totalCount.observe(viewLifecycleOwner) {
            if (active.not()) return@observe
            updateConfirmButton()
            selectedAdapter.removeAllData()
            selectedAdapter.loadData(viewModel.members)
            requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
                .setVisibleOrGone(selectedAdapter.list.isNotEmpty())
        }
    }

    /**
     * Loads the user's chat list for currentId and redraws whenever chats changes. Observers are
     * removed first so that each new keyword does not stack another observer.
     */
    private fun searchChats(keyword: String) {
        viewModel.currentId?.let { id ->
            viewModel.loadMyChatList(id)
        }
        viewModel.chats.removeObservers(viewLifecycleOwner)
        viewModel.chats.observe(viewLifecycleOwner) { chat ->
            if (chat == null) {
                listAdapter.loadData(
                    Empty(
                        R.drawable.icon_empty_search,
                        stringOf(R.string.empty_contact)
                    )
                )
                return@observe
            }
            // The list is rebuilt as a search header, a divider, the expanded "joined" title, then
            // chats whose name contains the keyword (case-sensitive), or an Empty row.
            listAdapter.removeAllData()
            listAdapter.loadData(SearchKeyword())
            val allMine = chat.allMine
            allMine.filter {
                it.name.contains(keyword)
            }.let {
                listAdapter.loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
                listAdapter.loadData(GroupsDivide(stringOf(R.string.group_chat_i_joined), true))
                if (it.isNotEmpty()) {
                    // Drops any Empty placeholder before the matching chats are appended.
                    listAdapter.replaceItems(listAdapter.list.filterNot { it is Empty }.toMutableList())
                    listAdapter.loadData(chat.allMine.filter {
                        it.name.contains(keyword)
                    })
                } else {
                    listAdapter.loadData(
                        Empty(
                            R.drawable.icon_empty_search,
                            stringOf(R.string.empty_contact)
                        )
                    )
                }
            }

        }
    }

    /**
     * Filters locally over chatInfoLive's members, leaving out the signed-in user's own coterie id
     * and keeping nicknames that contain the keyword. If chatInfoLive has no value, the list is
     * left untouched.
     */
    private fun searchMembers(keyword: String) {
        val chatInfoVo = viewModel.chatInfoLive.value ?: return
        listAdapter.removeAllData()
        listAdapter.loadData(SearchKeyword())
        val excludedMyId: String? = CoterieCache.getCoterieDetail(viewModel.currentId ?: "")?.me?.id
        val members = chatInfoVo.members
            .filter { it.id != excludedMyId }
            .filter { it.nickname.contains(keyword) }
        if (members.isNotEmpty()) {
            listAdapter.replaceItems(listAdapter.list.filterNot { it is Empty }.toMutableList())
            listAdapter.loadData(members)
        } else {
            listAdapter.loadData(
                Empty(
                    R.drawable.icon_empty_search,
                    stringOf(R.string.empty_contact)
                )
            )
        }
    }

    /**
     * Restarts paging at page 1 with loading enabled, on an empty list.
     */
    private fun loadFirstPage() {
        listAdapter.removeAllData()
        page = 1
        pullEnabled = true
        loadPageUsers()
    }

    /**
     * Callback order matters. pullEnabled follows meta.more, then current chat members and self
     * are removed, and users already in members are marked picked. Then the page is appended and
     * page advances. For example, page 1 with 20 users, 3 of them already in the chat, appends 17
     * and sets page to 2.
     */
    private fun loadPageUsers() {
        coterieViewModel.getGroupUsers(identifier, page, null, "", "", null, {
            pullEnabled = it.meta.more
            val excludeIds = excludedIds(it)
            it.members.removeAll { excludeIds.contains(it.id) }
            it.members.forEach { u ->
                if (viewModel.members.map { it.id }.contains(u.id)) {
                    u.userSelect = true
                }
            }
            // Only the first page after a cleared list adds the search header and divider.
            if (listAdapter.itemCount == 0) {
                listAdapter.loadData(SearchKeyword())
                addDivider()
            }
            // An Empty row appears only when page 1 has nothing left after exclusion; later empty
            // pages add nothing.
            if (page == 1 && it.members.isEmpty()) {
                listAdapter.loadData(
                    Empty(
                        R.drawable.icon_empty_search,
                        stringOf(R.string.empty_contact)
                    )
                )
            } else {
                listAdapter.replaceItems(listAdapter.list.filterNot { it is Empty }.toMutableList())
            }

            listAdapter.loadData(it.members)
            page++

            isLoadingPage = false
        }, {
            isLoadingPage = false
        })
    }

    /**
     * Returns the ids of the current chat's members plus the signed-in user's id from the coterie
     * cache. With no chat info, only the user's own id is returned, if it is cached.
     */
    private fun excludedIds(it: AllUserResponse): MutableList<String> {
        val mutableListOf =
            viewModel.chatInfoLive.value?.members?.map { it.id }?.toMutableList() ?: mutableListOf<String>()
        val cid = viewModel.currentId ?: ""
        val coterieInfo = CoterieCache.getCoterieDetail(cid)
        coterieInfo?.me?.id?.let(mutableListOf::add)
        return mutableListOf
    }

    /**
     * Display mode: filters the current chat's members by nickname below a fresh header and
     * divider, or shows an Empty row when none match or no chat info is present.
     */
    private fun searchUsers(keyword: String) {
        listAdapter.removeAllData()
        if (listAdapter.itemCount == 0) {
            listAdapter.loadData(SearchKeyword())
            addDivider()
        }
        val chatInfoVo = viewModel.chatInfoLive.value
        val items = chatInfoVo?.members?.filter {
            it.nickname.contains(keyword)
        }
        if (items != null && items.isNotEmpty()) {
            listAdapter.replaceItems(listAdapter.list.filterNot { it is Empty }.toMutableList())
            listAdapter.loadData(items)
        } else {
            listAdapter.loadData(Empty(
                R.drawable.icon_empty_search,
                stringOf(R.string.empty_contact)
            ))
        }
    }

    /**
     * Modes that filter a local member list have no further pages, so nothing is loaded.
     */
    override fun onRefresh2() {
        when (witch) {
            "display_user", "transfer_chat", "choice_chat_member" -> {
                return
            }
        }
        // Marks a load in progress; both the search and paging callbacks clear it.
        isLoadingPage = true
        if (searchKeyword.isNotBlank()) {
            searchByKeyword(searchKeyword)
        } else {
            loadPageUsers()
        }
    }

    private fun addDivider() {
        listAdapter.loadData(Division(color(R.color.colorWindowBg), dp2px(10f)))
    }

    /**
     * Toggles the tapped user. Unpicking always succeeds. Picking in transfer mode opens the
     * transfer dialog instead of selecting.
     */
    private val userSelectListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val menuItem = listAdapter.getData(position) as? UserInfo ?: return

            if (menuItem.userSelect) {
                viewModel.totalCount.postValue(1)
                viewModel.members.find { it.id == menuItem.id }
                    ?.let { viewModel.members.remove(it) }
            } else {
                if (witch == "transfer_chat") {
                    transferChat(menuItem)
                    return
                }
                // Refused once 199 users are already picked.
                if (witch == "choice_chat_member" && viewModel.members.size > 198) {
                    ToastUtils.show(stringOf(R.string.people_limit))
                    return
                }
                // Two limits apply. First, at most 200 picks. Second, picks plus current
                // chatMemberNumber must stay below limitNum. For example, 45 members with limitNum
                // 50 allows 4 picks, and the fifth tap gives 5+45 >= 50 and is refused. With no
                // chat info, both default to 0, so every pick is refused.
                if (witch == "invite_member") {
                    if (viewModel.members.size > 200 - 1) {
                        ToastUtils.show(stringOf(R.string.people_limit))
                        return
                    }
                    if ((viewModel.members.size + (viewModel.chatInfoLive.value?.chatMemberNumber ?: 0))
                        >= (viewModel.chatInfoLive.value?.limitNum
                            ?: 0)
                    )  {
                        ToastUtils.show(stringOf(R.string.people_limit))
                        return
                    }
                }
                viewModel.totalCount.postValue(1)
                viewModel.members.add(menuItem)
            }

            // Flips the same UserInfo object that is held in the list and redraws its row, on both
            // the pick and unpick paths.
            listAdapter.replaceData(position, menuItem.apply {
                userSelect = !userSelect
            })
        }
    }

    /**
     * Handles the "joined" title row and chat rows.
     */
    private val groupClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val i = listAdapter.indexOfTitle(stringOf(R.string.group_chat_i_joined))
            // On the title row, collapsing removes every item below it, and expanding appends all
            // joined chats without the keyword filter. The title's check flag is then flipped.
            if (position == i) {
                val groupsDivide = view.tag as GroupsDivide
                if (groupsDivide.check) {
                    listAdapter.removeDataFromIndex(i + 1)
                } else {
                    viewModel.chats.value?.allMine?.let {
                        listAdapter.loadData(it)
                    }
                }
                listAdapter.replaceData(i, (view.tag as GroupsDivide).apply {
                    check = !check
                })
            } else {
                // A chat row makes that chat the current id in the shared ViewModel and opens the
                // same screen in choice_chat_member mode.
                val chatInfoVo = view.tag as ChatInfoVo
                viewModel.currentId = chatInfoVo.id
                findNavController().navigate(R.id.toChoiceChats, Bundle().apply {
                    putString("from", "choice_chat_member")
                }, navOptions())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(event: SearchKeyWordEvent) {
        Log.d("MyEventBus", javaClass.name + " SearchKeyWordEvent " + event)
        // Keeps only the item at index 0, the search header, then resets paging and stores the
        // keyword before searching.
        listAdapter.removeDataFromIndex(1)
        page = 1
        pullEnabled = true
        searchKeyword = event.keyWord
        searchByKeyword(event.keyWord)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyEmpty(event: SearchKeyEmptyEvent) {
        // An empty keyword makes the default mode reload page 1, and makes the other modes
        // refilter with no keyword.
        searchKeyword = ""
        searchByKeyword("")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun choiceFromGroupChat(event: ChoiceFromGroupChatEvent) {
        findNavController().navigate(R.id.toChoiceChats, Bundle().apply {
            putString("from", "choice_chat")
        }, navOptions())
    }

    /**
     * Routes a keyword to the mode's local filter. In the default mode, it instead searches
     * coterie users on the server with the current page.
     */
    private fun searchByKeyword(keyword: String) {
        when (witch) {
            "choice_chat" -> searchChats(keyword)
            "transfer_chat", "choice_chat_member" -> searchMembers(keyword)
            "display_user" -> searchUsers(keyword)
            else -> {
                if (keyword.isEmpty()) {
                    loadFirstPage()
                    return
                }
                coterieViewModel.searchGroupUsers(identifier, page, "", keyword) { response ->
                    if (response != null) {
                        // Page advances only on a non-null response. A null response leaves the
                        // list as it is, and only clears the loading flag.
                        page++
                        pullEnabled = response.meta.more
                        val excludeIds = excludedIds(response)
                        response.members.removeAll { excludeIds.contains(it.id) }
                        response.members.forEach { u ->
                            if (viewModel.members.map { it.id }.contains(u.id)) {
                                u.userSelect = true
                            }
                        }
                        listAdapter.loadData(response.members)

                        // Adds the "empty search" row only when the whole list holds no user at
                        // all, not just this page.
                        if (listAdapter.list.filterIsInstance<UserInfo>().isEmpty()) {
                            listAdapter.loadData(Empty(R.drawable.icon_empty_search, stringOf(R.string.empty_search)))
                        }
                    }

                    isLoadingPage = false
                }
            }
        }
    }

    override fun getRegisterType(): Register = Register.CD

    /**
     * With picks, shows a create or invite label with the count, fully opaque and enabled. Without
     * picks, shows the plain label dimmed to 0.4 and disabled.
     */
    private fun updateConfirmButton() {
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).apply {
            if (viewModel.members.isNotEmpty()) {
                text = if (witch != "invite_member") String.format(
                    stringOf(R.string.create_group_chat_num),
                    viewModel.members.size
                ) else String.format(
                    stringOf(R.string.invite_group_chat_num),
                    viewModel.members.size
                )
                alpha = 1.0f
                isEnabled = true
            } else {
                text = if (witch != "invite_member") stringOf(R.string.create) else stringOf(R.string.invite)
                alpha = 0.4f
                isEnabled = false
            }
        }
    }

    private fun setupToolbar() {
        val midTitle = requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle)
        val midDesc = requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc)
        when (witch) {
            "display_user" -> {
                midTitle.text = stringOf(R.string.group_chat_member)
            }
            "transfer_chat" -> {
                midTitle.text = stringOf(R.string.transfer_chat)
            }
            "invite_member" -> {
                midDesc.text = stringOf(R.string.invite)
                midTitle.text = stringOf(R.string.invite)
            }
            else -> {
                midDesc.text = stringOf(R.string.create)
                midTitle.text = stringOf(R.string.create_private_group_chat)
            }
        }
        // Modes with nothing to submit hide the confirm text. INVISIBLE keeps its space, so the
        // title stays centred.
        when (witch) {
            "transfer_chat", "choice_chat", "choice_chat_member", "display_user" ->
                midDesc.visibility = View.INVISIBLE
            else ->
                midDesc.visibility = View.VISIBLE
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { findNavController().navigateUp() }
        updateConfirmButton()
        midDesc.setOnClickListener {
            // Repeated fast taps are dropped so the chat is not submitted twice.
            if (isRapidClick()) {
                return@setOnClickListener
            }
            submitChat()
        }
    }

    /**
     * In create mode, a SaveChat of chatType 1 is sent with the picked ids. When saveChatLive
     * yields a non-null tid, completion polling starts; a null tid just hides loading. The id in
     * createdChatTid then goes to ChatIdObserver. LiveData delivers its latest value on observe,
     * so registering after the call still gets a result that has already arrived.
     */
    private fun submitChat() {
        if (witch != "invite_member") {
            val bean = SaveChat(
                chatType = 1,
                identifier = identifier,
                memberIds = viewModel.members.map { it.id }
            )

            showLoading(true)
            viewModel.saveChat(bean)

            viewModel.saveChatLive.observe(viewLifecycleOwner, Observer { tid ->
                "saveChatLiveData $tid 接下来轮询是否创建成功 。。。".logErrorDefaultTag()
                if (tid == null) {
                    showLoading(false)
                    return@Observer
                }
                viewModel.pollCompletionStatus(tid)
            })

            viewModel.createdChatTid.observe(viewLifecycleOwner, ChatIdObserver(this))
        } else {
            // In invite mode, JoinChat takes its chatId from viewModel.searchText and its
            // identifier from currentId.
            viewModel.inviteMember(JoinChat(
                chatId = viewModel.searchText,
                identifier = viewModel.currentId ?: "",
                inviteMembers = viewModel.members.map { it.id }))
            // Runs in viewModelScope, so the wait continues after the fragment is gone. isAdded
            // keeps a detached fragment from using its nav controller.
            viewModel.viewModelScope.launch {
                // The invite already copied the ids with map, so clearing members does not change
                // what was sent.
                viewModel.members.clear()
                showLoading(true)
                delay(1000)
                showLoading(false)
                if (!isAdded) return@launch
                findNavController().navigateUp()
            }
        }
    }

    override fun onDestroy() {
        logDebug("CreatePrivateChatFragment", "onDestroy")
        // Hides the keyboard again, also for destruction paths that come without a view teardown.
        this.hideSoftInputFromFragment()
        super.onDestroy()
    }

    companion object {

    }

}
