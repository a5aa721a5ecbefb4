/*
 * Shows a coterie's members ranked by experience, with the current user's own rank in a separate
 * row. The sort key comes from matching the name argument against two localized rank titles. The
 * adapter is a field and the view model is scoped to the fragment, so both outlive view
 * recreation, and setupObservers only starts loading when the adapter is still empty. Each members
 * page is numbered and appended, and then the page, loading and pull state are taken from it.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Line
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.RankViewHolder
import kotlinx.android.synthetic.main.layout_exp_rank_fragment.*
import kotlin.properties.Delegates
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ExpRankFragment : AppBaseFragment() {
    private var detailResponse: CoterieDetailResponse? = null
    private lateinit var viewModel: GradesViewModel
    /**
     * Each assignment looks the coterie detail up in SingleCoterieCache, so the detail is
     * refreshed whenever onCreateView runs.
     */
    private var identifier: String by Delegates.observable("") { _, _, newValue ->
        detailResponse = SingleCoterieCache.getDetail(newValue)
    }

    private val name: String by lazy {
        arguments?.getString("name") ?: ""
    }

    /**
     * Any other name gives null, which is passed unchanged to loadMembers.
     */
    private val sort: String? by lazy {
        when (name) {
            string(R.string.punch_week_rank) -> "exp_weekly"
            string(R.string.punch_total_rank) -> "exp_total"
            else -> null
        }
    }
    private val adapter = MoreAdapter()
    /**
     * The last members value handled. LiveData redelivers it to the new observer after view
     * recreation, and the identity check keeps those rows from being appended twice to the
     * retained adapter.
     */
    private var lastMembers: Any? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.layout_exp_rank_fragment, container, false)
        identifier = arguments?.getString(KeyConstants.ExtraKeys.identifierKey()) ?: ""
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.addOnScrollListener(loadMoreListener)
        // adapter.userSoleRegister() runs on every view creation, before the holders are registered and the
        // adapter is attached to the new list.
        adapter.userSoleRegister()

        adapter.register(RankViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(v: View, position: Int) {
                // Relies on the clicked view's tag holding a UserInfo; any other tag throws
                // ClassCastException.
                ProfileActivity.launch(requireActivity(), identifier, v.tag as UserInfo)
            }
        }, mapOf("identifier" to identifier))

        adapter.attachTo(recyclerView)
        setupObservers()
    }

    private fun setupObservers() {

        viewModel = ViewModelProviders.of(this, GradesViewModel.GradesViewModelFactory())
            .get(GradesViewModel::class.java)

        viewModel.membersData.observe(viewLifecycleOwner, Observer {
            if (it === lastMembers) return@Observer
            lastMembers = it
            val list = it.items.mapIndexed { index, userInfo ->
                userInfo.showExpRank = true
                // Numbering uses page as it stood before this response, so with page 2 the first
                // item gets (2 - 1) * 25 + 0 + 1 = 26.
                userInfo.index = ((page - 1) * 25) + index + 1

                return@mapIndexed userInfo
            }
            adapter.loadData(list)
            isLoadingPage = false
            page = it.page
            isPullEnabled = it.more
        })

        viewModel.userData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // The user's own row reuses the list's holder on the fixed meRank view and shows
                // their overall rank rather than a position in the list.
                val holder = RankViewHolder(meRank).apply {
                    identifier = this@ExpRankFragment.identifier
                }

                it.showExpRank = true
                it.index = it.rank

                holder.bindData(it, emptyList())
                meRank.setBackgroundColor(R.color.colorWindowGreyBg.color())
                meRank.setVisible(true)
            } else {
                meRank.setVisible(false)
            }
        })

        val px = requireActivity().dp2px(1.0F)
        val color = R.color.colorLineBg.color()
        // An empty adapter means nothing has been loaded yet, so a 1dp colorLineBg line is added
        // as the top item before members are requested.
        if (adapter.itemCount == 0) {
            adapter.loadData(Line(px, 0, color))

            viewModel.loadMembers(identifier, page, sort)
        }
    }

    override fun onRefresh2() {
        // Marks loading before the request; the members observer clears the flag when the page
        // arrives.
        isLoadingPage = true
        viewModel.loadMembers(identifier, page, sort)
    }

    companion object
}
