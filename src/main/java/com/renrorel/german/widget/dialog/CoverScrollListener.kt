/*
 * Shows the list's cover view only while the first row is fully visible, and hides it once the
 * list scrolls past that row.
 */
package com.renrorel.german.widget.dialog

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.layout_update_info_dialog.view.*

class CoverScrollListener(val manager: RecyclerView.LayoutManager?, val view: View) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Any layout manager other than LinearLayoutManager, including null, leaves the cover's
        // visibility as it is.
        when (manager) {
            is LinearLayoutManager -> {
                view.recyclerviewCover.visibility =
                    if (manager.findFirstCompletelyVisibleItemPosition() == 0) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

        }
    }
}
