/*
 * Shows the live sessions of one coterie, selected by `identifier`, in either an admin or a member
 * layout. newInstance packs the settings into one serializable LLFBundle, and onViewCreated
 * unpacks it, registers view holders on a MoreAdapter and shows the initial list. Swipe-to-refresh
 * and the admin search row both call refresh, which asks the activity-shared LiveListViewModel to
 * reload and swaps the adapter rows in its callback. In member mode ItemClickListener handles taps
 * on a card: enrolled users are redirected to the live, and the rest go through sign info, an
 * optional payment and sign-up, after which the row is marked enrolled and redrawn.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.extension.string as getContextString
import com.renrorel.german.model.Empty
import com.renrorel.german.model.SearchKeyword
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.browser.SuccessParams
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.ui.home.coterie.live.data.isGeneratePlayback
import com.renrorel.german.ui.home.coterie.live.viewModel.getLiveSignInfo
import com.renrorel.german.ui.home.coterie.live.viewModel.liveCardRedirectTo
import com.renrorel.german.ui.home.coterie.live.viewModel.sighUpLive as signUpLive
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.card.SearchLiveViewHolder
import com.renrorel.german.widget.dialog.PayDialog
import java.io.Serializable
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class LiveListFragment : AppBaseFragment() {
    private var isAdmin = false
    /**
     * A value of 0 makes refresh show publicList; any other value shows privateList.
     */
    private var type = 0
    private val adapter = MoreAdapter()
    /**
     * Holds only the list passed in the arguments; results from refresh go straight to the adapter
     * and are not stored here.
     */
    private var dataList: List<Public> = arrayListOf()
    private var identifier: String = ""

    /**
     * Scoped to the activity, so every fragment of that activity gets the same view model
     * instance.
     */
    private val viewModel: LiveListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(LiveListViewModel::class.java)
    }

    /**
     * The search text sent with each reload; it starts empty, so the first admin search row and
     * refresh use no filter.
     */
    var keyword = ""
    /**
     * Injected into the search row; each text change stores the new text and triggers a full
     * reload.
     */
    private val textChangeListener = { it: String ->
        keyword = it
        refresh()
    }

    /**
     * Attached only to member rows, so admin rows get no click handling from this fragment.
     */
    private val clickListener = ItemClickListener()

    companion object {
        // The whole initial list travels inside the fragment arguments, under the key "Bundle".
        class LLFBundle(
            val type: Int,
            val isAdmin: Boolean,
            val identifier: String,
            val dataList: List<Public>
        ) :
            Serializable

        class SuccessParamsHolder(val params: SuccessParams? = null)

        // Writes all parameters into one LLFBundle under "Bundle", the key onViewCreated reads
        // back.
        fun newInstance(
            type: Int = 0,
            isAdmin: Boolean = false,
            identifier: String,
            dataList: List<Public>
        ): Fragment {

            return LiveListFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable("Bundle", LLFBundle(type, isAdmin, identifier, dataList))
                arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_live_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments?.getSerializable("Bundle") as? LLFBundle)?.also {
            dataList = it.dataList
            isAdmin = it.isAdmin
            type = it.type
            identifier = it.identifier
        }

        // Members get zero bottom padding on the list, while admins keep the padding from the
        // layout.
        if (!isAdmin) {
            val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.id.recyclerView)
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                0
            )
        }

        // Both holder types receive the identifier, but only the member holder is wired to
        // clickListener.
        if (isAdmin) {
            adapter.register(
                LiveListViewHolder::class.java,
                injectValue = mapOf("identifier" to identifier)
            )
        } else {
            adapter.register(
                CoterieLiveViewHolder::class.java,
                clickListener,
                mapOf("identifier" to identifier)
            )
        }

        adapter.register(SearchLiveViewHolder::class.java, injectValue = mapOf("textChange" to textChangeListener))
        adapter.register(EmptyViewHolder::class.java)

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.id.recyclerView)
        adapter.attachTo(recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // The search row goes in first, at index 0, which is why refresh later removes admin rows
        // only from index 1.
        if (isAdmin) {
            adapter.loadData(SearchKeyword(keyword))
        }

        showList(dataList)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.swipe).setOnRefreshListener {
            refresh()
        }
    }

    private fun showList(items: List<Public>) {
        // Members never see items for which isGeneratePlayback() is true. For example, if 3 items
        // arrive and 1 is a generated playback, members see 2 rows and admins see 3.
        val data = if (isAdmin) items else items.filterNot { it.isGeneratePlayback() }
        // When filtering leaves nothing, a single Empty placeholder row is shown; its text is null
        // if the fragment has no context.
        if (data.isEmpty()) {
            adapter.loadData(Empty(R.drawable.icon_empty_live, context?.let { it.getContextString(R.string.empty_live) }))
        } else {
            adapter.loadData(data)
        }
    }

    /**
     * Reloads with the current identifier and keyword. The callback calls requireView, so the
     * result must arrive while the fragment's view exists.
     */
    fun refresh() {
        viewModel.loadLiveListAsync(identifier, keyword) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.swipe).isRefreshing = false
            if (isAdmin) {
                // The search row is kept. For example, a search row plus 4 lives is 5 items, so
                // indices 1 to 4 are removed; with only the search row present, nothing is
                // removed.
                if (adapter.itemCount > 1) {
                    adapter.removeDataFromIndex(1)
                }
            } else {
                adapter.removeAllData()
            }
            // With a non-zero type, a null privateList is treated as empty, so the Empty row
            // appears.
            showList(if (type == 0) it.publicList else {
                it.privateList ?: arrayListOf()
            })
        }
    }

    inner class ItemClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // A tap that follows another too quickly is ignored.
            if (isRapidClick()) {
                return
            }
            // A user with no membership in the cached coterie is shown the join dialog, and the
            // tap ends there.
            val user = SingleCoterieCache.instance.getCoterie(identifier)?.me ?: run {
                requireActivity().showJoinSpaceDialog(identifier)
                return
            }

            // The row's Public item is read from the view tag; when the tag is null, both branches
            // do nothing.
            val tag = view.tag as Public?
            when (view.id) {
                R.id.action -> {
                    tag?.also { public ->
                        SingleCoterieCache.instance.getCoterie(identifier)?.me?.also {
                            // Already enrolled, so the user goes straight to the live without
                            // fetching sign info.
                            if (public.enroll) {
                                (getContext() as AppCompatActivity).liveCardRedirectTo(identifier, it.id, public.liveId)
                            } else {
                                (getContext() as AppCompatActivity).getLiveSignInfo(public.liveId) { signInfo ->
                                    // Charge mode 1 with broadcast status 2 or 4 opens the live room directly
                                    if (signInfo.chargeMode == 1 &&
                                        (public.broadcastStatus == 2 || public.broadcastStatus == 4)
                                    ) {
                                        (getContext() as AppCompatActivity).liveCardRedirectTo(identifier, it.id, public.liveId
                                        )
                                        return@getLiveSignInfo
                                    }
                                    if (signInfo.enroll) {
                                        // 这里如果报名了，但是数据还未刷新出来，直接安全将是否报名设置成 true，进行页面刷新
                                        public.enroll = true
                                        // The row is found by looking the same item up in the
                                        // adapter's current list, and only that row is redrawn.
                                        adapter.notifyItemChanged(adapter.list.indexOf(public))
                                        return@getLiveSignInfo
                                    }
                                    // Charge mode 2 needs payment first. The phone-binding check
                                    // may redirect and stop here; otherwise a PayDialog shows the
                                    // price and signs the user up once payment is reported.
                                    if (signInfo.chargeMode == 2) {
                                        if (redirectToBindPhoneIfNeeded(getContext() as AppCompatActivity)) return@getLiveSignInfo
                                        PayDialog.newInstance().apply {
                                            description = getAppString(R.string.pay_dialog_tuo_ta_title)
                                            payInfo.price = signInfo.price
                                            setOnPayCallback { _, _ ->
                                                dismiss()
                                                // Sign-up needs the session user; with no user, the
                                                // dialog still closes but no sign-up happens.
                                                SessionStore.user?.also { sessionUser ->
                                                    (context as AppCompatActivity).signUpLive(public.liveId, it.id, sessionUser.id, identifier,
                                                        signInfo.chargeMode
                                                    ) {
                                                        // After a successful sign-up, the local item is
                                                        // marked enrolled so the card redraws without a
                                                        // reload.
                                                        public.enroll = true
                                                        adapter.notifyItemChanged(adapter.list.indexOf(public))
                                                    }
                                                }
                                            }
                                            // The dialog is shown through this fragment's child
                                            // fragment manager under the tag "payDialog".
                                            show(this@LiveListFragment.childFragmentManager, "payDialog")
                                        }
                                    } else {
                                        // Every other charge mode signs up directly, with no
                                        // payment step.
                                        SessionStore.user?.also { sessionUser ->
                                            (getContext() as AppCompatActivity).signUpLive(public.liveId, it.id, sessionUser.id, identifier,
                                                signInfo.chargeMode
                                            ) {
                                                public.enroll = true
                                                adapter.notifyItemChanged(adapter.list.indexOf(public))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A tap on the card body opens the live whether or not the user is enrolled, as
                // long as the user is a member.
                R.id.liveListContainerView -> {
                    tag?.also { public ->
                        SingleCoterieCache.instance.getCoterie(identifier)?.me?.also {
                            (getContext() as AppCompatActivity).liveCardRedirectTo(identifier, it.id, public.liveId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the superclass; no view references are cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
