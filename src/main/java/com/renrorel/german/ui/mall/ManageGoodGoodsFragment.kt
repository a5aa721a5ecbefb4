/*
 * Shows the goods list of one coterie (found by args.identifier) for managing it: the user can
 * reorder items by dragging, select items to delete, open an item to edit it, or add a new one.
 * The view model owns the list and the network calls, and its LiveData observers feed the adapter
 * and reset local state. Two pieces of state live in the fragment: selectedGoodsIds, toggled by
 * item clicks, and hasSortChanged, set by drag moves. Both are cleared after a refresh succeeds.
 * Both decide whether cancel, complete or delete first ask for confirmation in an AskDialog.
 */
package com.renrorel.german.ui.mall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as visibleOrGone
import com.renrorel.german.model.Empty
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.editor.AddGoodsActivity
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsType
import com.renrorel.german.ui.mall.viewModel.GoodGoodsListViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.GoodsManageViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.fragment_manage_good_goods.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ManageGoodGoodsFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so this fragment shares the same view model instance with other
     * fragments of that activity.
     */
    private val goodGoodsListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GoodGoodsListViewModel::class.java)
    }

    private val goodsAdapter = MoreAdapter()

    /**
     * Ids of items ticked for deletion. The delete button uses it, and the cancel prompt also
     * checks it.
     */
    private val selectedGoodsIds = hashSetOf<String>()

    private val args: ManageGoodGoodsFragmentArgs by navArgs()

    /**
     * Set by any drag move, even one that ends where it began. Reset only when a refresh succeeds.
     */
    private var hasSortChanged = false

    private val itemActionListener = object : MoreClickListener() {
        override fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean {
            when (view.id) {
                R.id.ivGoodsSort -> {
                    // The sort handle's tag must hold its ViewHolder. With no tag, the touch is
                    // ignored. Returning false below leaves the touch unconsumed.
                    val viewHolder = view.tag as RecyclerView.ViewHolder? ?: return false
                    dragHelper.startDrag(viewHolder)
                }
            }
            return false
        }

        override fun onItemClick(view: View, position: Int) {
            val item = view.tag as GoodsInfo?
            when (view.id) {
                R.id.manageGoodGoodsContainer -> {
                    if (item != null) {
                        AppNavigator.openEditGoods(requireActivity() as AppBaseActivity,GoodsType.GOOD_GOODS.value, item)
                    }
                }
                R.id.ivGoodsSelect -> {
                    val id = item?.goodsInfoId
                    if (id != null) {
                        // Toggles membership. The new state is sent as the payload of
                        // notifyItemChanged, so only that row is rebound.
                        if (selectedGoodsIds.contains(id)) {
                            selectedGoodsIds.remove(id)
                        } else {
                            selectedGoodsIds.add(id)
                        }
                        goodsAdapter.notifyItemChanged(position, selectedGoodsIds.contains(id))
                    }
                }
            }
        }

        override fun onItemLongClick(view: View, position: Int): Boolean {
            // Reports every long press as handled, so a long press does nothing further.
            return true
        }
    }

    /**
     * Shared by the drag callback and the sort-handle touch listener. It only becomes active after
     * attachToRecyclerView in onViewCreated.
     */
    var dragHelper = ItemTouchHelper(ItemDragCallback())
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manage_good_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().applyStatusBarPadding(container)

        midDesc.text = string(R.string.complete)
        midDesc.setTextColor(color(R.color.colorToolBarText))

        leftDesc.text = string(R.string.cancel)
        leftDesc.visibleOrGone(true)
        leftDesc.setTextColor(color(R.color.colorToolBarText))

        midTitle.text = string(R.string.goods_manage_title)
        val coterieInfo = SingleCoterieCache.instance.getCoterie(args.identifier)
        // The theme colour is applied only when the coterie is cached and has a theme colour.
        // Otherwise the add button keeps its layout colour.
        val themeColor = coterieInfo?.space?.theme_color?.color()
        themeColor?.let {
            tvAddGoods.setTextColor(it)
        }

        refresh.setOnRefreshListener {
            goodGoodsListViewModel.loadGoodsList(args.identifier)
        }

        dragHelper.attachToRecyclerView(recyclerView)

        with(goodsAdapter) {
            userSoleRegister()
            // The selection set and identifier are handed to the holder registration, so rows can
            // render their selected state.
            register(GoodsManageViewHolder::class.java, itemActionListener, mapOf(
                "selectGoodsInfoIds" to selectedGoodsIds,
                "identifier" to args.identifier
            ))
            attachTo(recyclerView)
        }

        observeViewModel()

        leftDesc.setOnClickListener {
            val dataList = goodsAdapter.list.filterIsInstance<GoodsInfo>().toMutableList()
            // Because && binds tighter than ||, confirmation is asked when a non-empty list has
            // been reordered, or when any item is selected. Otherwise the screen simply goes back.
            if (dataList.isNotEmpty() && hasSortChanged || selectedGoodsIds.isNotEmpty()) {
                val manager = (context as AppCompatActivity).supportFragmentManager
                val fragment = AskDialog.newInstance()
                fragment.title = string(R.string.manage_goods_cancel_confirm)
                fragment.sureClick {
                    fragment.requireActivity().onBackPressed()
                }
                fragment.show(manager, AskDialog::class.java.simpleName)
            } else {
                requireActivity().onBackPressed()
            }
        }

        midDesc.setOnClickListener(SortClickListener())

        tvDelete.setOnClickListener(DeleteClickListener())

        tvAddGoods.setOnClickListener {
            val info = SingleCoterieCache.instance.getCoterie(args.identifier) ?: return@setOnClickListener
            // Only "opened" leads to the add screen and "expire" shows a toast. Any other value,
            // or a coterie that is not cached, does nothing.
            when(info.open_mall) {
                "opened" -> {
                    AddGoodsActivity.start(requireActivity() as AppBaseActivity, args.identifier, GoodsType.GOOD_GOODS.value)
                }
                "expire" -> {
                    ToastUtils.show(string(R.string.mall_auth_expired))
                }
            }
        }

        // open the add goods page right away when requested by the navigation args
        if (args.redirectToAdd) {
            // Waits 200 ms and then goes through the normal add button, so the open_mall check
            // above still applies.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(200)
                tvAddGoods.performClick()
            }
        }
    }

    private fun observeViewModel() {
        // Replaces the whole adapter content. An empty list is shown as a single Empty placeholder
        // item, which later list reads drop through filterIsInstance.
        goodGoodsListViewModel.goodsListLiveData.observe(viewLifecycleOwner, Observer { goodsList ->
            goodsAdapter.removeAllData()
            goodsAdapter.loadData(goodsList)
            if (goodsList.isEmpty()) {
                goodsAdapter.loadData(Empty(R.drawable.icon_empty_good_goods, string(R.string.good_goods_empty_text)))
            }
        })

        goodGoodsListViewModel.successLiveData.observe(viewLifecycleOwner, Observer {
            // The value is set back to null after handling. LiveData redelivers its last value to
            // new observers, and null is skipped by let, so the same result is not handled twice.
            it?.let { isRefresh ->
                refresh.isRefreshing = false
                if (isRefresh) {
                    selectedGoodsIds.clear()
                    // A successful refresh reloads server order. Pending selections and reordering
                    // are discarded so they no longer trigger prompts.
                    hasSortChanged = false
                }
                goodGoodsListViewModel.successLiveData.value = null
            }
        })

        goodGoodsListViewModel.deleteLiveData.observe(viewLifecycleOwner, Observer {
            it?.let { isDeleted ->
                if (isDeleted) {
                    // After a confirmed delete the selection is emptied. A false result keeps the
                    // ticked items so the user can retry.
                    selectedGoodsIds.clear()
                }
                goodGoodsListViewModel.deleteLiveData.value = null
            }
        })

        goodGoodsListViewModel.saveLiveData.observe(viewLifecycleOwner, Observer {
            it?.let { isSave ->
                if (isSave) {
                    // A successful save closes the screen. A failed save leaves the reordered list
                    // in place.
                    requireActivity().onBackPressed()
                }
                goodGoodsListViewModel.saveLiveData.value = null
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled result, or a result without data, is ignored. The extra is cast as
        // non-null, so the returning screen must put "goods_info".
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        when(requestCode) {
            // returned from editing an existing goods item
            82 -> {
                val goodsInfo = data.getSerializableExtra("goods_info") as GoodsInfo
                goodGoodsListViewModel.updateGoodsInfo(goodsInfo)
            }
            // returned from adding a new goods item
            73 -> {
                val goodsInfo = data.getSerializableExtra("goods_info") as GoodsInfo
                goodGoodsListViewModel.addGoodsInfo(goodsInfo)
            }
        }
    }

    /**
     * Runs when the scale-back animation ends and undoes the drag styling from onSelectedChanged.
     * It restores a zero-radius background and shows the split line again.
     */
    private inner class DragEndRunnable(private val holder: GoodsManageViewHolder) : Runnable {
        override fun run() {
            holder.itemView.findViewById<LinearLayout>(R.id.llInfo).background = requireActivity().createGradientDrawable(0f, color(R.color.colorWindowBg))
            holder.itemView.findViewById<View>(R.id.splitLine).visibleOrGone(true)
        }
    }

    private inner class ItemDragCallback : ItemTouchHelper.Callback() {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Moves the item one step at a time so every element in between shifts by one. For
            // example, from 1 to 3 swaps (1,2) then (2,3), and from 3 to 1 swaps (3,2) then (2,1).
            // Equal positions swap nothing.
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            if (fromPosition < toPosition) {
                for (index in fromPosition until toPosition) {
                    Collections.swap(goodsAdapter.list, index, index + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                for (index in fromPosition downTo toPosition + 1) {
                    Collections.swap(goodsAdapter.list, index, index - 1)
                }
            }
            // The adapter list has already been reordered at this point, so the notification
            // matches the data.
            goodsAdapter.notifyItemMoved(fromPosition, toPosition)
            hasSortChanged = true
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Only vertical dragging is enabled. Swipe flags are 0, so rows cannot be swiped away.
            return makeMovementFlags(ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Runs on every selection change, including the return to idle. Pull-to-refresh stays
            // off until clearView turns it back on.
            refresh.isEnabled = false
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                (viewHolder as GoodsManageViewHolder?)?.run {
                    // While a row is dragged it gets a 6 dp rounded background and shrinks to 90
                    // %, and its split line is hidden.
                    itemView.findViewById<LinearLayout>(R.id.llInfo).background = requireActivity().createGradientDrawable(dp2pxFloat(6f), color(R.color.colorWindowBg))
                    itemView.findViewById<LinearLayout>(R.id.llInfo).animate().scaleX(0.9f).scaleY(0.9f).setDuration(200).start()
                    itemView.findViewById<View>(R.id.splitLine).visibleOrGone(false)
                }
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            refresh.isEnabled = true
            (viewHolder as GoodsManageViewHolder).run {
                itemView.findViewById<LinearLayout>(R.id.llInfo).animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .withEndAction(DragEndRunnable(viewHolder))
                    .start()
            }
        }

    }

    /**
     * Attached to the "complete" label. The list is snapshotted at click time and saved only after
     * the user confirms. saveLiveData then closes the screen.
     */
    private inner class SortClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val dataList = goodsAdapter.list.filterIsInstance<GoodsInfo>().toMutableList()
            // Without a reorder, or with only the Empty placeholder, nothing is saved and the
            // screen just goes back.
            if (dataList.isNotEmpty() && hasSortChanged) {
                val manager = (context as AppCompatActivity).supportFragmentManager
                val fragment = AskDialog.newInstance()
                fragment.title = string(R.string.manage_goods_edit_sort_confirm)
                fragment.sureClick {
                    goodGoodsListViewModel.saveGoods(args.identifier, dataList)
                }
                fragment.show(manager, AskDialog::class.java.simpleName)
            } else {
                requireActivity().onBackPressed()
            }
        }
    }

    private inner class DeleteClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // With no selection the button does nothing. The ids are copied into a list when the
            // user confirms, so the request sees the selection at that moment.
            if (selectedGoodsIds.isNotEmpty()) {
                val manager = (context as AppCompatActivity).supportFragmentManager
                val fragment = AskDialog.newInstance()
                fragment.title = string(R.string.manage_goods_delete_confirm)
                fragment.sureClick {
                    goodGoodsListViewModel.deleteGoods(args.identifier, selectedGoodsIds.toMutableList())
                }
                fragment.show(manager, AskDialog::class.java.simpleName)
            }
        }
    }

}
