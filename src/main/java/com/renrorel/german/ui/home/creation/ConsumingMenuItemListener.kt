/*
 * Toolbar menu listener that marks every item click as handled and does nothing else.
 */
package com.renrorel.german.ui.home.creation

import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

internal object ConsumingMenuItemListener : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }
}
