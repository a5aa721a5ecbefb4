/*
 * Shows one join application with its question, answer and replies, and lets the viewer reply to
 * it, approve it, reject it or ignore it. The id comes from the launching intent. loadApply gets
 * the Apply, either from the intent or from the view model, and then chains into loadReplies and
 * bindReplies. bindReplies rebuilds the whole MoreAdapter list from the Apply and the replies. The
 * click listeners call the view model operations, update the shared apply field, post it on the
 * EventBus and usually close the screen.
 */
package com.renrorel.german.ui.notify

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.api.response.ReplyMessage
import com.renrorel.german.api.response.ReplyMessagesResponse
import com.renrorel.german.extension.string
import com.renrorel.german.model.Apply
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.ReplyJoinDialog
import com.renrorel.german.widget.card.ApplyDetailBottomHolder
import com.renrorel.german.widget.card.ApplyDetailFooterHolder
import com.renrorel.german.widget.card.ApplyDetailHeaderHolder
import com.renrorel.german.widget.card.ApplyDetailQa
import com.renrorel.german.widget.card.ApplyDetailQaViewHolder
import com.renrorel.german.widget.card.ApplyDetailReplyViewHolder
import com.renrorel.german.widget.card.ApplyInfoCard
import com.renrorel.german.widget.card.ApplyUserPair
import com.renrorel.german.widget.card.AgreeDisagreeViewHolder
import com.renrorel.german.widget.card.DividerViewHolder
import com.renrorel.german.widget.card.HeaderCard
import com.renrorel.german.widget.card.StatusCard
import org.greenrobot.eventbus.EventBus
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ApplyDetailActivity : AppBaseActivity() {

    companion object {
        /**
         * Returns the companion itself, so launcher.start(...) and start(...) are the same call.
         */
        val launcher: Companion get() = this
        fun start(
            act: Activity,
            id: String, isHistory: Boolean = false, apply: Apply? = null
        ) {
            // The extra keys written here must match the ones read in clearFloatAudio and
            // loadApply. When apply is non-null, loadApply uses it and skips the network fetch.
            act.startActivity(Intent(act, ApplyDetailActivity::class.java).apply {
                putExtra(KeyConstants.idKey(), id)
                putExtra("isHistory", isHistory)
                apply?.let {
                    putExtra("apply", it)
                }
            })
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_not_change
            )
        }
    }

    /**
     * Assigned in loadApply before loadReplies runs. bindReplies and every click listener read it,
     * so it must be set before any of them run.
     */
    private lateinit var apply: Apply
    private lateinit var applyId: String
    private var isHistory: Boolean = false

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val adapter = MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_detail)

        clearFloatAudio()
    }

    private fun clearFloatAudio() {

        // If the id extra is missing or is not a String, the activity finishes and none of the
        // setup below runs.
        applyId = intent.getSerializableExtra(KeyConstants.idKey()) as? String ?: return finish()
        isHistory = intent.getBooleanExtra("isHistory", false)
        findViewById<FrameLayout>(R.id.back).setOnClickListener { finish() }

        adapter.register(HeaderCard::class.java)
        adapter.register(ApplyDetailHeaderHolder::class.java)
        adapter.register(DividerViewHolder::class.java)
        adapter.register(ApplyDetailFooterHolder::class.java)
        adapter.register(ApplyDetailQaViewHolder::class.java)
        adapter.register(StatusCard::class.java)
        // The reply, decision and bottom holders are registered with listeners, so taps on those
        // rows reach the matching listener objects below.
        adapter.register(ApplyDetailReplyViewHolder::class.java, replyClickListener)
        adapter.register(AgreeDisagreeViewHolder::class.java, decisionClickListener)
        adapter.register(ApplyDetailBottomHolder::class.java, ignoreClickListener)

        adapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
            setColorSchemeResources(R.color.colorAccent)
            setOnRefreshListener {
                pageIndex = 1
                loadApply()
            }
        }
        // The first load runs here. Each swipe-to-refresh repeats it.
        loadApply()
    }

    private fun loadApply() {
        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
        refresh.isRefreshing = true
        // The extra is read again on every refresh. When an Apply was passed in, a refresh reuses
        // that same object and only the replies are fetched again.
        val applyPair = intent.getSerializableExtra("apply") as Apply?
        if (applyPair == null) {
            coterieOperationViewModel.fetchApply(applyId) {
                if (isHistory) {
                    // The history flag is copied only onto a fetched Apply, not onto one that came
                    // in the intent.
                    it.isHistory = true
                }
                apply = it
                loadReplies()
            }
        } else {
            apply = applyPair
            loadReplies()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_current_to_right
        )
    }

    private fun loadReplies() {
        coterieOperationViewModel.fetchReplyMessages(applyId) { bindReplies(it) }
    }


    private fun bindReplies(response: ReplyMessagesResponse) {
        val user = SessionStore.user
        // Compares user numbers. If both numbers are null, isMe is true.
        val isMe = user?.no == apply.user?.no
        // Replying is allowed only while the state is pending, ignored or replied. Approved and
        // rejected applications get no reply rows.
        val canReply = apply.newState == Apply.State.pending.name
                || apply.newState == Apply.State.ignored.name
                || apply.newState == Apply.State.replied.name
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        // The list is cleared and rebuilt in a fixed order, because sendReply later finds rows by
        // their positions. Each boxed sentinel type (Byte, Short, String, Int, Long) marks its own
        // row.
        adapter.removeAllData()
        adapter.loadData(ApplyUserPair(apply))
        adapter.loadData(Byte.MIN_VALUE)

        // When both question and answer are empty, a question line is built instead: nickname,
        // then the request_question string, then the space name, with an empty answer.
        if (TextUtils.isEmpty(apply.question) && TextUtils.isEmpty(apply.answer)) {
            val question =
                "${apply.user?.nickname} ${string(this, R.string.request_question)}${apply.space?.name}"
            adapter.loadData(ApplyDetailQa(question, ""))
        } else {
            val question = apply.question ?: ""
            val answer = apply.answer ?: ""
            adapter.loadData(ApplyDetailQa(question, answer))

        }
        // The Short row is added once, either when replying is possible or when replies already
        // exist.
        if (canReply) {
            adapter.loadData(Short.MIN_VALUE)
        } else if (!response.replies.isNullOrEmpty()) {
            adapter.loadData(Short.MIN_VALUE)
        }
        response.replies?.takeUnless { it.isEmpty() }?.let {
            // Picks the first reply written by someone other than the current user.
            val otherReply = it.firstOrNull { it.user?.no != user?.no }
            if (isMe && otherReply != null) {
                //如果是我自己的申请，我只需要看到别人对我的回复的
                (adapter.list.first { it is ApplyUserPair } as ApplyUserPair).userInfo =
                    otherReply.user

                // ApplyUserPair was the first item loaded, so its row is at index 0.
                adapter.notifyItemChanged(0)
            }
            // At most three replies are shown and their order is reversed. For example, five
            // replies r1 to r5 become [r3, r2, r1].
            val initReplies = (if (it.size > 3) it.subList(0, 3) else it).toMutableList()
            initReplies.reverse()
            adapter.loadData(initReplies)
        }
        if (canReply) {
            // The "1" row is the anchor that sendReply uses to place new replies. It exists only
            // when replying is possible.
            adapter.loadData("1")
        }
        // cast keeps the item-adding overload instead of the remove-by-index one
        adapter.loadData(Int.MIN_VALUE as Any)
        // The Long action row and the ApplyInfoCard appear only when the application belongs to
        // someone else.
        if (!isMe) {
            if (canReply) {
                adapter.loadData(Long.MIN_VALUE)
            }
            adapter.loadData(ApplyInfoCard(apply))
        }
    }


    private val replyClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            ReplyJoinDialog.Builder(this@ApplyDetailActivity).setTitle(R.string.reply)
                .setMaxLength(50)
                .setConfirmButton(R.string.send, object : ReplyJoinDialog.DialogCompanion.DialogClickListener {
                    override fun onClick(dialog: Dialog, text: String) {
                        dialog.dismiss()
                        sendReply(text)
                    }
                })
                .setCancelButton(R.string.cancel, CancelClickListener())
                .let {

                    it.build().show()
                    // The dialog's input is focused 200 ms after the dialog is shown, on the main
                    // looper.
                    Handler(mainLooper).postDelayed(DialogShowRunnable(it), 200)
                }
        }
    }

    private val decisionClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.ignored.name || apply.newState == Apply.State.replied.name) {
                when (view.id) {
                    R.id.agree -> approveApply()
                    R.id.disagree -> rejectApply()
                }
            }
        }
    }

    private val ignoreClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Unlike agree or disagree, ignoring is not offered again for an application that is
            // already ignored.
            if (apply.newState == Apply.State.pending.name || apply.newState == Apply.State.replied.name) {
                ignoreApply()
            }
        }
    }


    private fun postApplyEvent() {
        // Posts the current apply, with any state changes already applied, so subscribers see the
        // result of the operation.
        EventBus.getDefault().post(ApplyHolder(apply))
    }

    private fun sendReply(reply: String) {
        val applyID = apply.id ?: return
        coterieOperationViewModel.replyApply(applyID, reply) { message ->
            val position = adapter.getDataIndex("1")
            // New replies are inserted just before the "1" anchor, so they appear above it.
            if (position > 0) {
                if (adapter.list.filterIsInstance<ReplyMessage>().isEmpty()) {
                    // If there are no replies and no Short row yet, the Short row is inserted at
                    // the anchor and the message goes right after it.
                    if (adapter.list.filterIsInstance<Short>().isEmpty()) {
                        adapter.loadData(
                            position, Short.MIN_VALUE
                        )
                        adapter.loadData(position + 1, message)
                    } else {
                        adapter.loadData(
                            position,
                            message
                        )
                    }
                } else {
                    adapter.loadData(
                        position,
                        message
                    )
                }

            }
            // Uses the anchor index from before the insert. For example, with the anchor at 8, the
            // item at index 5 is removed through the remove-by-index overload of loadData, but
            // only if it is a ReplyMessage.
            val onlyOnereplie = position - 3
            if (onlyOnereplie >= 0 && adapter.list.size > onlyOnereplie && adapter.list[onlyOnereplie] is ReplyMessage)
                adapter.loadData(onlyOnereplie)
            EventBus.getDefault().post(ReplyMessageHolder(message))
            postApplyEvent()
        }
    }

    private fun ignoreApply() {
        val id = apply.id ?: return
        coterieOperationViewModel.ignoreApply(id) {
            ToastUtils.show(this, string(this, R.string.operation_succeed))
            // The local state and operator are updated before the event is posted, and finish runs
            // last.
            apply.newState = Apply.State.ignored.name
            apply.operator = SessionStore.user

            postApplyEvent()

            finish()
        }
    }

    private fun approveApply() {
        val id = apply.id ?: return
        coterieOperationViewModel.approveApply(id) {
            ToastUtils.show(this, string(this, R.string.operation_succeed))
            apply.newState = Apply.State.approved.name
            apply.operator = SessionStore.user
            postApplyEvent()
            finish()
        }
    }

    private fun rejectApply() {
        val id = apply.id ?: return
        coterieOperationViewModel.rejectApply(id) {
            ToastUtils.show(this, string(this, R.string.operation_succeed))
            apply.newState = Apply.State.rejected.name
            apply.operator = SessionStore.user
            postApplyEvent()
            finish()
        }
    }
}
