/*
 * Shows the user's bill list as a paged, pull-to-refresh list. onCreate sets up the adapter,
 * starts the first request and resets paging on refresh. requestBillList fills the adapter through
 * WalletViewModel and keeps an Empty placeholder only while there are no bills. It also advances
 * the paging state, pageIndex, autoLoadMore and isLoadingPage, which the scroll listener and the
 * retry path share.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.Empty
import com.renrorel.german.network.viewmodel.WalletViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.widget.card.BillViewHolder
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.diff.BillDiffCallback
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_my_bill.*

class MyBillActivity : AppBaseActivity() {
    private lateinit var adapter: MoreAdapter
    // Created lazily on first use, so the ViewModel is bound to this activity only after onCreate
    // has begun.
    private val walletViewModel by lazy {
        ViewModelProvider(this).get(WalletViewModel::class.java)
    }

    companion object {
        /**
         * With a null activity nothing is started, and no transition is applied; the enter
         * animation here is reversed by the one in finish.
         */
        fun start(activity: Activity?) {
            val intent = Intent(activity, MyBillActivity::class.java)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bill)
        midTitle.setText(R.string.bill)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        // The adapter must be created and have its holders registered before it is attached and
        // before any data arrives.
        adapter = MoreAdapter().apply { userSoleRegister() }
        adapter.register(BillViewHolder::class.java)
        adapter.register(EmptyViewHolder::class.java)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(loadMoreListener)
        autoLoadMore = true
        requestBillList()
        refresh.setColorScheme(R.color.colorAccent)
        refresh.setOnRefreshListener {
            // A refresh restarts at page 1, so requestBillList replaces the list instead of
            // appending to it.
            pageIndex = 1
            autoLoadMore = true
            requestBillList()

        }
    }

    private fun requestBillList() {
        walletViewModel.loadBillList(pageIndex, { response ->
            if (pageIndex == 1) {
                // Page 1 replaces the whole list, diffed with BillDiffCallback; later pages are
                // appended.
                adapter.refresh(0, response.list, BillDiffCallback::class.java)
            } else {
                adapter.loadData(response.list)
            }

            if (adapter.list.size == 0) {
                adapter.loadData(Empty(R.drawable.icon_empty_bill, getResString(R.string.empty_bill)))
            } else {
                // drop the empty placeholder once real items are present
                adapter.list.filterIsInstance<Empty>().firstOrNull()?.let {
                    // Only a placeholder sharing the list with real bills is removed; for example,
                    // [Empty, bill, bill] has a count of 3, so index 0 is removed and the removal
                    // is notified.
                    if (adapter.list.count() > 1) {
                        val i = adapter.list.indexOf(it)
                        adapter.list.removeAt(i)
                        adapter.notifyItemRemoved(i)
                    }
                }
            }

            // After a successful load the page advances, for example from 1 to 2, and further
            // loads continue only while the server reports more.
            val pageIndex = this.pageIndex
            this.pageIndex = pageIndex + 1
            autoLoadMore = response.meta.more
            isLoadingPage = false
        }, {
            // On failure the spinner stops and the loading flag is cleared, so a retry or a scroll
            // can request again.
            refresh.isRefreshing = false
            isLoadingPage = false
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onRetryClick() {
        isLoadingPage = true
        requestBillList()
    }

}
