/*
 * Binds one Partition to a list row: its name, an optional description, a rounded avatar image and
 * a mute badge shown only for hidden partitions. The whole row is registered for clicks when the
 * holder is created. The badge has its own listener, which opens the hide dialog.
 */
package com.renrorel.german.ui.home.coterie.area.list

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.showHidePartitionDialog
import com.renrorel.german.model.Partition
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_area_list.*

@LayoutID(R.layout.layout_area_list)
class AreaViewHolder(containerView: View) :
  MoreViewHolder<Partition>(containerView) {

  init {
    addOnClickListener(containerView)
  }

  override fun bindData(data: Partition, payloads: List<Any>) {
    areaName.text = data.name
    // A null or empty description hides the field. Rows are reused for other items, so the else
    // branch must make it visible again for rows that have one.
    if (data.desc.isNullOrEmpty()) {
      areaDesc.setVisible(false)
    } else {
      areaDesc.setVisible(true)
      areaDesc.text = data.desc
    }
    GlideLoader.with(areaImage)
      .load(data.avatar.url)
      .transform(CenterCrop(), RoundTransformation(3.0f))
      .placeholder(R.drawable.quanzi_placeholder)
      .into(areaImage)

    // The badge shows only when hide is exactly 1, and any other value hides it.
    mute.setVisible(data.hide == 1)
    // The badge drawable is rebuilt on every bind and tinted with SRC_IN, so only its shape
    // remains, filled with the card background color.
    mute.background = containerView.context.getSvgDrawable(R.drawable.svg_partition_mute).apply {
      setColorFilter(color(R.color.colorCardBgLevel1), PorterDuff.Mode.SRC_IN)
    }

    // The cast requires the row's context to be an AppCompatActivity, and any other context throws
    // ClassCastException on tap.
    mute.setOnClickListener {
      (containerView.context as AppCompatActivity).showHidePartitionDialog()
    }
  }
}
