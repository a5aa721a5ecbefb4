/*
 * A shared binder function that takes an adapter and a position and does nothing.
 */
package com.renrorel.german.ui.im.setting

import com.werb.library.MoreAdapter

object ItemBinder : (MoreAdapter, Int) -> Unit {
    override fun invoke(adapter: MoreAdapter, position: Int) {
    }
}
