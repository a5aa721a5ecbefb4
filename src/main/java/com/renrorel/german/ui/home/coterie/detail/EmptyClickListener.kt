/*
 * A single shared click listener whose onClick does nothing.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View

/**
 * 不做任何操作的点击监听
 */
object EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View) { }
}
