/*
 * A single shared click handler with no state that navigates from the tapped view to
 * JoinSpaceApplyListFragment.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.navigation.findNavController
import com.renrorel.german.R

internal object JoinApplyListClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        v.findNavController().navigate(R.id.JoinSpaceApplyListFragment)
    }
}
