/*
 * Builds NavOptions with only enter and pop-exit animations set; exit and pop-enter keep their
 * defaults.
 */
package com.renrorel.german.extension

import androidx.navigation.NavOptions
import com.renrorel.german.R

fun buildNavOptions(): NavOptions {
    return NavOptions.Builder()
        .apply {
            this.setEnterAnim(R.anim.activity_anim_right_to_current)
            this.setPopExitAnim(R.anim.current_to_right)
        }.build()
}
