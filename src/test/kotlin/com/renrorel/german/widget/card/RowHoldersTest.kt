package com.renrorel.german.widget.card

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.model.Empty
import com.renrorel.german.ui.im.event.Condition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** List rows bound as their adapters bind them: the empty-state card and the group rule row. */
@RunWith(RobolectricTestRunner::class)
class RowHoldersTest {

    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun row(layout: Int) = LayoutInflater.from(host).inflate(layout, FrameLayout(host), false)

    /** An empty-state card bound without a height keeps its layout's own height instead of collapsing to 0. */
    @Test
    fun emptyCardWithoutHeightKeepsItsHeight() {
        val view = row(R.layout.widget_view_empty)

        EmptyViewHolder(view).bindData(Empty(R.drawable.icon_empty_topic, "Nothing here", height = null), emptyList())

        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.layoutParams.height)
    }

    /** Rebinding a rule row with a changed item leaves the limit of the item it showed before as it was. */
    @Test
    fun reboundRuleRowLeavesThePreviousItemsLimit() {
        val holder = EditRuleViewHolder(row(R.layout.layout_edit_rule))
        val before = Condition("level", "At least X", 0, 0, 0, 3)
        holder.bindData(EditRule(before), emptyList())

        holder.bindData(EditRule(before.copy(valueLimit = 5)), emptyList())

        assertEquals(3, before.valueLimit)
    }
}
