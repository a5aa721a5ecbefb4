/*
 * Shows the feed for a user with no coteries: a welcome/search header, a title row and recommended
 * spaces, all in one MoreAdapter bound to the RecyclerView. Rows arrive through loadRecommendSpace
 * in one of two ways. A supplied response rebuilds the whole list. Without one, recommendations
 * are fetched and merged behind the header and title. Pull-to-refresh reloads page 1 of the
 * activity-scoped coterie list plus the recommendations, and that view model's refreshing LiveData
 * drives the spinner. Both create buttons and the welcome card pass a login and phone check, then
 * fetch settings to pick the creation screen.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.model.CoterieNoneWelcome
import com.renrorel.german.network.viewmodel.CoterieViewModel2 as RecommendCoterieViewModel
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.CoterieViewModel
import com.renrorel.german.ui.home.creation.CreateInviteActivity
import com.renrorel.german.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.german.widget.card.CoterieNoneWelcomeHolder
import com.renrorel.german.widget.card.RecommendTitleHolder
import com.renrorel.german.widget.card.SearchCoterieCard
import com.renrorel.german.widget.diff.CoterieDiffCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.ui.base.meta

class CoterieNoneFragment : AppBaseFragment() {

    /**
     * Scoped to the host activity, unlike the other view models here, which are scoped to this
     * fragment.
     */
    private val newHomeViewModel by lazy { ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java) }
    private val recommendCoterieViewModel by lazy { ViewModelProvider(this).get(RecommendCoterieViewModel::class.java) }
    private val adapter = MoreAdapter()
    /**
     * Built once from the login state at construction; loginSuccess mutates this same instance, so
     * the adapter item changes without being replaced.
     */
    private val searchHeader = CoterieNoneWelcome(isLoggedIn())
    private var spaceList: SpaceListResponse? = null

    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }
    private val systemViewModel by lazy { ViewModelProvider(this).get(SystemViewModel::class.java) }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_none_coterie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        var toolbar = requireView().findViewById<Toolbar>(ViewIds.id.toolbar)
        requireActivity().applyStatusBarPadding(toolbar)
        val createCoterie = requireView().findViewById<AppCompatTextView>(ViewIds.id.createCoterie)
        requireActivity().applyStatusBarPadding(createCoterie)
        val ivCreateCoterie = requireView().findViewById<AppCompatImageView>(ViewIds.id.ivCreateCoterie)
        requireActivity().applyStatusBarPadding(ivCreateCoterie)

        requireView().findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationIcon(R.drawable.svg_menu_dark)
        requireView().findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener(OpenDrawerClickListener.instance)

        // The title row and welcome card get listeners; both are property initializers, so they
        // already exist when this runs.
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_view_search_coterie, SearchCoterieCard::class.java))
        adapter.register(RecommendTitleHolder::class.java, refreshListener)
        adapter.register(CoterieNoneWelcomeHolder::class.java, createCoterieListener)

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.id.recyclerView)
        adapter.attachTo(recyclerView)

        // The spinner is not cleared here; it follows the refreshing observer below.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.refreshHome).setOnRefreshListener {
            newHomeViewModel.loadCoteries(1)
            loadRecommendSpace()
        }

        // Null values are ignored, leaving the spinner and isLoadingPage as they were.
        newHomeViewModel.refreshing.observe(viewLifecycleOwner, Observer { refreshing ->
            if (refreshing != null) {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.refreshHome).isRefreshing = refreshing
                isLoadingPage = refreshing
            }
        })

        requireView().findViewById<AppCompatTextView>(ViewIds.id.createCoterie).setOnClickListener {
            // When the check returns true the click is dropped.
            if ((context as AppCompatActivity).checkLoginAndBindPhone()) return@setOnClickListener
            startCreateCoterie()
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.id.ivCreateCoterie).setOnClickListener {
            if ((context as AppCompatActivity).checkLoginAndBindPhone()) return@setOnClickListener
            startCreateCoterie()
        }


        requireView().findViewById<RecyclerView>(ViewIds.id.recyclerView).addOnScrollListener(loadMoreListener)
        loadRecommendSpace()
    }

    private val refreshListener = object : MoreClickListener() {
        override fun onItemClick(view: View, menuId: Int) {
            // Rotates 180 degrees past the current angle over 500 ms, so each tap keeps turning
            // the icon further.
            view.findViewById<AppCompatImageView>(ViewIds.id.refreshIcon).animate().rotation((view.findViewById<AppCompatImageView>(ViewIds.id.refreshIcon).rotation + 180f)).setDuration(500L).start()
            loadRecommendSpace()
        }

    }


    private val createCoterieListener = object : MoreClickListener() {
        override fun onItemClick(view: View, menuId: Int) {
            if ((context as AppCompatActivity).checkLoginAndBindPhone()) return
            startCreateCoterie()
        }
    }

    private fun startCreateCoterie() {
        // Settings are fetched on every start; a true space_invitation_code opens the invite
        // screen, otherwise the space info screen.
        systemViewModel.fetchSettings {
            if (it.space_invitation_code) {
                CreateInviteActivity.start(activity)
            } else {
                activity?.let { it1 -> CreateSpaceInfoActivity.start(it1) }
            }
        }
    }

    // Shows the given response directly; without one, fetches the recommendations and merges them in.
    private fun loadRecommendSpace(response: SpaceListResponse? = null) {
        // Full rebuild: clears all rows, then adds the header, a title string chosen by meta.more,
        // and the spaces flagged as recommended.
        if (response != null) {
            adapter.removeAllData()
            adapter.loadData(searchHeader)
            if(response.meta.more) {
                adapter.loadData("recommendSpace")
            } else {
                adapter.loadData("recommendSpace-without-refresh")
            }
            response.spaces.forEach {
                it.is_recommend = true
            }
            adapter.loadData(response.spaces)

            return
        }
        recommendCoterieViewModel.loadRecommendations {
            // An empty result returns early, keeping the current rows and the previous spaceList.
            if (it.spaces.isEmpty()) return@loadRecommendations
            spaceList = it

            // Header and title are added only when absent, so repeated fetches never duplicate
            // them. The title string keeps its first meta.more choice on later fetches.
            if (adapter.list.filterIsInstance<CoterieNoneWelcome>().firstOrNull() == null) {
                adapter.loadData(searchHeader)
            }
            if (adapter.list.filterIsInstance<String>().firstOrNull() == null) {
                if(it.meta.more) {
                    adapter.loadData("recommendSpace")
                } else {
                    adapter.loadData("recommendSpace-without-refresh")
                }
            }
            it.spaces.forEach { space -> space.is_recommend = true }
            // Diffs the spaces in from index 2, which relies on the header at 0 and the title at
            // 1.
            adapter.refresh(2, it.spaces, CoterieDiffCallback::class.java)
        }
    }


    /**
     * Runs on the main thread and acts only while the header is in the list. Item 0 is redrawn
     * because the header is added first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccess(event: LoginSuccessEvent) {
        (adapter.list.filterIsInstance<CoterieNoneWelcome>().firstOrNull())?.let {

            searchHeader.isLogin = isLoggedIn()
            adapter.notifyItemChanged(0)

        }

    }

    override fun getRegisterType() = Register.CD

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
