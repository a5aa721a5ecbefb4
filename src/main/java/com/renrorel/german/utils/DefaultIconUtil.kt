package com.renrorel.german.utils

import android.view.View
import com.renrorel.german.R

/**
 * The icon a space without one of its own shows.
 */
object DefaultIconUtil {

    /**
     * The placeholder drawable as an android.resource URI, which Glide loads like any other URL.
     */
    fun placeholder(view: View): String =
        "android.resource://${view.context.packageName}/${R.drawable.ic_quanzi_placeholder_circle}"
}
