/*
 * Shows a bottom-anchored VIP purchase dialog that lists price options from an activity-scoped
 * VipViewModel and keeps exactly one option marked as selected. Price data arrives through the
 * vipPricesData observer, which refills the adapter and preselects the first entry. Taps on rows
 * go to priceSelectionListener, which moves the selected flag. The open button builds a PayDialog
 * for the selected price, and its callback calls buyVip. A true buyResultData closes both dialogs.
 * coterieId, userId and refundable must be set before the view is created, because they are read
 * during view and activity setup.
 */
package com.renrorel.german.widget.dialog

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.*
import com.renrorel.german.model.VipPrice
import com.renrorel.german.model.VipPrices
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.utils.AppUrlConfig
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import com.werb.library.action.MoreClickListener
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string

class VipPayDialog : BaseFragmentDialog() {

    private lateinit var vipViewModel: VipViewModel
    private lateinit var payDialog: PayDialog

    private val priceAdapter = MoreAdapter()
    /**
     * Sent unchanged to loadVipPrices and buyVip. It is never validated here, so the caller must
     * assign it before the dialog is shown.
     */
    var coterieId: String = ""
    var userId: String = ""
    /**
     * Read once in onViewCreated to pick the tip text, so changing it later has no visible effect.
     */
    var refundable = true

    init {
        setDialogWidth(-1)
        setDialogGravity(80)
    }

