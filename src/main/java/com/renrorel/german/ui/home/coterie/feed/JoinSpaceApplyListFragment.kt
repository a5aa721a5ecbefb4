/*
 * Shows the join requests for the current coterie as a paged, pull-to-refresh list and lets
 * permitted members ignore, approve, reject or delete each request. Pages are requested through
 * the fragment-scoped view model, and its observers either replace the list (page 1) or append to
 * it before moving the page counter on. Item taps pass a permission check before any action runs.
 * After a successful operation the item's state is changed in place, the row is redrawn, an
 * ApplyHolder event is posted and pending requests are counted again. EventBus handlers apply
 * state changes and replies that arrive from elsewhere to the matching rows.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.JoinSpaceViewModel as JoinSpaceApplyListViewModel
import com.renrorel.german.MyApp
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Apply
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository as ChatListEventBus
import com.renrorel.german.ui.notify.ApplyDetailActivity
import com.renrorel.german.ui.notify.ApplyHolder
import com.renrorel.german.ui.notify.ReplyMessageHolder
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.SwipeDeleteTouchListener
import com.renrorel.german.widget.card.ApplyViewHolder
import com.renrorel.german.widget.diff.NewNotifyDiffCallback
import kotlinx.android.synthetic.main.activity_join_request.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.model.newState
import com.renrorel.german.model.lastReplyContent
import com.renrorel.german.ui.base.meta

class JoinSpaceApplyListFragment : AppBaseFragment() {

    /**
     * Scoped to the host activity, so it shares the currently selected coterie with the other
     * screens of that activity.
     */
    private val newHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val viewModel by lazy {
        ViewModelProviders.of(this).get(JoinSpaceApplyListViewModel::class.java)
    }

    /**
     * Filled in onCreate from the shared coterie selection, and sent with every page request.
     */
    private var coterieId = ""

    /**
     * Holds the number of pending applies in the list, recounted by countPending after every state
     * change.
     */
    private var page2 = 0
    /**
     * Created with the fragment rather than the view, and attached to each new RecyclerView in
     * initViews.
     */
    private val adapter = MoreAdapter()

    private val permissionVM: PermissionsViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProviders.of(this, CoterieOperationViewModel.CoterieViewModelFactory())
            .get(CoterieOperationViewModel::class.java)
    }

    private val itemClickListener = ApplyItemClickListener()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatListEventBus.postEvent(ChatListEvent.ReadNotification, ReadNotificationParams(coterieId,
            NewNoticeType.join_apply.name))
        // Falls back to an empty id when the shared view model has no coterie selected yet.
        coterieId = newHomeViewModel.coteries.value?.identifier ?: ""
        ChatListEventBus.postEvent(ChatListEvent.ReadNotification, ReadNotificationParams(coterieId,
            NewNoticeType.join_apply.name))
        // Registered with the fragment as owner, so responses are still delivered between views
        // while the fragment is alive.
        viewModel.joinResult.observe(this, Observer { response ->
            if (page == 1) {
                adapter.removeAllNotRefresh()
            }
            // The server's "more" flag decides whether loading further pages stays enabled.
            isPullEnabled = response.meta.more
            response.applies?.let { list ->
                if (page == 1) {
                    adapter.refresh(0, list, NewNotifyDiffCallback::class.java)
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.loadData(list)
                }

                // The page only advances when the response carries a list. For example, after page
                // 1 arrives the next request asks for page 2 with 25 items.
                page += 1
            }
            updateEmptyStateView()
            refresh?.isRefreshing = false
            isLoadingPage = false
        })
        // Only a true failure flag stops the spinner and clears the loading state, so the user can
        // retry.
        viewModel.joinFailed.observe(this, Observer {
            if (it) {
                updateEmptyStateView()
                refresh?.isRefreshing = false
                isLoadingPage = false
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().applyStatusBarHeight(statusBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_join_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()
        reloadFirstPage()
    }

    private fun initViews() {
        back.setOnClickListener {
            findNavController().popBackStack()
        }
        act_title.text = string(R.string.join_space_request)
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning true while refreshing consumes touches, so the list cannot be scrolled or
        // tapped during a reload.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        refresh.setColorSchemeResources(R.color.colorAccent)
        recyclerView.addOnItemTouchListener(SwipeDeleteTouchListener())
        refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                reloadFirstPage()
            }
        })
        // Item types must be registered before attachTo binds the adapter to the RecyclerView.
        adapter.userSoleRegister()
        // Every request row uses the join layout, and the extra flag is handed to ApplyViewHolder
        // to hide the circle name.
        adapter.register(RegisterItem(R.layout.layout_notify_join, ApplyViewHolder::class.java, itemClickListener, mapOf("noCircleName" to true)))
        adapter.attachTo(recyclerView)
    }

    private fun reloadFirstPage() {
        // Guards against a refresh callback that fires after the fragment has been detached.
        if (!isAdded) return
        page = 1
        requestApplies()
    }

    inner class ApplyItemClickListener : MoreClickListener() {
        override fun onItemClick(view: View, layoutPosition: Int) {
            // The view holder is expected to store the Apply in the clicked view's tag, and the
            // cast fails for any other tag.
            val apply: Apply = view.tag as Apply
            // Only members allowed to handle applications may act on an item
            permissionVM.requirePermission(
                apply.space?.identifier ?: "",
                permission = Permissions.dispose_application.name
            ) {
                handleItemAction(view, apply)
            }
        }
    }

    private fun handleItemAction(view: View, apply: Apply) {
        // Open requests (pending or replied) can be ignored, approved or rejected. On a closed
        // request the ignore/delete button deletes it instead, and approve or reject taps do
        // nothing.
        when (view.id) {
            R.id.ignore_delete -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name)
                    ignoreApply(apply)
                else
                    deleteApply(apply)
            }
            R.id.applyLayout -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name)
                    approveApply(apply)
            }
            R.id.delete -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name)
                    rejectApply(apply)
            }
            else -> {
                // Taps anywhere else open the detail screen, but only for an apply that has an id.
                val id = apply.id ?: return
                ApplyDetailActivity.launcher.start(requireActivity(), id, isHistory = apply.isHistory)
            }
        }
    }

    private fun ignoreApply(apply: Apply) {
        // An apply without an id is skipped, and nothing is sent.
        apply.id?.let {
            coterieOperationViewModel.ignoreApply(it) {
                // The toast is shown only if the fragment still has a context when the callback
                // returns.
                context?.also {
                    ToastUtils.showToast(it, string(R.string.operation_succeed))
                }
                apply.newState = Apply.State.ignored.name
                // The apply itself is passed as the payload, so the view holder can redraw the row
                // partially.
                adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
                postNotifyEvent(apply)
                countPending()
            }
        }
    }

    private fun postNotifyEvent(apply: Apply) {
        // Posts the changed apply to every EventBus subscriber, including
        // notifyApplyStateChangedEvent, so other screens can show the same state.
        EventBus.getDefault().post(ApplyHolder(apply))
    }

    private fun approveApply(apply: Apply) {
        apply.id?.let {
            coterieOperationViewModel.approveApply(it) {
                context?.also {
                    ToastUtils.showToast(it, string(R.string.operation_succeed))
                }
                apply.newState = Apply.State.approved.name
                adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
                postNotifyEvent(apply)
                countPending()
            }
        }

    }

    private fun rejectApply(apply: Apply) {
        apply.id?.let {
            coterieOperationViewModel.rejectApply(it) {
                context?.also {
                    ToastUtils.showToast(it, string(R.string.operation_succeed))
                }
                apply.newState = Apply.State.rejected.name
                adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
                postNotifyEvent(apply)
                countPending()
            }
        }
    }

    private fun deleteApply(apply: Apply) {
        apply.id?.let {
            coterieOperationViewModel.deleteApply(it) {
                // A deleted apply is removed from the list instead of being given a new state.
                adapter.removeData(apply)
                postNotifyEvent(apply)
                countPending()
            }
        }
    }

    private fun countPending() {
        page2 = 0
        // Only Apply rows are counted, so the Empty placeholder is ignored.
        adapter.list.filterIsInstance<Apply>().forEach {
            if (it.newState == Apply.State.pending.name) {
                page2++
            }
        }
        println(page2)
    }

    /**
     * Runs on the main thread because it changes adapter rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: ApplyHolder) {
        Log.d("MyEventBus", this.javaClass.name + " NotifyApplyStateChangedEvent " + event)

        // Matches by id, so the event can update a different Apply instance that shows the same
        // request.
        val index = adapter.list.indexOfFirst {
            it is Apply && it.id == event.apply.id
        }
        if (index != -1) {
            (adapter.list[index] as Apply).newState = event.apply.newState
            adapter.notifyItemChanged(
                index, event.apply
            )
        }
        // Recounts even when no row matched.
        countPending()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun applyJoinRequestEvent(event: ReplyMessageHolder) {
        Log.d("MyEventBus", this.javaClass.name + " ApplyJoinRequestEvent " + event)

        // Finds the request that the reply belongs to and marks it replied, which keeps it open
        // for ignore, approve or reject.
        val apply = adapter.list.filterIsInstance<Apply>()
            .find { it.id == event.replyMessage.apply_id }
        apply?.also {
            // Formats the shared last-reply string resource with the reply text, using the
            // application instance.
            it.lastReplyContent = String.format(MyApp.instance.string(R.string.last_reply), event.replyMessage.content)
            it.newState = Apply.State.replied.name
            val index = adapter.getDataIndex(it)
            adapter.notifyItemChanged(
                index
            )
        }
        countPending()
    }


    private fun requestApplies() {
        refresh?.isRefreshing = true
        // Pages are fixed at 25 items, and the page number and size are sent as strings.
        viewModel.joinSpace(coterieId, page.toString(), "25")
    }

    override fun onRefresh2() {
        // Called by the base fragment's load-more handling, and the flag is cleared again by
        // either observer.
        isLoadingPage = true
        requestApplies()
    }

    private fun updateEmptyStateView() {
        // A list that holds only the placeholder is left as it is.
        if (adapter.list.size == 1 && adapter.list[0] is Empty) return
        // An empty adapter gets a single placeholder row with the empty-notification icon and
        // text.
        if (adapter.itemCount == 0) adapter.loadData(Empty(R.drawable.icon_empty_notify, context?.string(R.string.empty_notify)))
        else adapter.list.indices.forEach {
            val any = adapter.list[it]
            if (any is Empty) {
                val indexOf = adapter.list.indexOf(any)
                adapter.list.removeAt(indexOf)
                adapter.notifyItemRemoved(indexOf)
                return
            }
        }
    }

    override fun getRegisterType() = Register.CD

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
