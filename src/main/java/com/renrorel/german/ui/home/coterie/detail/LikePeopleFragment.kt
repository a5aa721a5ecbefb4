/*
 * Shows the users who liked a topic as a paged list. The identifier and topic id come from the
 * fragment arguments, the view model fetches one page at a time, and each response either replaces
 * the list (page 1), appends to it, or, when page 1 comes back empty, replaces it with a single
 * Empty hint item. The page, pullEnabled and isLoadingPage values inherited from AppBaseFragment
 * are updated here only inside the response callback.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.api.request.TopicLikePeopleRequest
import com.renrorel.german.extension.string
import com.renrorel.german.extension.setItems
import com.renrorel.german.model.Empty
import com.renrorel.german.network.viewmodel.TopicViewModel as TopicOperationViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.UserInfoViewHolder2
import com.renrorel.german.widget.diff.UserDiffCallback
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem

/**
 * 点赞用户列表Fragment 使用AllUserResponse [com.renrorel.german.api.response.AllUserResponse]
 * 的结果
 */
class LikePeopleFragment : AppBaseFragment() {

    /**
     * Read lazily on first access, so arguments must already be set; a missing value falls back to
     * an empty string, which is then used unchanged for requests and row binding.
     */
    private val identifier: String by lazy {
        arguments?.getString(KeyConstants.keys.identifierKey()) ?: ""
    }

    private val topicId: String by lazy {
        arguments?.getString("topic_id") ?: ""
    }

    /**
     * Obtained through ViewModelProviders with this fragment as owner, so the same instance is
     * reused while the fragment lives.
     */
    private val topicOperationViewModel by lazy {
        ViewModelProviders.of(this, TopicOperationViewModel.Factory()).get(TopicOperationViewModel::class.java)
    }

    private lateinit var adapter: MoreAdapter

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_like_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        loadUsers()
    }

    private fun setupViews() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // Each user row is built from layout_user and bound by UserInfoViewHolder2, and the
        // identifier reaches every holder through the register item's extra data map.
        adapter = MoreAdapter().apply {
            userSoleRegister()
            register(RegisterItem(R.layout.layout_user,
                UserInfoViewHolder2::class.java,
                null,
                mapOf("identifier" to identifier)))
            attachTo(recyclerView)
        }
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh)
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes touches while a refresh is running, so the list cannot
        // be scrolled or tapped mid-refresh.
        recyclerView.setOnTouchListener { v, event ->
            refreshLayout.isRefreshing
        }
        // A pull starts again from page 1, which makes loadUsers replace the list rather than
        // append to it.
        refreshLayout.setOnRefreshListener {
            page = 1
            loadUsers()
        }
        refreshLayout.isEnabled = false
    }

    private fun loadUsers() {
        TopicLikePeopleRequest(identifier, topicId).AddParam("page", "${getPage()}")
        // meta.more tells whether another page exists and is stored in pullEnabled before the list
        // is touched.
        topicOperationViewModel.loadTopicUsers(identifier, topicId, getPage()) { response ->
            pullEnabled = response.meta.more

            if (response.members.isNotEmpty()) {
                if (getPage() == 1) {
                    // 第一页时只保留Empty项，再在开头插入用户列表
                    val emptyItem = adapter.list.filterIsInstance<Empty>()
                    adapter.setItems(emptyItem.toMutableList())
                    adapter.refresh(0, response.members, UserDiffCallback::class.java)
                } else {
                    // Later pages are appended to the end without diffing.
                    adapter.loadData(response.members)
                }
                // The counter moves on only when members arrived: page 2 with 20 users makes it 3,
                // while an empty page 3 leaves it at 3, so the next request asks for the same
                // page.
                page = getPage() + 1
            } else if (getPage() == 1) {
                // An empty first page clears the list and shows the empty-like hint.
                adapter.removeAllData()
                adapter.loadData(Empty(R.drawable.icon_empty_like, string(R.string.like_empty)))
            }
            // Runs after every response, including an empty later page, so the spinner and the
            // loading flag are reset each time.
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
            isLoadingPage = false
        }
    }

    override fun onRefresh2() {
        // Marks a load as in flight before requesting; the flag is cleared again in the loadUsers
        // callback.
        isLoadingPage = true
        loadUsers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores both values in the arguments; "topic_id" is the key the topicId property reads
         * back.
         */
        fun newInstance(identifier: String, topicId: String): LikePeopleFragment {
            val args = Bundle().apply {
                putString("identifier", identifier)
                putString("topic_id", topicId)
            }
            return LikePeopleFragment().apply { arguments = args }
        }
    }
}
