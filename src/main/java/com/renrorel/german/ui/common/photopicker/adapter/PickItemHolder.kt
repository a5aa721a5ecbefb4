/*
 * Binds one row of the folder list from the gallery that MediaPickHelper last read, so before any
 * load a row shows only its name and a count of 0. A tap posts a PickFinishEvent, which the grid
 * subscribes to and answers by showing that folder from its top.
 */
package com.renrorel.german.ui.common.photopicker.adapter

import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.ui.common.photopicker.data.DirNameBean
import com.renrorel.german.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.german.ui.common.photopicker.helper.MediaPickHelper
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import org.greenrobot.eventbus.EventBus

/**
 * A folder in the picker's folder list: its first item, name and size, a mark on the folder shown
 * now; tapping it shows that folder's items.
 */
@LayoutID(R.layout.pick_item_list_layout)
class PickItemHolder(containerView: View) : MoreViewHolder<DirNameBean>(containerView) {

    override fun bindData(data: DirNameBean, payloads: List<Any>) {
        // A folder missing from the gallery, or no gallery at all, gives an empty list: the count
        // reads 0 and no cover image is requested.
        val items = MediaPickHelper.currentDirMedia()?.photosByDir()?.get(data.dirName) ?: emptyList()
        val cover = containerView.findViewById<AppCompatImageView>(R.id.dirCover)
        // The first item is the folder's newest, because load sorts the gallery newest first; its
        // path is loaded as a file URI.
        items.firstOrNull()?.let {
            Glide.with(containerView.context).asBitmap()
                .load(Uri.parse("file://${it.path}"))
                .apply(GlideOptions.getSimpleOptions())
                .into(cover)
        }
        containerView.findViewById<AppCompatTextView>(R.id.dirName).text = data.dirName
        containerView.findViewById<AppCompatTextView>(R.id.dirCount).text = items.size.toString()
        containerView.findViewById<View>(R.id.dirSelected).visibility =
            if (data.dirName == data.selectedDirName) View.VISIBLE else View.GONE
        // Posted with isSuccess true, because the grid ignores failed events; the grid keeps
        // dirName and redraws.
        containerView.setOnClickListener {
            EventBus.getDefault().post(PickFinishEvent(true, data.dirName))
        }
    }
}
