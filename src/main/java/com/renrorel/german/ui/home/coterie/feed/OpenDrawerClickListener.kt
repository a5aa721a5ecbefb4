/*
 * Shared click handler that, on each click, writes a new object under the "OPEN_DRAWER" key in
 * KeyValueStore.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.KeyValueStore

class OpenDrawerClickListener private constructor() : View.OnClickListener {

    override fun onClick(view: View) {
        KeyValueStore.put("OPEN_DRAWER", Any())
    }

    companion object {
        val instance: OpenDrawerClickListener = OpenDrawerClickListener()
    }
}
