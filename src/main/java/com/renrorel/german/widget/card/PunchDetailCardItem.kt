package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.b.c
import com.bumptech.glide.load.resource.bitmap.g
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.setVisibleOrGone
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_view_punch_sub_video)
class PunchDetailCardItem(containerView: View):
        c_2<AttachmentVideo>(containerView) {

    private var views = HashMap<Int, View?>()

    init {
        // Square cell; the width set here is read back in bind to size the requested cover image.
        containerView.layoutParams.width = ItemSizeUtil.itemSize
        containerView.layoutParams.height = ItemSizeUtil.itemSize
    }

    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        // Only an explicit false hides the marker; a null pass falls through to the normal cover
        // branch.
        if (data.pass == false) {
            // Not passed: hide the video marker and show the fallback image
            val v = a(ViewIds.video) as AppCompatImageView
            v.setVisibleOrGone(false)
            GlideLoader.with(a().context).load(AppUrlConfig.badVideoImgSmall)
                    .transform(g(), h(2f))
                    .transition(c.c())
                    .thumbnail(0.3f)
                    .buildRequest()
                    .into(a(ViewIds.v_thumb) as AppCompatImageView)
        } else {
            val v = a(ViewIds.video) as AppCompatImageView
            v.setVisibleOrGone(true)
            // Cover is requested resized for the cell width, passing the source width and height
            // to the capped suffix builder.
            GlideLoader.with(a().context)
                    .load(data.coverUrl + ImageUrlUtils.instance.ossResizeSuffixCapped(a().layoutParams.width, data.width, data.height))
                    .transform(g(), h(2f))
                    .transition(c.c())
                    .thumbnail(0.3f)
                    .buildRequest()
                    .into(a(ViewIds.v_thumb) as AppCompatImageView)
        }
    }

    // Looks up child views by id and caches them
    override fun a(id: Int): View? {
        // Null lookups are not cached, so a missing id is searched again on every call.
        return views.getOrPut(id) {
            (a() ?: return null).findViewById(id)
        }
    }


}