    companion object Factory {
        fun newInstance() = VipPayDialog()

        /**
         * Binds one VipPrice row, filling in the month count, the plain price and the formatted
         * RMB price. A selected row gets an accent-colored 1dp border with a transparent fill.
         * Other rows get a line-colored border on the card background. The whole row is registered
         * as clickable, so taps reach the listener given in RegisterItem.
         */
        class PriceViewHolder(containerView: View) : MoreViewHolder<VipPrice>(containerView) {

            private val ctx: Context = itemView.context

            override fun bindData(data: VipPrice, payloads: List<Any>) {
                itemView.findViewById<AppCompatTextView>(R.id.tvVipMonth).text =
                    string(R.string.vip_item_month).format(data.month_num)
                itemView.findViewById<AppCompatTextView>(R.id.tvUVWPrice).text = data.uvw_price
                itemView.findViewById<AppCompatTextView>(R.id.tvRMBPrice).text =
                    string(R.string.vip_item_RMB).format(data.rmb_price)
                // The background is rebuilt on every bind, so a selection change followed by
                // notifyDataSetChanged redraws both the old row and the new row.
                val backGround = if (data.selected) {
                    ctx.createGradientDrawable(
                        dp2pxFloat(6.0f),
                        dp2px(1.0f),
                        color(R.color.colorAccent),
                        color(android.R.color.transparent)
                    )
                } else {
                    ctx.createGradientDrawable(
                        dp2pxFloat(6.0f),
                        dp2px(1.0f),
                        color(R.color.colorLineBg),
                        color(R.color.colorCardBgLevel1)
                    )
                }
                this.itemView.background = backGround
                addOnClickListener(this.itemView)
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_vip_pay, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.vipRoot).background =
            requireContext().createGradientDrawable(floatArrayOf(
                    dp2pxFloat(10.0f),
                    dp2pxFloat(10.0f),
                    dp2pxFloat(10.0f),
                    dp2pxFloat(10.0f),
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f
                ), color(R.color.colorWindowBg)
            )
        requireView().findViewById<View>(R.id.viewClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // priceSelectionListener is declared further down but is a property initializer, so it
        // already exists by the time onViewCreated runs.
        priceAdapter.register(RegisterItem(R.layout.item_vip_price, PriceViewHolder::class.java, priceSelectionListener))
        priceAdapter.attachTo(requireView().findViewById<RecyclerView>(R.id.vipRecycle))
        requireView().findViewById<RecyclerView>(R.id.vipRecycle)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.left = dp2px(20.0f)
                    outRect.right = dp2px(20.0f)
                    val pos = parent.getChildAdapterPosition(view)
                    // The first matching branch wins. With three rows the gaps are 0/8, 8/8 and
                    // 8/0 dp, giving 16dp between neighbours. A single row takes the first branch
                    // and keeps an 8dp bottom gap.
                    when (pos) {
                        0 -> {
                            outRect.top = 0
                            outRect.bottom = dp2px(8.0f)
                        }
                        priceAdapter.itemCount - 1 -> {
                            outRect.top = dp2px(8.0f)
                            outRect.bottom = 0
                        }
                        else -> {
                            outRect.top = dp2px(8.0f)
                            outRect.bottom = dp2px(8.0f)
                        }
                    }
                }
            })
        // 虚拟商品提示语
        requireView().findViewById<AppCompatTextView>(R.id.tvVipTips).text = if (refundable) {
            string(R.string.vip_refund_good_tip)
        } else {
            string(R.string.vip_virtual_good_tip)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvVipProtocol).setOnClickListener {
            BrowserActivity.launcher.start(requireActivity(), AppUrlConfig.vipProtocol)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvOpenVip).setOnClickListener {
            // When no row is selected, for example on an empty list, model is null and the tap
            // does nothing.
            val selected = priceAdapter.list.firstOrNull { (it as? VipPrice)?.selected == true }
            val model = selected as? VipPrice
            if (model != null) {
                // A new PayDialog replaces the field on every tap. The buy-result observer
                // dismisses only the most recent one.
                payDialog = PayDialog.newInstance().apply {
                    description = string(R.string.pay_vip_title).format(model.month_num)
                    // uvw_price must be an integer string, because toInt throws on anything else.
                    payInfo.price = model.uvw_price.toInt()
                    // The pay type is passed as a string. The outcome comes back asynchronously
                    // through buyResultData rather than through this callback.
                    setOnPayCallback { _, type ->
                        vipViewModel.buyVip(coterieId, userId, model.price_id, type.toString())
                    }
                }
                payDialog.show(childFragmentManager, PayDialog::class.java.simpleName)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to the activity, so its LiveData may already hold values, which
        // are delivered as soon as the observers below attach.
        vipViewModel = ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)
        vipViewModel.vipPricesData.observe(viewLifecycleOwner, Observer<VipPrices?> {
            // Null data or null prices leave the current list untouched. Otherwise the list is
            // replaced wholesale.
            it?.prices?.run {
                priceAdapter.removeAllData()
                if (isNotEmpty()) {
                    // Preselecting the first entry lets the open button work without any tap.
                    this[0].selected = true
                }
                priceAdapter.loadData(this)
            }
        })

        vipViewModel.buyResultData.observe(viewLifecycleOwner, Observer<Boolean?> {
            if (it == true) {
                // payDialog exists only after the open button has been used with a selection, so
                // the check avoids touching an uninitialized lateinit field.
                if (::payDialog.isInitialized) {
                    payDialog.dismissAllowingStateLoss()
                }
                dismissAllowingStateLoss()
            }
        })
        // The load is started after both observers are registered, so its results are not missed.
        vipViewModel.loadVipPrices(coterieId, userId)
    }

    private val priceSelectionListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // Finds the currently selected row. If none is selected, the index stays -1 and the
            // tap is ignored.
            var currentIndex = -1
            for ((index, price) in priceAdapter.list.withIndex()) {
                if ((price as? VipPrice)?.selected == true) {
                    currentIndex = index
                    break
                }
            }
            // The flag moves only when the tapped row differs from the valid current one. For
            // example, with row 0 selected, tapping row 2 clears 0, sets 2 and refreshes all rows.
            // Tapping row 0 changes nothing.
            if (currentIndex != position && currentIndex >= 0 && currentIndex <= priceAdapter.itemCount - 1) {
                (priceAdapter.list[currentIndex] as? VipPrice)?.selected = false
                (priceAdapter.list[position] as? VipPrice)?.selected = true
                priceAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
