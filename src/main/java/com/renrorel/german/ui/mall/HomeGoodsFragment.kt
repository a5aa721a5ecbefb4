/*
 * Shows a coterie's goods in a swipe-to-refresh list and, when that list is empty, an empty view
 * whose form depends on a permission result. The current coterie comes from an activity-scoped
 * view model. A refresh or a DefaultOpenSelectState event runs initGoodGoods, which starts a
 * permission check and a list load side by side. Either result can arrive first, so the list
 * observer and the loading observer both rebuild the empty view. SingleCoterieCache supplies the
 * per-coterie flags and theme color that gate loading, managing and the empty view's button.
 */
package com.renrorel.german.ui.mall

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.renrorel.german.AppNavigator
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.string
import com.renrorel.german.extension.setItems as replaceItems
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.DefaultOpenSelectState
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.viewModel.GoodGoodsListViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.SplitLineDecoration
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.card.GoodsShowViewHolder
import com.renrorel.german.widget.diff.GoodsDiffCallback
import kotlinx.android.synthetic.main.fragment_home_goods.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class HomeGoodsFragment : AppBaseFragment() {
    /**
     * Set only by the coteries observer and null until the first coterie arrives; every action
     * returns early while it is null.
     */
    private var coterie: Coterie? = null

    /**
     * Scoped to this fragment, unlike the two view models below, which are shared with other
     * fragments of the same activity.
     */
    private val permissionVM by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }

    private val newHomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val goodGoodsListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GoodGoodsListViewModel::class.java)
    }

    private val goodsAdapter = MoreAdapter()

    private val goodsClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The GoodsInfo is read from the clicked view's tag; a missing id anywhere in the
            // chain ends the click without navigating.
            val goodsInfo = view.tag as GoodsInfo? ?: return
            val coterie = coterie ?: return
            val coteriId = coterie.identifier ?: return
            val goodsInfoId = goodsInfo.goodsInfoId ?: return
            AppNavigator.openGoodsDetail(requireActivity() as AppBaseActivity, goodsInfoId, coteriId)
        }
    }

    private val manageClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val coterie = coterie ?: return
            // Fired from the empty view's button; it passes true as the second argument, whereas
            // the manage button leaves that argument at its default.
            view.findNavController().navigate(
                R.id.actionToManage,
                ManageGoodGoodsFragmentArgs(coterie.identifier, true).toBundle()
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addItemDecoration(SplitLineDecoration(requireActivity(), R.drawable.line_home_goods_split))
        with(goodsAdapter) {
            userSoleRegister()
            goodsAdapter.register(GoodsShowViewHolder::class.java, goodsClickListener)
            goodsAdapter.register(EmptyViewHolder::class.java, manageClickListener)
            goodsAdapter.attachTo(recyclerView)
        }


        refresh.setOnRefreshListener { initGoodGoods() }

        observeViewModels()

        tvManage.setOnClickListener {
            val coterie = coterie ?: return@setOnClickListener
            val coterieDetailResponse = SingleCoterieCache.instance.getCoterie(coterie.identifier) ?: return@setOnClickListener
            val space = coterieDetailResponse.space ?: return@setOnClickListener
            // A blocked space gets a toast instead of the manage screen.
            if (space.blocked) {
                ToastUtils.showToast(requireActivity(), string(R.string.try_after_unblocked))
                return@setOnClickListener
            }
            it.findNavController().navigate(R.id.actionToManage, ManageGoodGoodsFragmentArgs(coterie.identifier).toBundle())
        }
    }


    private fun observeViewModels() {
        newHomeViewModel.coteries.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            // Only the first coterie is adopted outright. A later coterie with the same identifier
            // is ignored and the old object is kept. A different identifier clears the list and
            // hides the manage button, but no load starts here; the list refills on the next
            // refresh or event.
            val old = this.coterie
            if (old != null) {
                if (old.identifier != it.identifier) {
                    this.coterie = it
                    goodsAdapter.removeAllData()
                    tvManage.setVisible(false)
                }
                return@Observer
            }
            this.coterie = it
        })

        goodGoodsListViewModel.goodsListLiveData.observe(viewLifecycleOwner, Observer { goodsInfo ->
            refresh.isRefreshing = false
            // Drops the Empty items before putting the new goods at index 0, so a stale empty
            // view cannot survive the diff.
            goodsAdapter.replaceItems(goodsAdapter.list.filterNot { it is Empty }.toMutableList())
            goodsAdapter.refresh(0, goodsInfo, GoodsDiffCallback::class.java)
            // An empty result shows the empty view using whatever permission result is already
            // present; if that result arrives later, the loading observer rebuilds the view.
            if (goodsInfo.isEmpty()) {
                showEmptyState(goodGoodsListViewModel.loadingLiveData.value == true)
            }
        })

        goodGoodsListViewModel.successLiveData.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            refresh.isRefreshing = false
            // Clearing the value stops LiveData from replaying the same success to an observer
            // attached later; the resulting null dispatch is dropped by the check above.
            goodGoodsListViewModel.successLiveData.value = null
        })

        goodGoodsListViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            // In this fragment the value comes from the permission check's is_authorized, so the
            // manage button shows only for authorized users.
            tvManage.setVisible(it)
            val goodsInfos = goodGoodsListViewModel.goodsListLiveData.value
            // Acts only when a loaded list is empty: it replaces any earlier Empty item so the
            // view matches the new permission result. A null list, meaning nothing has loaded yet,
            // is left alone.
            if (goodsInfos?.isEmpty() == true) {
                goodsAdapter.replaceItems(goodsAdapter.list.filterNot { it is Empty }.toMutableList())
                showEmptyState(it)
            }
        })
    }

    private fun initGoodGoods() {
        // Stays hidden until the permission result sets loadingLiveData again.
        tvManage.setVisible(false)

        val coterie = this.coterie
        if (coterie == null) {
            return
        }
        val coterieDetailResponse =
            SingleCoterieCache.instance.getCoterie(coterie.identifier) ?: return
        // Goods load only when the cached detail has open_good_things set; addBottomTab writes
        // that flag before calling here.
        if (!coterieDetailResponse.open_good_things) return

        refresh.isRefreshing = true
        this.coterie?.let {
            // This callback and loadGoodsList below are not ordered against each other.
            permissionVM.checkPermission(
                it.identifier,
                null,
                Permissions.mall_manage.name,
                true
            ) { goodsAuthorizeResponse ->
                goodGoodsListViewModel.loadingLiveData.value =
                    goodsAuthorizeResponse.is_authorized
            }
        }


        goodGoodsListViewModel.loadGoodsList(coterie.identifier)
    }

    /**
     * With loading true and a cached theme color, the Empty item gets the add-goods text and a
     * left-to-right gradient button built from that color. With false, it gets only the icon and a
     * blank text. In either case nothing is added unless the coterie, its cached detail and a
     * theme color all exist.
     */
    fun showEmptyState(loading: Boolean) {
        if (loading) {
            val coterie = this.coterie ?: return
            val coterieDetailResponse =
                SingleCoterieCache.instance.getCoterie(coterie.identifier)
                    ?: return
            val themeColor = coterieDetailResponse.space?.theme_color
                ?: return
            goodsAdapter.loadData(
                Empty(
                    R.drawable.icon_empty_good_goods,
                    string(R.string.good_goods_empty_text),
                    operationText = string(R.string.add_goods),
                    operationBg = requireActivity().createGradientDrawable(
                        dp2pxFloat(90f),
                        themeColor.covert(),
                        GradientDrawable.Orientation.LEFT_RIGHT
                    )
                )
            )
        } else {
            val coterie = this.coterie ?: return
            val coterieDetailResponse =
                SingleCoterieCache.instance.getCoterie(coterie.identifier)
                    ?: return
            // Used only as a gate: without a theme color, this branch shows no empty view either.
            coterieDetailResponse.space?.theme_color
                ?: return
            goodsAdapter.loadData(
                Empty(
                    R.drawable.icon_empty_good_goods,
                    ""
                )
            )
        }
    }

    /**
     * EventBus delivers this on the main thread, so it can touch views and live data directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(event: DefaultOpenSelectState) {
        this.coterie?.let {
            // Writes to the shared cache so that the open_good_things check in initGoodGoods sees
            // the new state.
            SingleCoterieCache.instance.getCoterie(it.identifier)?.open_good_things = event.open
        }

        initGoodGoods()
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
