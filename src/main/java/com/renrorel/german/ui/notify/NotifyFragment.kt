/*
 * Shows one category of notifications, picked by the navigation argument `type`, in a paged list
 * backed by `NotifyViewModel`. Data moves in a loop: `refresh`, the pull gesture or `onRefresh2`
 * call `fetchNotifications`, and the observer in `onCreate` renders the response. The observer
 * then stores the last item's `messageId` in `pageTag` as the cursor for the next page. Four types
 * (`uvw_team`, `mine`, `uvw_helper`, `notification_helper`) render like a chat, oldest first with
 * time headers, and the pull gesture loads older pages for them. Other types render newest-first
 * lists that append as they page.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.NotificationViewModel as NotifyViewModel
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Empty
import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.NotifyTime
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.isRead
import com.renrorel.german.model.markRead
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.SwipeDeleteTouchListener
import com.renrorel.german.widget.card.DeepLinkRouter
import com.renrorel.german.widget.card.NotifyCardHolder
import com.renrorel.german.widget.card.NotifyHolder
import com.renrorel.german.widget.card.NotifyImageHolder
import com.renrorel.german.widget.card.NotifyTextHolder
import com.renrorel.german.widget.card.SystemMessageHolder
import com.renrorel.german.widget.diff.NewNotifyDiffCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem

class NotifyFragment : AppBaseFragment() {

    private var visible = false

    private val adapter = MoreAdapter()

    /**
     * Holds a `NewNoticeType` name from the navigation args. Almost every branch below compares
     * against it.
     */
    private var noticeType = ""
    /**
     * Coterie identifier from the shared view model. It stays empty for the `mine` type or when no
     * coterie is loaded.
     */
    private var identifier = ""
    private val args: NotifyFragmentArgs by navArgs()

    // Shared with the host activity
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val notifyViewModel: NotifyViewModel by lazy {
        ViewModelProviders.of(this).get(NotifyViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        noticeType = args.type

        // Must run before any fetch, because `fetchNotifications` and the holder registrations
        // read `identifier`.
        loadIdentifier()

        notifyViewModel.notifications.observe(this, Observer { response ->
            val notifications = response.notifications
            // An empty or null page turns off further pull-loading for the chat-style types
            // through `updateRefreshEnabled`.
            isPullEnabled = !notifications.isNullOrEmpty()

            response.notifications?.let {
                // `pageTag` is updated only after this call. So `applyNotifications` still sees
                // the cursor used for this request, and an empty cursor means it is rendering a
                // first page.
                applyNotifications(it)
                updateEmptyState()
                view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
                isLoadingPage = false

                val lastNotify = it.lastOrNull()
                // The next request pages from the last item of this response. An empty response
                // resets the cursor to empty.
                pageTag = lastNotify?.messageId ?: ""
            } ?: run { view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false; isLoadingPage = false }

            // 更新主频道名字
            response.producerName?.let {
                if (it.isNotEmpty()) {
                    requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = it
                }
            }
        })
        // The emitted value is treated as an error flag. Only `true` stops the spinner and shows
        // the empty placeholder.
        notifyViewModel.loading.observe(this, Observer { error ->
            if (error) {
                updateEmptyState()
                view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
                isLoadingPage = false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notify, container, false)

        // Status bar padding is applied only when hosted by `NewHomeActivity`.
        if (requireActivity() is NewHomeActivity) {
            requireActivity().applyStatusBarPadding(view)
        }
        view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            navigationIcon = requireContext().getSvgDrawable(R.drawable.svg_back_dark)
        }
        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        updateTitle(view)
        view.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).setTextColor(color(R.color.colorToolBarText))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logDebug("onViewCreated", "NotifyFragment onViewCreated")
        setupRecyclerView()
        refresh()
        markRead(noticeType)
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)
        // Returning `isRefreshing` consumes touches on the list while a refresh is running, so
        // scrolling and taps are ignored until it ends.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).setOnTouchListener { _, _ ->
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing
        }
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeResources(R.color.colorAccent)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnItemTouchListener(SwipeDeleteTouchListener())
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener { reloadByType() }

        adapter.userSoleRegister()
        // Holder choice depends on the fragment-wide `noticeType`, and for `notification_helper`
        // also on whether the item has an attachment. Only the interact cards get the delete
        // listener, and only text helper messages get redirect handling.
        adapter.multiRegister(object : MultiLink<NewNotify>() {
            override fun link(data: NewNotify): RegisterItem {
                return when {
                    noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name || noticeType == NewNoticeType.uvw_helper.name ->
                        RegisterItem(R.layout.layout_uvw_notify_content, NotifyHolder::class.java, null, mapOf("identifier" to identifier))
                    noticeType == NewNoticeType.interact.name -> {
                        RegisterItem(R.layout.layout_notify_content, NotifyCardHolder::class.java, deleteListener, mapOf("identifier" to identifier))
                    }
                    noticeType == NewNoticeType.notification_helper.name && data.attachment != null -> {
                        RegisterItem(R.layout.layout_custom_message_image, NotifyImageHolder::class.java, imageClickListener)
                    }
                    else -> RegisterItem(R.layout.layout_custom_message, NotifyTextHolder::class.java, redirectClickListener)
                }
            }
        })
        adapter.register(RegisterItem(R.layout.layout_im_system, SystemMessageHolder::class.java))
        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))
    }

    private fun applyNotifications(list: List<Any>) {
        // Chat-style types build the list bottom-up. On the first page the adapter is cleared
        // first. Each reversed page is then inserted at index 0, so older pages land above what is
        // already shown.
        if (noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name || noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name) {
            if (pageTag.isEmpty()) {
                adapter.removeAllNotRefresh()
            }
            // Oldest first, with a time header inserted where the gap to the previous header is large enough
            var lastTime = 0L
            val result = arrayListOf<Any>()
            list.reversed().let {
                it.forEach { i ->
                    if (i is NewNotify && TimeFormatUtils.isGapOverFiveMinutes(i.createTime, lastTime)) {
                        lastTime = i.createTime
                        result.add(NotifyTime(TimeFormatUtils.formatDayAndTime(i.createTime)))
                    }
                    result.add(i)
                }
            }
            adapter.loadData(0, result)
            // On the first page the list scrolls to the bottom, where the newest message sits.
            if (pageTag.isEmpty()) requireView().findViewById<RecyclerView>(ViewIds.recyclerView).smoothScrollToPosition(adapter.itemCount)
        } else {
            if (pageTag.isEmpty()) {
                // Non-chat types replace the list through the diff callback on the first page,
                // then append later pages below.
                this.adapter.refresh(0, list, NewNotifyDiffCallback::class.java)
                this.adapter.notifyDataSetChanged()
            } else {
                this.adapter.loadData(list)
            }
        }
        updateRefreshEnabled()
    }

    private fun updateRefreshEnabled() {
        // Pull-to-refresh is switched off once a chat-style fetch returns nothing. Nothing in this
        // class sets it back to enabled.
        if ((noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name || noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name) && !isPullEnabled) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isEnabled = false
        }
    }

    private fun reloadByType() {
        // For chat-style types the pull gesture keeps `pageTag` and fetches the next, older page.
        // Other types restart from the first page.
        if (noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name || noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name) {
            fetchNotifications()
        } else {
            refresh()
        }
    }

    private fun loadIdentifier() {
        if (noticeType != NewNoticeType.mine.name) {
            identifier = newHomeViewModel.coteries.value?.identifier ?: ""
        }
    }

    private fun updateTitle(view: View) {
        val title = when (noticeType) {
            NewNoticeType.uvw_team.name, NewNoticeType.mine.name -> string(R.string.uvw_team)
            NewNoticeType.interact.name -> string(R.string.interactive_notice)
            // The helper title falls back from the coterie name to the `title` argument, then to
            // an empty string.
            NewNoticeType.uvw_helper.name -> String.format(string(R.string.uvw_helper_title), newHomeViewModel.coteries.value?.name ?: args.title ?: "")
            NewNoticeType.notification_helper.name -> string(R.string.notify_helper_title)
            else -> ""
        }
        view.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = title
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        visible = !hidden
        // Becoming visible reloads from the first page. Being hidden marks every unread
        // notification read locally and rebinds it with the item as payload.
        if (!hidden) {
            refresh()
        } else {
            val chatList = adapter.list.filterIsInstance<NewNotify>()
            chatList.filter {
                !it.isRead()
            }.forEach {
                it.markRead()
                adapter.notifyItemChanged(adapter.getDataIndex(it), it)
            }
        }
        updateEmptyState()
    }

    private fun refresh() {
        // Guards against calls after the fragment is detached, such as the delayed event refresh.
        if (!isAdded) return
        // An empty cursor makes the response render as a first page.
        pageTag = ""
        fetchNotifications()
    }

    private fun fetchNotifications() {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = true

        notifyViewModel.loadNotifications(
                if (identifier.isNotEmpty()) identifier else null,
                noticeType,
                pageTag)
    }

    private fun deleteNotify(notify: NewNotify) {
        // The item is removed only inside the callback passed to `markAsRead`, after that call
        // reports back.
        notifyViewModel.markAsRead(notify.messageId) {
            context?.let { it1 -> ToastUtils.show(it1, context?.string(R.string.delete_success)) }
            adapter.removeData(notify)
            updateEmptyState()
        }
    }

    private val deleteListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val data = this@NotifyFragment.adapter.list
            // Checks bounds and type, since positions can be stale or point at a header or
            // placeholder.
            if (position >= 0 && data.size > position && data[position] is NewNotify) {
                deleteNotify(data[position] as NewNotify)
            }
        }
    }

    private val imageClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The clicked notification is read from the view tag stored under `R.id.image`, not
            // from `position`.
            val item = view.getTag(R.id.image) as NewNotify
            item.attachment?.let {
                // The gallery holds every notification in the list that has an attachment, in list
                // order, and it opens at the clicked image's URL.
                PhotoPreviewActivity.launcher.start(requireActivity(), adapter.list.filterIsInstance<NewNotify>().filter {
                    it.attachment != null
                }.map { msg ->
                    PhotoPreViewBean(msg.attachment!!.url, "0", fromIm = true)
                }, it.url, null, true)

            }
        }
    }

    private val redirectClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val item = view.tag as NewNotify
            item.redirect.let { url ->
                if (url != null && url.isNotEmpty()) {
                    val processedUrl = if (!url.contains("://")) "http://$url" else url
                    DeepLinkRouter(requireActivity()).handleDeepLink(processedUrl)
                }
            }
        }
    }

    override fun onRefresh2() {
        // Only non-chat types page through this path. It marks a page load in progress and fetches
        // with the current cursor.
        if (!(noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name || noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name)) {
            isLoadingPage = true
            fetchNotifications()
        }
    }

    // Shows a single Empty placeholder when there is nothing to list, removes it otherwise
    private fun updateEmptyState() {
        // A list holding only the placeholder is left alone, so the placeholder is never added
        // twice.
        if (adapter.list.size == 1 && adapter.list[0] is Empty) return
        // With zero items, a single `Empty` entry is added.
        if (adapter.itemCount == 0) {
            adapter.loadData(Empty(R.drawable.icon_empty_notify, context?.string(R.string.empty_notify)))
        } else {
            // Otherwise the first `Empty` found is removed and the loop returns at once. This
            // avoids modifying the list while iterating it any further.
            for (item in adapter.list) {
                if (item is Empty) {
                    val index = adapter.list.indexOf(item)
                    adapter.list.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    return
                }
            }
        }
    }

    override fun getEventRegister() = Register.CD

    private fun markRead(type: String) {
        // Reports the whole category as read to `ChatListRepository`, using the identifier
        // resolved in `onCreate`.
        ChatListRepository.postEvent(ChatListEvent.ReadNotification,
            ReadNotificationParams(identifier, type))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: ApplyHolder) {
        Log.d("MyEventBus", "${this.javaClass.name} NotifyApplyStateChangedEvent $event")
        // `isAdded` is checked here before posting. `refresh` checks it again when the delayed
        // call runs 200 ms later.
        if (isAdded) {
            Handler(Looper.getMainLooper()).postDelayed({
                refresh()
            }, 200)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyReadEvent(event: NewNotifyHolder) {
        Log.d("MyEventBus", "${this.javaClass.name} NotifyReadEvent $event")

        // Marks every notification whose `messageId` matches the event's notification, then
        // rebinds each one with the item as payload.
        val chatList = adapter.list.filterIsInstance<NewNotify>()
        chatList.filter {
            it.messageId == event.notify.messageId
        }.forEach {
            it.markRead()
            adapter.notifyItemChanged(adapter.getDataIndex(it), it)
        }
        updateEmptyState()
    }
}
