/*
 * Sizes and binds the camera cell of the picker grid. At construction it reads the mode from
 * GlobalData.Store and takes spanCount from the photo model in gallery mode or from the video
 * model in video mode. It then makes the cell a square one column wide. When the cell is bound, it
 * picks the camera or record-video icon from the item's own mode and registers the whole cell for
 * clicks.
 */
package com.renrorel.german.ui.common.photopicker.adapter

import android.content.Context
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.config.GlobalData.Mode
import com.renrorel.german.ui.common.photopicker.data.GridCamera
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.pick_item_camera_layout.*

@LayoutID(R.layout.pick_item_camera_layout)
class CameraViewHolder(containerView: View) : MoreViewHolder<GridCamera>(containerView) {
    private val context: Context = containerView.context
    private val tag = "CameraViewHolder"


    init {
        // If the mode matches neither case, or the matching model is null, the layout params stay
        // as inflated.
        when (GlobalData.Store.mode) {
            Mode.gallery -> {
                GlobalData.Store.photoModel?.let {
                    val width = context.screenWidth()
                    val spacing =
                        context.dp2px(PhotoPickerKeys.PhotoPickerRequestCodes.itemSpacing.toFloat())
                    // A row has spanCount + 1 gaps, one at each edge and one between each pair of
                    // columns. For example, width 1080 px, spacing 10 px and spanCount 4 give
                    // (1080 - 50) / 4 = 257 px after integer division. A spanCount of 0 throws on
                    // the division.
                    val itemWidth = (width - (it.spanCount + 1) * spacing) / it.spanCount
                    val params = containerView.layoutParams
                    params.width = itemWidth
                    params.height = itemWidth
                }
            }
            Mode.video -> {
                GlobalData.Store.videoModel?.let {
                    val width = context.screenWidth()
                    val spacing =
                        context.dp2px(PhotoPickerKeys.PhotoPickerRequestCodes.itemSpacing.toFloat())
                    val itemWidth = (width - (it.spanCount + 1) * spacing) / it.spanCount
                    val params = containerView.layoutParams
                    params.width = itemWidth
                    params.height = itemWidth
                }
            }
            else ->{}
        }
    }

    override fun bindData(data: GridCamera, payloads: List<Any>) {
        // The icon follows data.mode, not the Store's mode read in init, so the cell size and the
        // icon are chosen from separate sources.
        when (data.mode) {
            Mode.gallery -> {
                iv_camera.background =
                    context.getSvgDrawable(R.drawable.svg_pick_camera)
            }
            Mode.video -> {
                iv_camera.background =
                    context.getSvgDrawable(R.drawable.svg_pick_record_video)
            }
            else -> {}
        }
        addOnClickListener(containerView)
    }
}
