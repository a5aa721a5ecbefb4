/*
 * Pages through the chat join applications of the space selected in the activity-scoped view
 * model, 25 rows per request. reloadFirstPage resets page to 1 and asks the list view model. Its
 * response observer clears the rows on page 1, appends the rest, records whether more exist and
 * advances page. Verdicts posted to the shared verifyRequest live data are matched to rows by
 * chat_assistant_id and redrawn in place. Observers are registered once in onCreate, while the
 * list setup is redone in every onViewCreated.
 */
package com.renrorel.german.ui.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.renrorel.german.ChatAssistantViewModel
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantItem
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_join_request.*

/**
 * The chat assistant: the applications to join the group chats of the space shown on the home
 * screen, a page at a time. A row's button approves it; the row opens its details
 * (applyChatDetail), where it is approved or ignored.
 */
class ApplyChatListFragment : AppBaseFragment() {

    /**
     * Scoped to the activity: the selected space, and the verdicts the rows and the details send.
     */
    private val newHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val viewModel by lazy {
        ViewModelProviders.of(this).get(ChatAssistantViewModel::class.java)
    }

    // Created with the fragment, not the view, so the rows survive a view rebuild and are
    // reattached to the new list in onViewCreated.
    private val adapter = MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Page 1 is a fresh load and replaces the rows; later pages are appended.
        viewModel.getAssistants().observe(this, Observer { response ->
            if (page == 1) adapter.removeAllData()
            adapter.loadData(response.list.orEmpty())
            // meta.more tells the paging whether reaching the end of the list may ask for the next
            // page.
            isPullEnabled = response.meta.more
            isLoadingPage = false
            // Safe call: these observers follow the fragment's lifecycle, not the view's, so they
            // can fire while no view exists and refresh is null.
            refresh?.isRefreshing = false
            // Advanced only after a page arrives, so the next load-more request asks for the
            // following page.
            page += 1
        })
        // Whatever getLoading reports only clears the busy flags. page stays put, so the next
        // request asks for the same page again.
        viewModel.getLoading().observe(this, Observer {
            isLoadingPage = false
            refresh?.isRefreshing = false
        })
        // A verdict sent (or refused: status 0) shows on its row.
        newHomeViewModel.verifyRequest.observe(this, Observer { request ->
            adapter.list.filterIsInstance<ChatAssistantItem>().find { it.id == request.chat_assistant_id }?.let {
                it.apply_status = request.apply_status
                adapter.notifyItemChanged(adapter.getDataIndex(it))
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_join_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().applyStatusBarHeight(statusBar)
        back.setOnClickListener { findNavController().popBackStack() }
        act_title.text = string(R.string.chat_assistant)
        recyclerView.addOnScrollListener(loadMoreListener)
        refresh.setOnRefreshListener { reloadFirstPage() }
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_chat_assistant_item, ChatAssistantHolder::class.java))
        adapter.attachTo(recyclerView)
        reloadFirstPage()
    }

    private fun reloadFirstPage() {
        page = 1
        requestAssistants()
    }

    override fun onRefresh2() {
        isLoadingPage = true
        requestAssistants()
    }

    private fun requestAssistants() {
        refresh?.isRefreshing = true
        // A space not yet loaded sends an empty identifier.
        viewModel.loadAssistants(newHomeViewModel.coteries.value?.identifier ?: "", page.toString(), "25")
    }
}
