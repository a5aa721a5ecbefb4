/*
 * Shows a paged list of reward records for one coterie, whose identifier comes from the launching
 * intent. onCreate reads the identifier, looks up the cached coterie detail for the theme colour
 * and avatar, and registers RewardRecordHolder with the colour and identifier injected. It then
 * attaches the scroll listener and requests the first page through onPageError. Each response is
 * appended to the adapter, and an Empty placeholder is shown while nothing is listed. onRetryClick
 * marks a load as in progress and repeats the same request. The subscription is bound to the
 * activity lifecycle.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Empty
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.RxActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.widget.card.RewardRecordHolder
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreAdapter
import com.werb.glideman.RoundTransformation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reward_record.*

class RewardRecordActivity : RxActivity() {

    companion object Launcher {
        /**
         * The identifier is the only extra that onCreate reads back, under Param.IDENTIFIER.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, RewardRecordActivity::class.java)
            intent.putExtra(Param.IDENTIFIER, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private lateinit var adapter: MoreAdapter
    private lateinit var rewardRecordVM: MeViewModel
    private var coterieDetail: CoterieDetailResponse? = null
    private lateinit var identifier: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_record)

        // The identifier is required. Every later request and the holders depend on it.
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        coterieDetail = SingleCoterieCache.instance.getCoterie(this.identifier)

        // The space's theme_color is parsed with color(). If the coterie is not cached or has no
        // colour, the app's colorAccent is used instead.
        val themeColor = coterieDetail?.space?.theme_color?.color() ?: this.color(R.color.colorAccent)
        rewardRecordVM = ViewModelProviders.of(this, MeViewModel.MeViewModelFactory()).get(MeViewModel::class.java)
        // The avatar background is only loaded when the own avatar is known
        coterieDetail?.me?.avatar?.url?.let { avatarUrl ->
        GlideLoader.with(this@RewardRecordActivity)
            .load(avatarUrl)
            .override(100, 100)
            .transform(RoundTransformation(8f))
            .into(avatar_bg)
        }

        midTitle.setText(R.string.reward_incentives)

        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Both grade rows in the layout are hidden on this screen.
        gradeRuleRl.setVisible(false)
        gradeRl.setVisible(false)

        adapter = MoreAdapter()
        adapter.removeAllData()
        adapter.register(
            RewardRecordHolder::class.java,
            injectValue = mapOf(
                "themeColor" to themeColor,
                "identifier" to identifier
            )
        )
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(loadMoreListener)
        // Starts as true before any request; the first response replaces it with meta.more.
        hasMore = true

        onPageError()
    }


    private fun onPageError() {
        // Each call fetches 20 records for the current page, then moves the page forward by one on
        // success; isLoadingPage is cleared whether the call succeeds or fails.
        rewardRecordVM.rewardRecord(identifier, page, 20)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(handleResponse(identifier))
            .doFinally {
                isLoadingPage = false
            }.subscribe({
                adapter.loadData(it.list)
                val hasMore = it.meta.more
                this.hasMore = hasMore
                // The page only advances on success, so a retry asks for the same page again.
                page = page + 1
                // For example, when the first page returns no records the list size is 0, so the
                // placeholder is added and the list size becomes 1.
                if (adapter.list.size == 0) {
                    adapter.loadData(
                        Empty(
                            R.drawable.icon_empty_reward_record,
                            this@RewardRecordActivity.string(R.string.empty_reward_record)
                        )
                    )
                } else {
                    // Drops the empty placeholder once records are listed
                    adapter.list.filterIsInstance<Empty>().firstOrNull()?.also { empty ->
                        if (adapter.list.size > 1) {
                            // When a later page adds records after the placeholder, the list size
                            // exceeds 1. The placeholder is then removed at its own index, and
                            // that index is notified.
                            val index = adapter.list.indexOf(empty)
                            adapter.list.removeAt(index)
                            adapter.notifyItemRemoved(index)
                        }
                    }
                }
            }, {})
            .bindToActivityLifecycle(this)
    }

    override fun onRetryClick() {
        // Marks a load as running before the request; doFinally clears the flag again.
        isLoadingPage = true
        onPageError()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

}
