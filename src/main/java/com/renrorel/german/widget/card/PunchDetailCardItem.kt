/*
 * Binds one video attachment into a square grid cell. The cell is sized once when the holder is
 * built. Each bind then shows either a fallback image or the attachment's cover, depending on
 * whether the attachment passed. Both images are loaded through Glide with center crop, rounded
 * corners and a cross-fade. Child views are fetched through a, which caches each lookup per
 * holder.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_video)
class PunchDetailCardItem(containerView: View):
        MoreViewHolder<AttachmentVideo>(containerView) {

    /**
     * Child views keyed by id, filled lazily by a.
     */
    private var views = HashMap<Int, View?>()

    /**
     * Width and height both take itemSize, so every cell is square.
     */
    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun bindData(data: AttachmentVideo, payloads: List<Any>) {
        // Only an explicit false takes this branch; a pass of null or true shows the real cover.
        if (data.pass == false) {
            // Not passed: hide the video marker and show the fallback image
            val v = a(ViewIds.video) as AppCompatImageView
            v.setVisibleOrGone(false)
            GlideLoader.with(containerView.context).load(AppUrlConfig.badVideoImgSmall)
                    .transform(CenterCrop(), RoundTransformation(2f))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(0.3f)
                    .into(a(ViewIds.v_thumb) as AppCompatImageView)
        } else {
            val v = a(ViewIds.video) as AppCompatImageView
            v.setVisibleOrGone(true)
            // The resize suffix is built from the cell width set in init together with the
            // attachment's own width and height.
            GlideLoader.with(containerView.context)
                    .load(data.coverUrl + ImageUrlUtils.ossResizeSuffixCapped(containerView.layoutParams.width, data.width, data.height))
                    .transform(CenterCrop(), RoundTransformation(2f))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(0.3f)
                    .into(a(ViewIds.v_thumb) as AppCompatImageView)
        }
    }

    // Looks up child views by id and caches them
    override fun a(id: Int): View? {
        // getOrPut treats a stored null as absent, so a failed lookup is retried on the next call;
        // a null containerView returns null without caching anything.
        return views.getOrPut(id) {
            (containerView ?: return null).findViewById(id)
        }
    }


}
