/*
 * A single shared click listener whose onClick does nothing.
 */
package com.renrorel.german.widget.card

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
