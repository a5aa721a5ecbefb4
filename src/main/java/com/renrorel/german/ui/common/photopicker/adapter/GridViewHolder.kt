/*
 * Shows one photo in the picker grid as a square thumbnail with a selection badge and a GIF
 * marker. Its width is worked out at construction from the photo model's spanCount, using the same
 * formula as the camera cell so both fill one column. bindData loads the file through Glide and
 * updates the badge. It also stores the PhotoBean as the tag of both clickable views so click
 * handlers can read it back.
 */
package com.renrorel.german.ui.common.photopicker.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.pick_item_grid_layout.*
import java.io.File
import java.lang.ref.WeakReference

@LayoutID(R.layout.pick_item_grid_layout)
class GridViewHolder(containerView: View): MoreViewHolder<PhotoBean>(containerView) {
    private var imageView:ImageView?=null
    private val context: Context = containerView.context
    init {
        val model = GlobalData.Store.photoModel
        if (model!=null){
            val width = context.screenWidth()
            val spacing =context.dp2px(PhotoPickerKeys.PhotoPickerRequestCodes.itemSpacing.toFloat())

            // This gives the same column width as CameraViewHolder. If the Store has no
            // photoModel, neither the size nor imageView is set.
            val itemWidth = (width - (model.spanCount + 1) * spacing) / model.spanCount
            val params = image.layoutParams
            params.width = itemWidth
            params.height = itemWidth
            imageView = WeakReference(image).get()
        }


    }

    override fun bindData(data: PhotoBean, payloads: List<Any>) {
        // imageView is null when no photo model was present at construction, and then no thumbnail
        // is loaded.
        imageView?.let {
            Glide.with(context).asBitmap()
                    .load(Uri.parse("file://${data.path}"))
                    .apply(GlideOptions.simpleOptions)
                    .into(it)
        }
        // On a payload bind, the badge is redrawn only from PhotoBean payloads and other payloads
        // are ignored; a full bind uses data itself. The thumbnail above is reloaded on either
        // kind of bind.
        if (payloads.isNotEmpty()){
            payloads.forEach {
                if (it is PhotoBean){
                    bindSelection(it)
                }
            }
        }
        else{
            bindSelection(data)
        }


        // The GIF marker shows only when the path names an existing regular file that FileUtils
        // reports as a GIF; a missing path hides it.
        val currentFile = File(data.path)
        if (currentFile.exists()&& currentFile.isFile) {
            if (FileUtils.isGifFile(currentFile)) {
                gif.visibility = View.VISIBLE
            } else {
                gif.visibility = View.GONE
            }
        } else {
            gif.visibility = View.GONE
        }

        // Tagging both views with the bean lets a click on either one recover which photo was
        // tapped.
        selectLayoutContain.tag = data
        containerView.tag = data

        addOnClickListener(selectLayoutContain)
        addOnClickListener(containerView)
    }

    /**
     * A selected bean shows a filled green oval with selectIndex as its text; an unselected bean
     * hides both the oval and the number.
     */
    private fun bindSelection(bean:PhotoBean){
        if (bean.select) {
            viewSelectBg.visibility = View.VISIBLE
            tvSelectNum.visibility = View.VISIBLE
            viewSelectBg.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color(R.color.color_00D99D))
            }
            tvSelectNum.text = (bean.selectIndex).toString()
        } else {
            viewSelectBg.visibility = View.GONE
            tvSelectNum.visibility = View.GONE
        }
    }
}
