/*
 * Shows the message list for the selected coterie: conversations and notifications are merged from
 * a per-coterie cache held in an activity-scoped view model and rendered through MoreAdapter, with
 * a separate layout for notification rows. Observers drive the list: a switch of coterie clears
 * the rows and asks the repository to re-post all conversation maps, and the resulting cache
 * change rebuilds the rows. onResume and pull-to-refresh make sure the IM session is logged in and
 * fetch sessions for the current coterie. A TextHolder event looks a conversation up in the cache
 * and opens it after a member lookup and, for some C2C chats, a permission check.
 */
package com.renrorel.german.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.ui.im.ImConversationViewModel as ChatListViewModel
import com.renrorel.german.widget.share.getCoterieCache
import com.renrorel.german.widget.share.getLoadingState
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.string as contextString
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.setItems
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ConversationDiffCallback
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.notices.NotificationConversation
import com.renrorel.german.ui.home.coterie.notices.NotificationConversationType
import com.renrorel.german.ui.home.coterie.notices.mergeConversationAndNotification
import com.renrorel.german.ui.im.event.TextHolder
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.SwipeDeleteTouchListener
import com.renrorel.german.widget.card.ConversationViewHolder
import com.renrorel.german.widget.card.NotificationHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImFragment : AppBaseFragment() {

    /**
     * Both view models come from the activity's ViewModelProvider, so they are shared with other
     * screens of that activity and outlive this fragment's view; lazy delays the lookup until
     * first use, because requireActivity throws before the fragment is attached.
     */
    private val newHomeViewModel: NewHomeViewModel
            by lazy { ViewModelProvider(requireActivity()).get(NewHomeViewModel::class.java) }
    private val chatListViewModel: ChatListViewModel
            by lazy { ViewModelProvider(requireActivity()).get(ChatListViewModel::class.java) }

    /**
     * Scoped to this fragment rather than the activity and built through its own factory; it is
     * used only when a C2C chat needs a permission check.
     */
    private val permissionVM: PermissionsViewModel by lazy {
        ViewModelProviders.of(
            this,
            PermissionsViewModel.PermissionsViewModelFactory()
        )
            .get(PermissionsViewModel::class.java)
    }

    /**
     * Tells the base fragment which registration kind to use; enterChat is an EventBus subscriber
     * and depends on this registration to receive TextHolder.
     */
    override fun getRegisterType() = Register.CD

    /**
     * Coterie last recorded by the coteries observer; it stays null until the first emission,
     * which lets that observer tell a first value from a switch.
     */
    var coterie: Coterie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_im, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the observers are added, because they use the adapter attached here and the
        // refresh view it sets up.
        initViews()

        chatListViewModel.getCoterieCache().observe(viewLifecycleOwner, Observer {
            logDebug(
                "currentNotificationConversations",
                "ImFragment currentNotificationConversations observe"
            )
            // Without a selected coterie there is no key to read from the cache, so the update is
            // dropped.
            val coterie = newHomeViewModel.coteries.value ?: return@Observer

            // The cache is keyed by coterie identifier; a missing entry gives an empty list, which
            // leads to the empty-state branch below.
            val conversations =
                it[coterie.identifier]?.mergeConversationAndNotification()
                    ?: ArrayList<NotificationConversation>()
            logDebug(
                "currentNotificationConversations",
                " adapter=${adapter.list === conversations}"
            )
            logDebug("jdoe", conversations.size.toString())
            // Only the Empty rows already in the list are handed to setItems before the refresh,
            // so the refresh starts from placeholder rows and not from older conversation rows.
            val headView = adapter.list.filterIsInstance<Empty>().toMutableList()
            adapter.setItems(headView)

            // With no conversations the list is still refreshed with the empty list, and then one
            // Empty row with the chat placeholder icon and text is loaded; if the fragment has no
            // context the text is null.
            if (conversations.isEmpty()) {
                adapter.refresh(
                    0,
                    conversations,
                    ConversationDiffCallback::class.java
                )

                val empty = Empty(R.drawable.icon_empty_chat, context?.contextString(R.string.empty_chat))
                adapter.loadData(empty)
            } else {
                // ConversationDiffCallback decides which rows changed, so only differing
                // conversations are rebound; change animations were turned off in initViews.
                adapter.refresh(0, conversations, ConversationDiffCallback::class.java)
            }
            // Runs after every rebuild, for the coterie whose rows were just shown.
            chatListViewModel.clearSession(coterie.identifier)
            logDebug(
                "currentNotificationConversations",
                "ImFragment currentNotificationConversations observe finished"
            )
        })

        // On a switch to a different identifier, including a switch to null, a re-post of all
        // conversation maps is requested and the rows are cleared at once, so the old coterie's
        // rows are not shown while the cache observer rebuilds. Example: old "a", new "b" gives a
        // posted event, coterie set to "b" and an empty list until the cache emits.
        newHomeViewModel.coteries.observe(viewLifecycleOwner, Observer { newCoterie ->
            coterie?.let { oldCoterie ->
                if (oldCoterie.identifier != newCoterie?.identifier) {
                    ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap, true)
                    coterie = newCoterie
                    adapter.list.clear()
                    adapter.notifyDataSetChanged()
                }
            } ?: run {
                // On the first emission the coterie is only recorded; the re-post is requested
                // only if the cache already holds a value, otherwise the cache observer builds the
                // list when the cache first arrives.
                coterie = newCoterie

                if (chatListViewModel.getCoterieCache().value != null) {
                    ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap, true)
                }
            }
        })

        // Any emission of the mute state stops the pull-to-refresh spinner; besides the refresh
        // listener's no-coterie case, this is the only place in this class that turns it off.
        chatListViewModel.getMuteState().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing=false
        })
    }

    override fun onResume() {
        super.onResume()
        logDebug("ImFragment", "onResume nimLogin=${ImSession.isLoggedIn()}")
        // The login call is given LoginSucceedLogger, which only logs, so nothing in this method
        // waits for the login to finish before fetching below.
        if (!ImSession.isLoggedIn()) {
            logDebug("NimLoginBusiness", "try login start")

            ImSession.ensureLoggedIn(LoginSucceedLogger())
        }

        // Sessions are fetched again on every resume; when no coterie is selected yet, nothing is
        // fetched.
        newHomeViewModel.coteries.value?.identifier?.let {
            chatListViewModel.fetchSession(it)
        }

    }

    /**
     * Created with the fragment rather than the view, so its list is kept across view recreation
     * and it is attached again to the new RecyclerView in initViews.
     */
    private val adapter = MoreAdapter()

    /**
     * Implements the function type () -> Unit so it can be passed straight to ensureLoggedIn; its
     * only effect is a debug log.
     */
    private class LoginSucceedLogger() : () -> Unit {
        override fun invoke() {
            logDebug("NimLoginBusiness", "try login succeed")

        }

    }

    /**
     * Wires the title, list, refresh and the two header buttons; it reads requireView, so it works
     * only once onCreateView has returned a view.
     */
    private fun initViews() {
        requireView().apply {
            findViewById<EmojiAppCompatTextView>(R.id.titleText).text = resString(R.string.home_message)

            findViewById<RecyclerView>(R.id.recyclerView).apply {
                (itemAnimator as SimpleItemAnimator).apply {
                    supportsChangeAnimations = false
                    changeDuration = 0
                }
            }

            findViewById<SwipeRefreshLayout>(R.id.refresh).setColorScheme(R.color.color_00D99D)
            // A pull refreshes the cache only when logged in and no load is running, then fetches
            // sessions for the selected coterie; with no coterie selected the spinner is stopped
            // at once, since there is nothing to fetch.
            findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
                if (ImSession.isLoggedIn() && chatListViewModel.getLoadingState().value != true) {
                    chatListViewModel.refreshCache()
                }
                newHomeViewModel.coteries.value?.identifier?.let {
                    chatListViewModel.fetchSession(it)
                } ?: run {
                    findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(getLoadMoreListener())
            // NotificationItemBuilder chooses a layout and holder for each
            // NotificationConversation row.
            adapter.userSoleRegister()
            adapter.multiRegister(NotificationItemBuilder())
            adapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
            findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(itemTouchListener)
            // A blocked coterie cannot open the explore screen: a toast explains and navigation is
            // skipped. Both buttons go to the same destination and differ only in the "witch"
            // value; with no coterie selected an empty identifier is sent.
            findViewById<AppCompatImageView>(R.id.exploreGChat).setOnClickListener {
                val coterie = newHomeViewModel.coteries.value
                if (coterie?.blocked == true) {
                    showToast(resString(R.string.try_after_unblocked))
                    return@setOnClickListener
                }
                val bundle = Bundle().apply {
                    putString("witch", "exploreChat")
                    putString("identifier", coterie?.identifier ?: "")
                }
                findNavController().navigate(
                    R.id.toImNav,
                    bundle
                )
            }

            // Unlike the explore button, this one has no blocked check.
            findViewById<AppCompatImageView>(R.id.createGChat).setOnClickListener {
                val coterie = newHomeViewModel.coteries.value
                val bundle = Bundle().apply {
                    putString("witch", "CreateChat")
                    putString("identifier", coterie?.identifier ?: "")
                }
                findNavController().navigate(
                    R.id.toImNav,
                    bundle
                )
            }
        }

    }

    /**
     * Picks the row layout from the type string: a type equal to the NOTIFICATION enum name gets
     * the notification layout and holder, and every other value, unknown ones included, falls back
     * to the conversation row.
     */
    private class NotificationItemBuilder : MultiLink<NotificationConversation>() {

        override fun link(data: NotificationConversation): RegisterItem = when {
            data.type == NotificationConversationType.NOTIFICATION.name ->
                RegisterItem(
                    R.layout.layout_im_notification,
                    NotificationHolder::class.java
                )
            else -> {
                RegisterItem(R.layout.layout_im_content, ConversationViewHolder::class.java)
            }
        }
    }

    /**
     * Added to the RecyclerView in initViews; swipe handling lives inside
     * SwipeDeleteTouchListener.
     */
    private val itemTouchListener = SwipeDeleteTouchListener()

    /**
     * Receives the member lookup result started by openChat and decides whether the chat opens at
     * once; being inner, it reaches the fragment's activity and permissionVM.
     */
    private inner class ChatEntryCallback(
        private val conversation: ViewConversation,
        private val coterieId: String
    ) :
        ConversationChangeListener {
        override fun onConversationChanged(member: TeamMemberInfo?) {
            // A C2C chat opens directly when the current user's role in the cached coterie, or the
            // looked-up member's role, is admin or co_admin; a null member or a missing cache
            // entry counts as no role. Every other conversation type opens directly. Example:
            // current user is a plain member and the member is admin, so the chat opens.
            val hasPermission = when {
                conversation.type == NimTeamExt.TeamType.C2C.get() ->
                    SingleCoterieCache.getCoterie(coterieId)?.me?.role == UserRole.admin
                            || SingleCoterieCache.getCoterie(coterieId)?.me?.role == UserRole.co_admin
                            || member?.role == UserRole.admin
                            || member?.role == UserRole.co_admin
                else -> true
            }
            if (hasPermission) {
                ImChatActivity.start(activity, conversation)
            } else {
                // Otherwise opening waits for the create_private_chat permission check, whose
                // result reaches PermissionGrantedAction.
                permissionVM.checkPermission(
                    coterieId,
                    permissionName = Permissions.create_private_chat.name,
                    onResult = PermissionGrantedAction()
                )
            }
        }


        // Adapts the permission result to the function type that checkPermission expects as
        // onResult.
        inner class PermissionGrantedAction : (GetPermissionByNameResponse) -> Unit {
            override fun invoke(response: GetPermissionByNameResponse) {
                onPermissionGranted(response)
            }

            // Opens the chat once the permission check has answered, whatever the answer
            fun onPermissionGranted(it: GetPermissionByNameResponse) {
                ImChatActivity.start(activity, conversation)

            }

        }

    }

    override fun onDestroyView() {
        logDebug("onDestroyView","ImFragment , onDestroyView")
        super.onDestroyView()
    }


    /**
     * Starts an asynchronous lookup of the conversation's counterpart account; the chat opens from
     * ChatEntryCallback when the lookup answers, not from this method.
     */
    private fun openChat(coterieId: String, conversation: ViewConversation) {
        val changeListener = ChatEntryCallback(conversation, coterieId)
        TeamSessionManager.fetchMemberAsync(
            conversation.id,
            conversation.c2.account(), changeListener
        )
    }

    /**
     * Runs on the main thread; the event's text is matched against the conversation ids cached for
     * the selected coterie.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun enterChat(event: TextHolder) {
        "准备进入 群聊。。。。。。 id = ${event.text}".logErrorDefaultTag()
        val coterie = newHomeViewModel.coteries.value

        val cache = chatListViewModel.getCoterieCache().value

        val conversations = cache?.let { map ->
            map[coterie?.identifier]?.conversations
        }

        // With no cache, no entry for the coterie or no matching id, the event is ignored.
        // Example: text "t1" with cached ids "t0" and "t1" opens the second conversation.
        val chatConversation = conversations?.firstOrNull {
            it.id == event.text
        } ?: return

        openChat(coterie?.identifier ?: "", chatConversation)
    }

    companion object {

    }
}
