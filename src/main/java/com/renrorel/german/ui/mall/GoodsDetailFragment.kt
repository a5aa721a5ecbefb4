/*
 * Shows the detail screen for one goods item and asks the activity-scoped GoodsDetailViewModel to
 * load it by the goodsInfoId navigation argument. The layout holds a horizontal paged image
 * carousel, buy and share actions, and a slot for an HTML description. Results arrive through
 * three LiveData observers. Goods info fills the carousel, title, prices and the sold-out overlay,
 * the loading state hides the loading indicator, and description HTML is rendered in a newly built
 * WebView. The buy button, share dialog and image preview all read the latest goodsInfoLiveData
 * value, so they do nothing until that value is set.
 */
package com.renrorel.german.ui.mall

import com.renrorel.german.R.id as ViewIds
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isDarkMode
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.model.GoodsMessage
import com.renrorel.german.model.Empty
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.share.ShareDialog
import com.renrorel.german.share.goodsUIData as shareGoods
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.BaseShareFragment
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.home.coterie.live.EditorCreateLiveActivity
import com.renrorel.german.ui.mall.model.peopleBuy as formatBuyCount
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.hasSoldOut
import com.renrorel.german.ui.mall.viewModel.GoodsDetailViewModel
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.ui.browser.WebViewController
import com.renrorel.german.widget.RMBView
import com.renrorel.german.widget.setColor
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.card.GoodsDetailImageViewHolder
import com.renrorel.german.widget.share.ShareToXActivity
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * Takes its share flow from BaseShareFragment by overriding createShareDialog and setOnShareClick,
 * and takes its goods id and coterie identifier from navigation args.
 */
class GoodsDetailFragment : BaseShareFragment() {

    /**
     * Holds the controller bound to the current description WebView; it is replaced on every
     * description result.
     */
    private var webBrowser: WebViewController? = null

    /**
     * Holds the description WebView now attached, so the next description result can detach and
     * destroy it before adding a new one.
     */
    private var descWebView: WebView? = null

    private val args by navArgs<GoodsDetailFragmentArgs>()

    private val adapter = MoreAdapter()

    /**
     * The same instance snaps the carousel and later finds the settled page in the scroll
     * listener, so both agree on which image is current.
     */
    private val snapHelper = PagerSnapHelper()

    /**
     * Scoped to the activity, not the fragment, so the loaded data is kept while the fragment view
     * is recreated and is shared with anything else in that activity using this ViewModel.
     */
    private val goodsDetailViewModel: GoodsDetailViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GoodsDetailViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_goods_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar()

        // Gives the image counter badge a background with a 10dp radius.
        requireView().findViewById<AppCompatTextView>(ViewIds.tvImageCount)
            .background = requireActivity().createGradientDrawable(
            dp2pxFloat(10f),
            color(R.color.black_text_40)
        )

