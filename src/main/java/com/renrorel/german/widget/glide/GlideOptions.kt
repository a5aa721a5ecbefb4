/*
 * Builds shared RequestOptions presets for image loads. Each function call and each property read
 * returns a new instance, so callers may chain further options onto it without affecting other
 * loads.
 */
package com.renrorel.german.widget.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.werb.glideman.RoundTransformation

object GlideOptions {
    // Read as properties by callers
    @get:JvmName("errorOptions")
    val errorOptions: RequestOptions get() = getErrorOptions()
    @get:JvmName("simpleOptions")
    val simpleOptions: RequestOptions get() = getSimpleOptions()
    @get:JvmName("loadingOptions")
    val loadingOptions: RequestOptions get() = getLoadingOptions()

    /**
     * CenterCrop runs before RoundTransformation, so corners are rounded on the cropped result;
     * dontAnimate skips the transition animation when the image arrives.
     */
    fun getErrorOptions(): RequestOptions {
        return RequestOptions()
            .error(R.drawable.img_error)
            .priority(Priority.HIGH)
            .dontAnimate()
            .transform(
                CenterCrop(),
                RoundTransformation(2f)
            )
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    fun getPlaceholderOptions(): RequestOptions {
        return RequestOptions()
            .placeholder(R.color.color_EFEFEF)
            .error(R.color.color_EFEFEF)
            .priority(Priority.LOW)
            .transform(RoundTransformation(2f))
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    /**
     * Matches getPlaceholderOptions except that it has no rounding transform.
     */
    fun getSimpleOptions(): RequestOptions {
        return RequestOptions()
            .placeholder(R.color.color_EFEFEF)
            .error(R.color.color_EFEFEF)
            .priority(Priority.LOW)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    fun getCropOptions(): RequestOptions {
        return RequestOptions()
            .centerCrop()
            .priority(Priority.LOW)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    /**
     * Shows the picloading drawable both while loading and on failure.
     */
    fun getLoadingOptions(): RequestOptions {
        return RequestOptions()
            .placeholder(R.drawable.picloading)
            .error(R.drawable.picloading)
            .priority(Priority.LOW)
            .transform(CenterCrop())
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }
}
