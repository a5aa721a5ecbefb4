/*
 * Copies each observed Boolean into the check flag of the Condition2 item at list position 3, then
 * replaces that row so it redraws.
 */
package com.renrorel.german.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.german.widget.card.Condition2
import com.werb.library.MoreAdapter

class ConditionCheckObserver(private val adapter: MoreAdapter) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        val con2 = adapter.list[3] as Condition2
        con2.check = t!!
        adapter.replaceData(3, con2)
    }
}
