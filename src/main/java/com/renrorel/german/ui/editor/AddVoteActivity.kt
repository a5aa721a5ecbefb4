/*
 * Lets the user build or edit a poll with a title and two to four text options, and returns it to
 * the caller as a serializable Vote. start opens the screen for a result and can pass in an
 * existing Vote. The option list comes from that vote's options, or is two blank options. The
 * adapter rows are the options in voteList order, then an optional AddVote row, then a divider
 * Line. The add and remove listeners keep voteList and those rows aligned by index, and
 * clearFloatAudio re-evaluates the finish button after changes.
 */
package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.Line
import com.renrorel.german.model.Vote
import com.renrorel.german.model.VoteOption
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.AddVote
import com.renrorel.german.widget.card.AddVoteViewHolder
import com.renrorel.german.widget.card.CheckVoteCompleteEvent
import com.renrorel.german.widget.card.VoteOptionCard
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_add_vote.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class AddVoteActivity : AbsKeyBoardActivity() {
    companion object {
        /**
         * The caller gets the result under the addVote request code, with the built Vote in the
         * "vote" extra.
         */
        fun start(activity: AppBaseActivity, identifier: String, vote: Vote? = null) {
            activity.run {
                val i = Intent(activity, AddVoteActivity::class.java)
                i.putExtra("identifier", identifier)
                if (vote != null) {
                    i.putExtra("edit_vote", vote as Serializable)
                }
                startActivityForResult(i, RequestCodes.Codes.addVoteRequestCode())
            }
        }
    }

    private val adapter = MoreAdapter()

    private val identifier by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * Null when no vote was passed or the extra is not a Vote.
     */
    private val mVote by lazy {
        intent?.getSerializableExtra("edit_vote") as? Vote
    }
    // 编辑时取原有选项，否则默认两个空选项
    private val voteList by lazy {
        mVote?.options?.toMutableList()
            ?: mutableListOf(VoteOption("", "", 0, 0, false), VoteOption("", "", 0, 1, false))
    }

    /**
     * The spacer bo is zero height while the keyboard is hidden and 32dp while it is shown; the
     * params are reassigned so the view lays out again.
     */
    override fun onKeyboardHidden() {
        bo.layoutParams.run {
            this.height = 0
            bo.layoutParams = this
        }
    }

    override fun onKeyboardShown(height: Int) {
        bo.layoutParams.run {
            this.height = dp2px(32f)
            bo.layoutParams = this
        }
    }

    inner class AddOptionClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (isRapidClick()) {
                return
            }

            // 添加选项，获得焦点，达到4条时隐藏添加选项入口
            val count = voteList.size
            // The new option's sort value is its index, so with two options it becomes 2.
            voteList += VoteOption("", "", 0, count, false)
            // Index size minus 2 is the AddVote row, because the Line is last, so the new option
            // lands just before it: [o0, o1, AddVote, Line] becomes [o0, o1, o2, AddVote, Line].
            adapter.loadData(adapter.list.size -2, voteList.last())
            // 初始没有输入，则禁用确认按钮
            EventBus.getDefault().post(CheckVoteCompleteEvent(0, 20))
            // The 100 ms delay lets the RecyclerView lay out the inserted row before a child is
            // looked up by index and focused; once four options exist, the AddVote row is removed
            // so no more can be added.
            lifecycleScope.launch {
                delay(100)
                recyclerView[adapter.list.size - 2].requestFocus()

                if (voteList.size >= 4) {
                    "大于四条 隐藏添加选项".logErrorDefaultTag()
                    adapter.removeData(adapter.list.indexOfFirst {
                        it is AddVote
                    })
                }

            }

        }
    }

    private val addOptionListener = AddOptionClickListener()



    // 删除选项，小于两条toast提示，否则删除，删除到少于四条显示添加选项
    private val removeVoteListener = object : MoreClickListener() {
        // Only taps on the remove view do anything.
        override fun onItemClick(view: View, position: Int) {
            "removeVoteListener ".logErrorDefaultTag()
            if (view.id == R.id.remove) {
                if (voteList.size <= 2) { // 小于两条 弹提示
                    "小于2条 弹提示".logErrorDefaultTag()
                    ToastUtils.show(string(R.string.vote_item_add_least_2))
                } else {
                    // position is the adapter position, and it equals the voteList index only
                    // because option rows are the first entries of the adapter list in the same
                    // order.
                    adapter.removeData(position)
                    // 数据源直接删除
                    voteList.removeAt(position)
                    // 添加回来
                    if (voteList.size < 4) {
                        "小于四条 显示添加选项".logErrorDefaultTag()
                        // The check prevents a second AddVote row, and index size minus 1 places
                        // it just before the trailing Line.
                        if (adapter.list.none {it is AddVote}) {
                            adapter.loadData(adapter.list.size - 1, AddVote(true))
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vote)
        setupViews()
        initKeyboardListener()


        // 初始化列表
        recyclerView.layoutManager = object : LinearLayoutManager(this@AddVoteActivity, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically() = false
        }
        adapter.apply {
            userSoleRegister()
            // ENABLE is true only when there is no edit vote or its id is null or empty.
            this.register(VoteOptionCard::class.java, removeVoteListener, mapOf("ENABLE" to (mVote?.id.isNullOrEmpty())))
            this.register(AddVoteViewHolder::class.java, addOptionListener, mapOf("ENABLE" to (mVote?.id.isNullOrEmpty())))
            this.attachTo(recyclerView)
        }

        // sort is rewritten to each option's list position, which changes the option objects
        // themselves.
        adapter.loadData(voteList.mapIndexed { index, voteOption ->
            voteOption.sort = index
            voteOption
        })
        // The add row appears only when fewer than four options exist and the vote has no id.
        if (voteList.size < 4 ) {
            if (mVote?.id.isNullOrEmpty()) {
                adapter.loadData(AddVote(true))
            }
        }
        adapter.loadData(Line(dp2px(1f), 0, this@AddVoteActivity.color(R.color.colorLineBg)))

        max.text = String.format(string(R.string.max_x), 100)

        mVote?.title?.let { title ->
            editTitle.setText(title)
            editTitle.setSelection(title.length)
        }

        // The counter shows the trimmed title length against a maximum of 100.
        editTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val count = s.toString().trim().length
                checkVoteComplete(CheckVoteCompleteEvent(count, 100))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // 切换输入文字的焦点
        editTitle.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val title = editTitle.text.toString()
                checkVoteComplete(CheckVoteCompleteEvent(title.length, 100))
            }
        }
        lifecycleScope.launch {
            delay(100)
            editTitle.requestFocus()
        }

        clearFloatAudio()
    }

    /**
     * This runs on the main thread for posted events and is also called directly. Besides updating
     * the counter and maximum text, it re-evaluates the finish button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun checkVoteComplete(event: CheckVoteCompleteEvent) {
        this.clearFloatAudio()
        count.text = event.count.toString()
        max.text = String.format(string(R.string.max_x), event.max)
    }

    private fun clearFloatAudio() {
        // The button is enabled only if every option name and the title are non-empty. Neither is
        // trimmed, so whitespace-only text counts. It shows full opacity when enabled and 0.4
        // otherwise.
        val hasEmptyOption = voteList.none { it.name.isEmpty() }
        val hasEmptyTitle =  editTitle.text.toString().isNotEmpty()
        val isVoteComplete = hasEmptyOption && hasEmptyTitle
        midDesc.isEnabled = isVoteComplete
        if (isVoteComplete) {
            midDesc.alpha = 1.0f
        } else {
            midDesc.alpha = 0.4f
        }
    }
    private fun setupViews() {
        cancel.setOnClickListener {
            finish()
        }
        midTitle.text = string(R.string.add_vote_active)
        // The subtitle is the cached space name for the identifier, or empty when nothing is
        // cached.
        midSubTitle.text = SingleCoterieCache.instance.getCoterie(identifier)?.space?.name

        // 完成按钮
        midDesc.text = string(R.string.finish)
        midDesc.setOnClickListener {
            val intent = Intent()
            val value = editTitle.text.toString()
            // The vote count is 0, the options are voteList as edited, and the title is not
            // trimmed.
            intent.putExtra("vote", Vote(value, 0, voteList) as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        clearFloatAudio()
    }


}
