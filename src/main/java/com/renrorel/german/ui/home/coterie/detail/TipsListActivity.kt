/*
 * Shows a paged list of tips for either a topic or a comment, opened through start with extras
 * that the lazy fields read back. onCreate registers row holders on a MoreAdapter, adds a scroll
 * listener, sets up the toolbar and then requests the first page. Each successful response appends
 * spacers, tip rows, text rows and separator lines, then advances pageIndex. Tapping a ranked tip
 * row opens the tipper's profile, and opening and closing use paired slide animations.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.Tip
import com.renrorel.german.network.autoDispose as autoLifeCycle
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.network.netWorkSchedulers as sApplyNetSchedulers
import com.renrorel.german.network.handleResponse as sHandleResponse
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import io.reactivex.functions.Action
import kotlinx.android.synthetic.main.activity_tuota_list.*
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.renrorel.german.ui.base.meta

class TipsListActivity : AppBaseActivity() {

    /**
     * Extras are read lazily, on first use from onCreate onward; the keys must match the ones
     * written in start.
     */
    private val identifier by lazy { intent.getStringExtra("identifier") }
    private val topicID by lazy { intent.getStringExtra("topic_id") }
    private val commentID by lazy { intent.getStringExtra("commentId") }
    /**
     * Defaults to 0 when the extra is absent, and is used only for the toolbar title.
     */
    private val count: Int? by lazy { intent.getIntExtra("value", 0) }
    private val coterie by lazy { SingleCoterieCache.instance.getCoterie(identifier) }

    companion object {
        /** [start] in the form the comment screen calls. */
        fun launch(activity: Activity, identifier: String, topicId: String? = null, commentId: String? = null, tipCount: Int? = null) =
            start(activity, identifier, topicId, commentId, tipCount)

        /**
         * The nullable ids are passed straight through, and loadTips sends the topic request
         * whenever topic_id is present.
         */
        fun start(activity: Activity, identifier: String, topicId: String? = null, commentId: String? = null, count: Int? = null) {
            val intent = Intent(activity, TipsListActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("topic_id", topicId)
            intent.putExtra("commentId", commentId)
            intent.putExtra("value", count)
            activity.startActivity(intent)
            // Slide-in pair for opening; finish plays the matching reverse pair.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuota_list)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        with(adapter) {
            userSoleRegister()
            // Only RankItemHolder rows get itemListener, so TipsCommentHolder rows have no click
            // handling; both receive the identifier in their extra map.
            register(RankItemHolder::class.java, itemListener, mapOf("identifier" to identifier))
            register(TipsCommentHolder::class.java, null, mapOf("identifier" to identifier))
            attachTo(recyclerView)
        }
        recyclerView.addOnScrollListener(loadMoreListener)
        setupToolbar()
        loadTips()
    }

    private val itemListener = object : MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            // Handling depends on the holder storing a Tip in the view's tag; any other tag value
            // is ignored.
            val tag = view.tag
            if (tag is Tip) {
                ProfileActivity.launch(this@TipsListActivity, identifier, tag.tipper)
            }
        }
    }

    private val adapter = MoreAdapter()

    private fun loadTips() {
        // topicID wins when both ids are set; with neither set, the comment request is sent with
        // an empty id.
        val request = if (topicID != null) {
            TopicRequest.getTopicTips(identifier, topicID ?: "", pageIndex)
        } else {
            TopicRequest.getCommentTips(identifier, commentID ?: "", pageIndex)
        }
        request.sApplyNetSchedulers()
            .compose(sHandleResponse(identifier))
            .doFinally(Action { isLoadingPage = false })
            .subscribe({ tuota ->
                isAutoLoadMore = tuota!!.meta.more

                with(adapter) {
                    // Each page starts with a spacer, which separates it from the previous page's
                    // rows.
                    loadData(
                        Division(
                            color(R.color.colorWindowBg),
                            dp2px(12f)
                        )
                    )
                    tuota!!.tips.forEachIndexed { i, tip ->
                        // rank continues across pages of 25 tips
                        tip.tipper.index = i + 1 + (pageIndex - 1) * 25
                        loadData(tip)
                        tip.texts.forEachIndexed { j, t ->
                            if (j != 0) loadData(Division(color(R.color.colorWindowBg), dp2px(12f)))
                            loadData(t)
                            loadData(
                                Division(
                                    color(R.color.colorWindowBg),
                                    dp2px(12f)
                                )
                            )
                            // The last text gets a Line without the extra argument, closing the
                            // tip block; earlier texts get a Line built with an extra dp2px(60f)
                            // argument.
                            if (j == tip.texts.size - 1) {
                                loadData(Line(dp2px(1f), 0, color(R.color.colorLineBg)))
                            } else {
                                loadData(
                                    Line(
                                        dp2px(1f),
                                        0,
                                        color(R.color.colorLineBg),
                                        dp2px(60f)
                                    )
                                )
                            }
                        }
                    }
                    // The page number advances only on success, so a retry after an error requests
                    // the same page again.
                    pageIndex++
                }
            }, {})
            .autoLifeCycle(this)
    }

    override fun onRetryClick() {
        // Sets the flag that doFinally in loadTips clears once the request ends.
        isLoadingPage = true
        loadTips()
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(getSvgDrawable(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // The count extra is formatted into the tips_count string, and shows 0 when no count was
        // passed.
        midTitle.text = String.format(string(R.string.tips_count), count)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the reverse slide applies to this exit.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
