/*
 * Reacts to each Boolean emission by waiting 150 ms and then smooth-scrolling the chat
 * RecyclerView by -50 dp; the emitted value is not used.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.R.id as ViewIds
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScrollToBottomObserver(private val activity: ImChatActivity) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        scrollAfterDelay(t)
    }

    fun scrollAfterDelay(t: Boolean?) {
        activity.lifecycleScope.launch {
            // The coroutine runs in lifecycleScope, so it is cancelled if the activity is
            // destroyed during the delay.
            delay(150)
            activity.findViewById<RecyclerView>(ViewIds.recycler_view)
                .smoothScrollBy(0, -dp2px(activity, 50f))
        }
    }
}
