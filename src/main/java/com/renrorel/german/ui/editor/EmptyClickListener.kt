/*
 * A shared click listener whose onClick does nothing at all.
 */
package com.renrorel.german.ui.editor

import android.view.View

object EmptyClickListener:View.OnClickListener{
    override fun onClick(v: View?) {
    }

}
