/*
 * Binds a Coterie search result: a rounded icon, a highlighted name and description, a badge for
 * paid coteries, the admin name and a formatted member count. Tapping the row asks one of two view
 * models for the coterie's detail, chosen by is_recommend. It opens the home screen when the
 * response has a me entry and the preview screen otherwise. Both view models are created lazily
 * with the hosting activity as owner, so containerView.context must be an AppCompatActivity. All
 * cards in that activity share the same view model instances.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.KindMode
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundTransformation

class SearchCoterieCard(containerView: View) :
    MoreViewHolder<Coterie>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null
    private var coterie: Coterie? = null

    /**
     * Built on first use, which is the first tap that reaches loadDetailAndNavigate with
     * is_recommend true.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity)
            .get(CoterieOperationViewModel::class.java)
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity)
            .get(CoterieViewModel::class.java)
    }

    override fun bindData(data: Coterie, payloads: List<Any>) {
        coterie = data

        // The image URL is the icon URL plus a resize suffix computed from the target image view.
        // The image is then cropped to fill the view and given corners of radius 6.
        GlideLoader.with(containerView.context)
            .load(data.icon?.url + ImageUrlUtils.ossResizeSuffixForView(a(ViewIds.icon) as AppCompatImageView))
            .transform(
                CenterCrop(),
                RoundTransformation(6f)
            )
            .placeholder(R.drawable.quanzi_placeholder)
            .into(a(ViewIds.icon) as AppCompatImageView)

        // When name is null, the title text and the paid badge stay as the view already had them.
        data.name?.let {
            val title = ImageUrlUtils.buildRichText(
                it,
                MyApp.instance.color(R.color.colorAccent)
            )
            (a(ViewIds.name) as EmojiAppCompatTextView).text = title

            val drawable: Drawable =
                containerView.context.resources.getDrawable(R.drawable.bill_feed)
            // Each bound is the drawable's minimum size minus dp2px(5f). For example, a
            // 60-pixel-wide drawable on a device where that call returns 15 is drawn 45 pixels
            // wide.
            drawable.setBounds(
                0,
                0,
                drawable.minimumWidth - containerView.context.dp2px(
                    5f
                ),
                drawable.minimumHeight - containerView.context.dp2px(5f)
            )
            // The end drawable is cleared for non-paid kinds, so a recycled view does not keep a
            // badge from an earlier row.
            if (data.kind == KindMode.pay.name) {
                (a(ViewIds.name) as EmojiAppCompatTextView).setCompoundDrawables(
                    null,
                    null,
                    drawable,
                    null
                )
            } else {
                (a(ViewIds.name) as EmojiAppCompatTextView).setCompoundDrawables(
                    null,
                    null,
                    null,
                    null
                )
            }
        }

        // TextUtils.isEmpty is true for both null and empty text, so the not-null assertion below
        // only runs on a non-empty description.
        if (TextUtils.isEmpty(data.description)) {
            (a(ViewIds.descText) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.descText) as EmojiAppCompatTextView).visibility = View.VISIBLE
            val description = ImageUrlUtils.buildRichText(
                data.description!!,
                MyApp.instance.color(R.color.colorAccent)
            )
            (a(ViewIds.descText) as EmojiAppCompatTextView).text = description
        }

        (a(ViewIds.admin) as EmojiAppCompatTextView).text = data.admin?.nickname

        // The search_user resource is used as a format string, with users_count as its argument.
        val string = containerView.context.string(R.string.search_user)
        (a(ViewIds.user) as EmojiAppCompatTextView).text = String.format(
            string,
            data.users_count
        )

        // The listener is replaced on every bind and captures this bind's data, so a recycled row
        // navigates to the coterie it currently shows.
        itemView.setOnClickListener { loadDetailAndNavigate(data) }

    }

    private fun loadDetailAndNavigate(coterie: Coterie) {
        if (coterie.is_recommend) {
            // Recommended coteries go through enterRoom and others through enterCoterie. Both
            // callbacks receive a CoterieDetailResponse and branch the same way on me.
            coterieOperationViewModel.enterRoom(coterie.identifier) {
                if (it.me != null) {
                    openHome(coterie)
                } else {
                    openCoteriePreview(it, coterie.is_recommend)
                }
            }
        } else {
            coterieViewModel.enterCoterie(coterie.identifier) {
                if (it.me != null) {
                    openHome(coterie)
                } else {
                    openCoteriePreview(it, coterie.is_recommend)
                }
            }
        }
    }

    private fun openHome(coterie: Coterie) {
        NewHomeActivity.startWithCoterie(itemView.context as Activity, coterie, null, false, null, true)
    }

    private fun openCoteriePreview(response: CoterieDetailResponse, isRecommend: Boolean) {
        // Passes the fetched response and the is_recommend flag on to the preview, with
        // RequestCodes.dimen38 as the request code.
        NewCoteriePreviewActivity.start(
            itemView.context as Activity,
            response,
            RequestCodes.dimen38,
            isRecommend = isRecommend
        )
    }

    // Looks up child views once and keeps them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache?.get(id)
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }
}