        requireView().findViewById<AppCompatTextView>(ViewIds.tvBuyNow)
            .setOnClickListener {
                // The value is null before the goods info has loaded, so an early tap does
                // nothing.
                goodsDetailViewModel.goodsInfoLiveData.value?.let {
                    AppNavigator.buyGoods(
                        requireActivity() as AppCompatActivity,
                        it
                    )
                }
            }
        // The cast below requires the layout to give this RecyclerView a LinearLayoutManager; any
        // other manager, or none, throws here.
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)

        (recyclerView.layoutManager as LinearLayoutManager).orientation =
            LinearLayoutManager.HORIZONTAL

        // Each fling settles on exactly one image, which lets the counter treat the snapped view
        // as the current page.
        snapHelper.attachToRecyclerView(recyclerView)

        adapter.register(
            GoodsDetailImageViewHolder::class.java,
            imageClickListener
        )
        adapter.attachTo(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The counter updates only when scrolling stops, not on each scroll frame, so it
                // never shows an image that is still passing by.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.layoutManager?.let { layoutManager ->
                        snapHelper.findSnapView(layoutManager)?.let { snapView ->
                            val position = layoutManager.getPosition(snapView)
                            // The shown index is one-based, so with 5 images, snapping to adapter
                            // position 2 shows 3 and 5 through the goods_image_index format.
                            requireView().findViewById<AppCompatTextView>(ViewIds.tvImageCount)
                                .text =
                                String.format(
                                    string(R.string.goods_image_index),
                                    position + 1,
                                    adapter.itemCount
                                )
                        }
                    }
                }
            }

        })

        // Observers are attached before the load call, so the first results of that load reach
        // them.
        observeViewModel()

        goodsDetailViewModel.loadGoodsDetail(args.goodsInfoId)
    }

    /**
     * The chat share in this dialog runs only when goods info is loaded and the cached coterie for
     * its identifier has a theme color; otherwise the callback does nothing.
     */
    override fun createShareDialog(): ShareDialog {
        return ShareDialog(
            requireActivity() as AppBaseActivity,
            shareInfo
        ).shareGoods(arrayOf()) {
            goodsDetailViewModel.goodsInfoLiveData.value?.also { it ->
                SingleCoterieCache.instance.getCoterie(it.identifier.orEmpty())?.space?.theme_color?.also { themeColor ->
                    ShareToXActivity.launcher.launch(
                        context as AppCompatActivity,
                        toChat = true,
                        shareGoods = GoodsMessage(
                            circleIdentifier = it.identifier.orEmpty(),
                            circleThemeColor = if (requireActivity().isDarkMode()) {
                                // Dark mode picks the dark variant of the coterie element color
                                // for the message card.
                                themeColor.element_color_dark
                            } else {
                                themeColor.element_color
                            },
                            goodsTitle = it.goodsTitle,
                            pictUrl = it.pictUrl ?: "",
                            goodsID = it.goodsInfoId!!,
                            isCoupon = it.hasCoupon(),
                            discountPrice = it.zkFinalPrice.orEmpty(),
                            reservePrice = it.reservePrice.orEmpty(),
                        )
                    )
                }
            }
        }
    }

    override fun setOnShareClick(result: (shareInfo: ShareInfo) -> Unit) {
        // If the coterie is not in SingleCoterieCache nothing happens and result is never called.
        SingleCoterieCache.instance.getCoterie(args.identifier)?.space?.also { space ->
            if (space.blocked) {
                // A blocked space shows a toast instead of fetching share info.
                ToastUtils.show(requireActivity(), string(R.string.try_after_unblocked))
            } else {
                goodsDetailViewModel.getShareInfo(args.identifier, args.goodsInfoId) {
                    result(it)
                }
            }
        }
    }

    /**
     * Sets up the toolbar and, when the coterie is cached, tints the buy button and price view
     * with its theme color.
     */
    private fun initToolbar() {
        with(requireView().findViewById<Toolbar>(ViewIds.toolbar)) {
            navigationIcon = getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
        }

        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            // Back finishes the whole host activity rather than popping this fragment.
            requireActivity().finish()
        }

        requireView().findViewById<AppCompatImageView>(ViewIds.rightAction).setVisible(true)

        requireView().findViewById<AppCompatImageView>(ViewIds.rightAction).setOnClickListener {
            setupShareClick()
        }

        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text =
            string(R.string.goods_detail)

        // Without a cached theme color the buy button and price view keep their layout styling.
        SingleCoterieCache.instance.getCoterie(args.identifier)?.space?.theme_color?.also { themeColor ->
            requireView().findViewById<AppCompatTextView>(ViewIds.tvBuyNow)
                .background = requireActivity().createGradientDrawable(
                dp2pxFloat(90f), themeColor.covert(),
                GradientDrawable.Orientation.LEFT_RIGHT
            )

            requireView().findViewById<RMBView>(ViewIds.rmbView).setColor(themeColor.color())
        }
    }

    private fun observeViewModel() {
        // Each emission rebinds every goods view, so later emissions replace the content shown
        // before.
        goodsDetailViewModel.goodsInfoLiveData.observe(viewLifecycleOwner, {
            // A sold-out item puts an empty-state view into flEmpty and hides tavatar, but the
            // code below still binds images, title and prices.
            if (it.hasSoldOut()) {

                val view = layoutInflater.inflate(R.layout.widget_view_empty, null)
                val goodsSoldOutViewHolder = EmptyViewHolder(view)
                goodsSoldOutViewHolder.bindData(
                    Empty(
                        R.drawable.icon_empty_goods_sold_out,
                        string(R.string.goods_sold_out_empty_text)
                    ), emptyList()
                )
                requireView().findViewById<FrameLayout>(ViewIds.flEmpty).addView(view)

                requireView().findViewById<FrameLayout>(ViewIds.flEmpty).setVisible(true)
                requireView().findViewById<AppCompatImageView>(ViewIds.tavatar).setVisible(false)
            }

            // Clearing first stops images from piling up when the goods info is emitted again;
            // null smallImages leaves the carousel empty.
            adapter.removeAllData()
            it.smallImages?.let {
                adapter.loadData(
                    0, it
                )
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.tvGoodsTitle).text = it.goodsTitle
            // Collect the plain text of each recommend item
            val recommend = StringBuilder()
            // Each recommend item's data is written out with AppConfig.jsonMapper and read back by
            // Gson as JsonText to take its text, one line per item.
            it.recommend?.forEach {
                recommend.append(
                    Gson().fromJson(
                        AppConfig.jsonMapper.toJson(it.data),
                        EditorCreateLiveActivity.Companion.JsonText::class.java
                    ).text,
                ).append("\n")
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.tvGoodsRecommend)
                .setVisible(recommend.isNotEmpty())

            // Items "A" and "B" build "A\nB\n", and trimEnd drops the last newline to show "A\nB".
            if (recommend.isNotEmpty()) {
                requireView().findViewById<AppCompatTextView>(ViewIds.tvGoodsRecommend).text =
                    recommend.toString().trimEnd()
            }

            requireView().findViewById<RMBView>(ViewIds.rmbView).setPrice(it.zkFinalPrice)
            requireView().findViewById<RMBView>(ViewIds.rmbView).setVisible(true)

            requireView().findViewById<AppCompatTextView>(ViewIds.tvBuyCount).text =
                it.buyCountText?.formatBuyCount()
            requireView().findViewById<AppCompatTextView>(ViewIds.tvImageCount).setVisible(true)
            // Resets the counter to the first image, read after loadData so itemCount is the new
            // image count.
            requireView().findViewById<AppCompatTextView>(ViewIds.tvImageCount).text =
                String.format(
                    string(R.string.goods_image_index),
                    1,
                    adapter.itemCount
                )

            // The reserve price is shown only when hasPriceDifference is true.
            requireView().findViewById<RMBView>(ViewIds.reservePrice)
                .setVisible(it.hasPriceDifference)
            requireView().findViewById<RMBView>(ViewIds.reservePrice).setPrice(it.reservePrice)

            requireView().findViewById<AppCompatTextView>(ViewIds.tvBuyNow).setVisible(true)
        })

        goodsDetailViewModel.loadingLiveData.observe(viewLifecycleOwner, {
            // A non-null value hides the loading indicator, then is reset to null so a later
            // observer does not act on it again; that null emission is skipped by this check.
            if (it != null) {
                showLoading(false)
                goodsDetailViewModel.loadingLiveData.value = null
            }
        })

        // Every description result replaces the WebView, so old instances never stack in
        // flWebview.
        goodsDetailViewModel.goodsDescLiveData.observe(viewLifecycleOwner, { result ->
            descWebView?.let { old ->
                (old.parent as? ViewGroup)?.removeView(old)
                // Detached and destroyed before a new WebView is created, so the old one is
                // released.
                old.destroy()
            }
            webBrowser = WebViewController(requireActivity(), null, null)
            val webView = WebView(requireActivity())
            descWebView = webView
            webBrowser!!.bindWebView(webView)
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Returning true cancels every navigation the description page asks for, so
                    // tapping a link keeps the description in place.
                    return true
                }
            }

            webView.settings.setAppCacheEnabled(false)
            // A wide viewport with overview mode scales the content to fit the view width.
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true

            webView.setVisible(true)
            // The fixed base URL resolves relative resource paths in the description HTML, and no
            // history URL is kept.
            webView.loadDataWithBaseURL(
                "https://img.alicdn.com",
                wrapHtmlContent(result.data.pcDescContent),
                "text/html",
                "utf-8",
                null
            )
            // WRAP_CONTENT height lets the WebView grow with its content inside the frame.
            requireView().findViewById<FrameLayout>(ViewIds.flWebview).addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        })
    }

    private val imageClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The view holder is expected to tag each image view with its image URL string under
            // image_data, and the cast throws if that tag is missing.
            val data = view.getTag(R.id.image_data) as String
            // The preview gets every carousel image, with the clicked one passed in as its
            // starting image.
            goodsDetailViewModel.goodsInfoLiveData.value?.smallImages?.map {
                PhotoPreViewBean(it, "0", 0, true)
            }?.let { photoList ->
                PhotoPreviewActivity.launcher.start(
                    requireActivity(),
                    photoList,
                    data,
                    fromGoods = true
                )
            }
        }
    }

    /**
     * Wraps a description fragment in a full HTML page, so "<p>x</p>" becomes html, an empty head,
     * and a body holding the script followed by "<p>x</p>".
     */
    private fun wrapHtmlContent(result: String): String {
        val head = "<html>" +
            "<head>" +
            "</head>" +
            "<body>"

        // Once the page loads, the script adds a device-width viewport meta tag to the head and
        // caps each image at full width with auto height, so wide images shrink to the screen.
        val setViewPort =
            "<script type='text/javascript'>window.onload = function(){var meta = document.createElement('meta'); meta.setAttribute('name', 'viewport'); meta.setAttribute('content', 'width=device-width'); document.getElementsByTagName('head')[0].appendChild(meta); var imgs = document.getElementsByTagName('img');for (var i in imgs){imgs[i].style.maxWidth='100%';imgs[i].style.height='auto';}}</script>"

        val refit = result

        val bottom = "</body>" +
            "</html>"
        return head + setViewPort + refit + bottom
    }
}
