/*
 * Shows a paged list of join requests for a space and lets the viewer approve, reject, ignore or
 * delete each one. onCreate picks one of three sources: a single Apply passed in, a space
 * identifier, or neither. reloadApplies fetches pages through CoterieOperationViewModel, and its
 * callbacks advance pageIndex and rebuild the pending count. Item clicks pass a permission check
 * in PermissionsViewModel before any action runs. Each action updates the item in place and posts
 * an ApplyHolder event; EventBus handlers keep the list in step, and finish reports the pending
 * total as a BadgeCount.
 */
package com.renrorel.german.ui.notify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.Apply
import com.renrorel.german.model.Permissions
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.LoadMoreCallbacks
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.ApplyViewHolder
import com.renrorel.german.widget.SwipeDeleteTouchListener
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class JoinRequestActivity : AppBaseActivity(), LoadMoreCallbacks {

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Number of items whose newState is pending, rebuilt by updatePendingCount after every load,
     * action or event; finish reads it to choose the BadgeCount it posts.
     */
    private var pendingCount = 0

    /**
     * Marks a page load as running before retrying; the complete callback of each fetch clears the
     * flag again.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        reloadApplies()
    }

    private val permissionVM: PermissionsViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
                .get(PermissionsViewModel::class.java)
    }

    private lateinit var identifier: String
    private var apply: Apply? = null
    /**
     * Set to true only when the screen opens without an Apply; both EventBus handlers ignore
     * events unless it is true.
     */
    private var isJustCoterieApply = false

    companion object {

        /**
         * 启动申请页面
         */
        fun start(mContext: Activity?, isJustCoterieApply: String = "", apply: Apply? = null) {
            // The string passed as isJustCoterieApply is stored under the identifier key, and
            // onCreate reads it back into identifier; an empty string sends the list to
            // joinSpaceFromList.
            val intent = Intent(mContext, JoinRequestActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), isJustCoterieApply)
            // A null apply is stored as a null extra, and onCreate then reads apply back as null.
            intent.putExtra("apply", apply as Serializable?)
            mContext?.startActivity(intent)
            mContext?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apply = intent.getSerializableExtra("apply") as Apply?
        identifier = intent.getStringExtra(KeyConstants.identifierKey()) ?: ""
        setContentView(R.layout.activity_join_request)
        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        if (apply != null) {
            // With an Apply, the title is formatted with its user's nickname; otherwise a fixed
            // title is shown.
            findViewById<AppCompatTextView>(R.id.act_title).text = String.format(string(R.string.join_space_request_user), apply?.user?.nickname)
        } else {
            findViewById<AppCompatTextView>(R.id.act_title).text = string(R.string.join_space_request)
        }

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes touches on the list while a refresh is showing, so items
        // can't be tapped or swiped during a reload.
        findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { _, _ ->
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing
        }

        findViewById<SwipeRefreshLayout>(R.id.refresh).setColorSchemeResources(R.color.colorAccent)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            // Pull to refresh restarts from the first page, so the next successful load clears the
            // adapter before adding the new items.
            pageIndex = 1
            reloadApplies()
        }

        with(adapter) {
            userSoleRegister()
            // Every Apply row uses ApplyViewHolder, and taps on it go to applyClickListener.
            register(RegisterItem(R.layout.layout_notify_join, ApplyViewHolder::class.java, applyClickListener))
            attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        }

        // Swipe delete and event syncing are turned on only in list mode, where there is no single
        // Apply.
        if (apply == null) {
            isJustCoterieApply = true
            findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(SwipeDeleteTouchListener())
        }

        reloadApplies()
    }

    private fun reloadApplies() {
        // The spinner stays on until a request's complete callback turns it off.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        apply.let {
            if (it != null) {
                // Without both the user id and the apply id there is nothing to load
                if (it.user?.id != null && it.id != null) {
                    // Loads the requests tied to one Apply. Items are marked isHistory, and
                    // ApplyDetailActivity.start later receives that flag. pageIndex is not sent
                    // here but still goes up after each success.
                    coterieOperationViewModel.joinSpaceByApply(identifier, it.user?.id ?: "", it.id
                            ?: "", success = {
                        autoLoadMore = it.meta?.more == true
                        val applies = it.applies
                        if (pageIndex == 1) adapter.removeAllData()
                        pageIndex++
                        this@JoinRequestActivity.adapter.loadData(applies.onEach {
                            it.isHistory = true
                        })
                        updatePendingCount()
                    }, complete = {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        isLoadingPage = false
                    })
                }
            } else {
                if (identifier.isNotEmpty()) {
                    // Paged requests for one space. Page 1 replaces the list and later pages
                    // append. For example, after a refresh, a success on page 1 clears the list,
                    // loads the items and sets pageIndex to 2, so the next scroll load asks for
                    // page 2.
                    coterieOperationViewModel.joinSpaceById(identifier, pageIndex, success = {
                        autoLoadMore = it.meta.more
                        val applies = it.applies
                        if (applies != null) {
                            if (pageIndex == 1) adapter.removeAllData()
                            pageIndex++
                            this@JoinRequestActivity.adapter.loadData(applies)
                            updatePendingCount()
                        }
                    }, complete = {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        isLoadingPage = false

                    })
                } else {
                    // With no identifier, requests are fetched page by page from the general list.
                    // The paging rules are the same as for the space branch.
                    coterieOperationViewModel.joinSpaceFromList(pageIndex, success = {
                        autoLoadMore = it.meta.more
                        val applies = it.applies
                        if (applies != null) {
                            if (pageIndex == 1) adapter.removeAllData()
                            pageIndex++
                            this@JoinRequestActivity.adapter.loadData(applies)
                            updatePendingCount()
                        }
                    }, complete = {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        isLoadingPage = false

                    })
                }
            }
        }

    }


    private val adapter = MoreAdapter()

    inner class ApplyItemClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The view holder is expected to put the row's Apply in the view tag; the cast fails
            // on anything else.
            val apply = view.tag as Apply
            val identifier = apply.space?.identifier ?: ""
            // The action runs only after the dispose_application permission check for the apply's
            // space succeeds. A missing space is checked under an empty identifier.
            permissionVM.checkPermission(identifier = identifier, permission = Permissions.dispose_application.name, actions = {
                onItemAction(view, apply)
            })
        }
    }

    /**
     * Dispatches by the id of the tapped view. Approve, reject and ignore apply only while the
     * state is pending or replied. Any view id not listed opens the detail screen, and nothing
     * happens if the apply has no id.
     */
    private fun onItemAction(view: View, apply: Apply) {
        when (view.id) {
            R.id.applyLayout -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name) {
                    approveApply(apply)
                }
            }
            R.id.delete -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name) {
                    rejectApply(apply)
                }

            }
            R.id.ignore_delete -> {
                if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name) {
                    ignoreApply(apply)
                } else {
                    // Once the request is settled, the same button deletes it instead of ignoring
                    // it.
                    deleteApply(apply)
                }
            }
            else -> {
                val applyId = apply.id ?: return
                ApplyDetailActivity.start(this@JoinRequestActivity, applyId, apply.isHistory)
            }
        }
    }

    private fun ignoreApply(apply: Apply) {
        // A null id returns before any request is made. On success the state is changed locally,
        // the row is redrawn with the apply as payload, and other screens are told through the
        // event.
        coterieOperationViewModel.ignoreApply(apply.id ?: return) {
            ToastUtils.show(context = this@JoinRequestActivity, tip = string(R.string.operation_succeed))
            apply.newState = Apply.State.ignored.name
            adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
            postApplyEvent(apply)
            updatePendingCount()
        }
    }

    private fun postApplyEvent(apply: Apply) {
        // ApplyHolder is the same event type that notifyApplyStateChangedEvent handles.
        EventBus.getDefault().post(ApplyHolder(apply))
    }

    private fun approveApply(apply: Apply) {
        coterieOperationViewModel.approveApply(apply.id ?: return) {
            ToastUtils.show(context = this@JoinRequestActivity, tip = string(R.string.operation_succeed))
            apply.newState = Apply.State.approved.name
            adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
            postApplyEvent(apply)
            updatePendingCount()
        }
    }

    private fun rejectApply(apply: Apply) {
        // Follows the same steps as approveApply, but sets the state to rejected.
        coterieOperationViewModel.rejectApply(apply.id ?: return) {
            ToastUtils.show(context = this@JoinRequestActivity, tip = string(R.string.operation_succeed))
            apply.newState = Apply.State.rejected.name
            adapter.notifyItemChanged(adapter.list.indexOf(apply), apply)
            postApplyEvent(apply)
            updatePendingCount()
        }
    }

    private fun deleteApply(apply: Apply) {
        coterieOperationViewModel.deleteApply(apply.id ?: return) {
            // On success the item is removed from the adapter rather than redrawn, and the event
            // and recount still follow.
            adapter.removeData(apply)
            postApplyEvent(apply)
            updatePendingCount()
        }
    }

    private val applyClickListener = ApplyItemClickListener()


    /**
     * Counts only pending items; replied ones are not included. For example, a list of pending,
     * replied and approved items gives 1.
     */
    private fun updatePendingCount() {
        pendingCount = 0
        adapter.list.filterIsInstance<Apply>().forEach {
            if (it.newState == Apply.State.pending.name) {
                pendingCount++
            }
        }
        println(pendingCount)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: ApplyHolder) {
        Log.d("MyEventBus", "${javaClass.name}" + " NotifyApplyStateChangedEvent " + event)
        if (!isJustCoterieApply) {
            return
        }
        // Finds the listed Apply whose id matches the event and copies its newState. Events for
        // requests not shown here only trigger a recount.
        val index = adapter.list.filterIsInstance<Apply>().indexOfFirst { it.id == event.apply.id }
        if (index != -1) {
            adapter.list.filterIsInstance<Apply>()[index].newState = event.apply.newState
            adapter.notifyItemChanged(index, event.apply)
        }
        updatePendingCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun applyJoinRequestEvent(event: ReplyMessageHolder) {

        Log.d("MyEventBus", "${javaClass.name}" + " ApplyJoinRequestEvent " + event)
        if (!isJustCoterieApply) {
            return
        }
        // A reply message matched by apply_id stores the formatted reply text and moves the
        // request to replied, so it no longer counts as pending.
        val apply = adapter.list.filterIsInstance<Apply>().find { it.id == event.replyMessage.apply_id }
        if (apply != null) {
            apply.lastReplyContent = String.format(MyApp.instance.string(R.string.last_reply), event.replyMessage.content)
            apply.newState = Apply.State.replied.name
            adapter.notifyItemChanged(adapter.getDataIndex(apply))
        }
        updatePendingCount()
    }

    override fun finish() {

        // Zero pending items posts an empty BadgeCount, and any other count posts that count. The
        // badge is sent before the activity finishes.
        if (pendingCount <= 0) {
            EventBus.getDefault().post(BadgeCount())
        } else {
            EventBus.getDefault().post(BadgeCount(pendingCount))
        }

        super.finish()
        // Slides the screen out to the right, mirroring the entry animation set in start.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

}
