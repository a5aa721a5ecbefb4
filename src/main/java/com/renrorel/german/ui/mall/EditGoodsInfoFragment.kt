/*
 * Edits one goods item: it shows the item's images, recommendation text, title, price, coupon and
 * commission, lets the user change the main image, recommendation and title, and saves through an
 * activity-scoped EditGoodsInfoViewModel. All screen data lives in goodsInfoLiveData, and one
 * observer redraws the view whenever that value is set. Every edit therefore mutates the current
 * object and then reassigns it to trigger a redraw. Recommendation and title edits are made in
 * other activities and come back through onActivityResult. Saving shows a loading state that the
 * edit, loading or success observer clears, and a successful save returns the item to the calling
 * activity and finishes it.
 */
package com.renrorel.german.ui.mall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.setting.SimpleEditActivity
import com.renrorel.german.ui.mall.model.hasCommission
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.reommendText as recommendText
import com.renrorel.german.ui.mall.viewModel.EditGoodsInfoViewModel
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.GoodsImageViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.fragment_edit_goods_info.*
import java.io.Serializable
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class EditGoodsInfoFragment : AppBaseFragment() {

    companion object {
        /**
         * Request codes matched in onActivityResult to tell a title result from an editor result.
         */
        private const val REQUEST_TITLE = 80
        private const val REQUEST_EDITOR = 81
    }

    /**
     * Scoped to the host activity, so the goods object and its LiveData outlive this view and are
     * shared with anything else using the same activity's store.
     */
    private val editGoodsInfoViewModel by lazy {
        ViewModelProvider(requireActivity())[EditGoodsInfoViewModel::class.java]
    }

    private val args: EditGoodsInfoFragmentArgs by navArgs()

    /**
     * Holds the URL of the current main image. The same builder instance is handed to the image
     * holders at registration, so the clear and append calls below change what they see without
     * re-registering.
     */
    private val mainImageBuilder = StringBuilder()

    private val adapter = MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_goods_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.svg_browser_close)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        midTitle.text = string(R.string.goods_edit_title)

        midDesc.text = string(R.string.complete)
        midDesc.setTextColor(color(R.color.colorAccent))

        tvCommissionPercent.background = requireActivity().createGradientDrawable(
            dp2pxFloat(6f),
            dp2px(1f),
            color(R.color.colorContentText)
        )

        (recyclerView.layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
        // Images are laid out horizontally, so adapter positions match indices in smallImages,
        // which itemClickListener relies on.
        adapter.register(GoodsImageViewHolder::class.java, itemClickListener, mapOf("mainImage" to mainImageBuilder))
        adapter.attachTo(recyclerView)

        llGoodsRecommend.setOnClickListener {
            // Does nothing until goods info has been loaded or copied from the arguments. The
            // current recommendation is sent as JSON and comes back as a JSON array under
            // REQUEST_EDITOR.
            editGoodsInfoViewModel.goodsInfoLiveData.value?.let { item ->
                NewEditorActivity.start(
                    requireActivity(),
                    item.identifier.orEmpty(),
                    REQUEST_EDITOR,
                    Config.GSON.toJson(item.recommend),
                    string(R.string.goods_edit_recommend_title),
                    true,
                    content_title_optional = false,
                    content_max = 2000,
                    content_hint = string(R.string.input_editor_goods)
                )
            }
        }

        llGoodsTitle.setOnClickListener {
            // The current title is passed as the initial text, with 30 as the length limit.
            editGoodsInfoViewModel.goodsInfoLiveData.value?.let { item ->
                SimpleEditActivity.start(
                    requireActivity(),
                    false,
                    string(R.string.goods_edit_title_title),
                    item.goodsTitle,
                    string(R.string.goods_edit_title_hint),
                    30
                )
            }
        }

        // Saves the object currently held in the LiveData, including any unsaved image, title or
        // recommendation edits. The spinner stays up until one of the edit, loading or success
        // observers hides it.
        midDesc.setOnClickListener {
            editGoodsInfoViewModel.goodsInfoLiveData.value?.let { item ->
                showLoading(true)
                editGoodsInfoViewModel.saveGoodsInfo(item)
            }
        }
        // Observers are attached before the value is fetched or set below.
        observeLiveData()

        val goodsId = args.goodsInfo.goodsInfoId
        // An item with an id is reloaded from the server using its identifier. An item without an
        // id is shown directly from the navigation arguments, with no request.
        if (goodsId != null) {
            showLoading(true)
            editGoodsInfoViewModel.fetchGoodsInfo(goodsId, args.goodsInfo.identifier.orEmpty())
        } else {
            editGoodsInfoViewModel.goodsInfoLiveData.value = args.goodsInfo
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled edits leave the goods object untouched.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_TITLE -> {
                data?.run {
                    getStringExtra(KeyConstants.keys.goodsInfo)?.let { title ->
                        editGoodsInfoViewModel.goodsInfoLiveData.value = editGoodsInfoViewModel.goodsInfoLiveData.value?.apply {
                            // KeyConstants.keys.goodsInfo is the key SimpleEditActivity returns
                            // the edited text under.
                            goodsTitle = title
                        }
                    }
                }
            }

            REQUEST_EDITOR -> {
                data?.run {
                    getStringExtra("editor_result")?.let { result ->
                        val jsonArray = JsonParser().parse(result).asJsonArray
                        editGoodsInfoViewModel.goodsInfoLiveData.value = editGoodsInfoViewModel.goodsInfoLiveData.value?.apply {
                            recommend = jsonArray.map { Gson().fromJson(it, NewEditorActivity.Companion.JsonItem::class.java) }
                        }
                    }
                }
            }
        }
    }

    private fun observeLiveData() {
        // Runs on every reassignment of the goods value, including the self-assignments in
        // onActivityResult. That is why it hides loading and re-applies partitionId and editType
        // each time.
        editGoodsInfoViewModel.goodsInfoLiveData.observe(viewLifecycleOwner, Observer { response ->
            showLoading(false)
            //partitionId 来自上页
            response.partitionId = args.goodsInfo.partitionId


            response.smallImages?.let {
                // Falls back to the first image when no main image is set. For example,
                // smallImages [a, b] with a null pictUrl makes a the main image.
                if (response.pictUrl == null && it.isNotEmpty()) {
                    response.pictUrl = it[0]
                }
                mainImageBuilder.clear().append(response.pictUrl)
                // The adapter list is rebuilt from smallImages on each redraw, so positions stay
                // aligned with that list.
                adapter.removeAllData()
                adapter.loadData(0, it)
            }

            val headText = response.recommendText()
            tvGoodsRecommend.run {
                // A null recommendation text shows the hint in the assist colour instead.
                headText?.run {
                    text = this
                    setTextColor(color(R.color.colorContentText))
                } ?: kotlin.run {
                    text = string(R.string.goods_edit_recommend_hint)
                    setTextColor(color(R.color.colorAssistText))
                }
            }

            tvGoodsTitle.text = response.goodsTitle



            // With a coupon, the price row is labelled as the discounted price.
            llCoupon.setVisible(response.hasCoupon())
            tvCoupon.setPrice(response.coupon ?: "0")
            tvPrice.setPrice(response.zkFinalPrice)

            tvPriceTitle.text = if (response.hasCoupon()){
                string(R.string.goods_edit_discount_price)
            }else{
                string(R.string.goods_edit_price)
            }

            // The commission block as a whole follows showCommission. Inside it, hasCommission
            // chooses between the amount and the no-commission text.
            llCommission.setVisible(response.showCommission)

            tvCommissionPercent.setVisible(response.hasCommission())

            if (response.hasCommission()){
                tvCommission.setVisible(true)
                tvNoCommission.setVisible(false)
                tvCommission.setPrice(response.commission ?: "0")
            }else{
                tvCommission.setVisible(false)
                tvNoCommission.setVisible(true)
            }

            tvCommissionPercent.text = response.commissionRatio ?: ""

            response.editType = args.from
            midDesc.setTextColor(color(R.color.colorToolBarText))
        })

        // Any value from the save returns to the caller under "goods_info". The value must be
        // Serializable or the cast throws.
        editGoodsInfoViewModel.editLiveData.observe(viewLifecycleOwner, Observer {
            showLoading(false)
            ToastUtils.show(string(R.string.save_success))
            with(requireActivity()) {
                setResult(
                    Activity.RESULT_OK,
                    Intent().apply {
                        putExtra("goods_info", it as Serializable)
                    })
                finish()
            }

        })

        editGoodsInfoViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            // Each non-null value only hides loading and is then cleared, so a re-attached
            // observer does not react to it again.
            if (it != null) {
                showLoading(false)
                editGoodsInfoViewModel.loadingLiveData.value = null
            }

        })

        // Shown when the save reports the item already exists. The value is reset to null after
        // showing so the dialog is not shown again when the observer is re-attached.
        editGoodsInfoViewModel.successLiveData.observe(viewLifecycleOwner, Observer { data ->
            data?.let {
                showLoading(false)
                val manager = requireActivity().supportFragmentManager
                val dialog = AskDialog.create()
                dialog.title = string(R.string.goods_edit_exist_in_xiajia)
                dialog.sureText = string(R.string.goods_edit_exist_upload_confirm)
                dialog.sureClick {
                    dialog.dismiss()
                    // Confirming copies the id from addLiveData into the current goods and repeats
                    // the save by clicking the complete button. With no value in addLiveData,
                    // confirming only dismisses the dialog.
                    editGoodsInfoViewModel.addLiveData.value?.let {
                        editGoodsInfoViewModel.goodsInfoLiveData.value?.goodsInfoId = it.goodsInfoId
                        midDesc.performClick()
                    }
                }
                dialog.show(manager, AskDialog::class.java.simpleName)
                editGoodsInfoViewModel.successLiveData.value = null
            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Makes the tapped image the main image. Example: images [a, b, c] with main a, and a tap at
     * position 2 refreshes items 0 and 2 with payload c, then sets the builder and pictUrl to c.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A missing image list yields an empty string as the new main image.
            val image = editGoodsInfoViewModel.goodsInfoLiveData.value?.smallImages?.get(position) ?: ""

            // The old main item is found by matching its URL against the builder. If it is not in
            // the list, only the tapped item is refreshed.
            adapter.list.find { it == mainImageBuilder.toString() }.let {
                if (it != null) {
                    adapter.notifyItemChanged(adapter.getDataIndex(it), image)
                }
            }
            adapter.notifyItemChanged(position, image)

            // The builder is updated after both refreshes are requested, so it now holds the new
            // main image.
            mainImageBuilder.clear().append(image)
            //主图也需要更新
            editGoodsInfoViewModel.goodsInfoLiveData.value?.let {
                it.pictUrl = image
            }
        }
    }
}
