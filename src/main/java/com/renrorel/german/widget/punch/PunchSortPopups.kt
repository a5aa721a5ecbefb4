/*
 * Builds pop-up sort menus: a RecyclerView of text rows filled by PunchSortAdapter, wrapped in a
 * white LinearLayout and shown as a PopupWindow below an anchor view. The adapter owns the
 * selected index. A tap moves the selection, rebinds the old and new rows, and then hands the
 * tapped view and the new position to the listener, which decides whether to close the window.
 * CustomPopWindow builds the whole window in its constructor, so callers create it and then call
 * showUnder. The companion showDefault and PunchPopWindow.show do both steps in one call and
 * return the window so the caller can dismiss it later.
 */
package com.renrorel.german.widget.punch

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px

/**
 * The rows of a sort pop-up: one text per sort option, the selected one in the accent colour, with an optional
 * icon per row (normal / selected).
 */
class PunchSortAdapter(
    private val items: Array<String>,
    private var selected: Int,
    private val icons: IntArray = intArrayOf(),
    private val selectedIcons: IntArray = intArrayOf(),
    private val listener: PunchSortListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * As a fun interface it accepts a Kotlin lambda. Its position argument is the index the
     * adapter has just stored as selected, not the position the row was first bound at.
     */
    fun interface PunchSortListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val text = TextView(context)
        // Every row is 44 dp tall and as wide as the list. The 16 dp side padding and 8 dp icon
        // gap are converted to pixels for this screen by dp2px.
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp2px(44f))
        text.gravity = Gravity.CENTER_VERTICAL
        text.setPadding(context.dp2px(16f), 0, context.dp2px(16f), 0)
        text.compoundDrawablePadding = context.dp2px(8f)
        text.textSize = 14f
        // An anonymous ViewHolder is enough because binding reads everything back from itemView,
        // cast to the TextView created here.
        return object : RecyclerView.ViewHolder(text) {}
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = holder.itemView as TextView
        val context = text.context
        // Only the row whose position equals selected is highlighted. A selected value outside 0
        // until items.size highlights no row.
        val isSelected = position == selected
        text.text = items[position]
        text.setTextColor(if (isSelected) ContextCompat.getColor(context, R.color.colorAccent) else Color.DKGRAY)
        // The icon arrays may be shorter than items or empty (their defaults). getOrNull gives
        // null past the end, and null maps to 0, which the resource-id overload below treats as no
        // drawable. For example, with three items and a one-entry icons array, only row 0 gets an
        // icon.
        val icon = (if (isSelected) selectedIcons else icons).getOrNull(position) ?: 0
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        text.setOnClickListener {
            val old = selected
            // The position is read when the click happens, not captured at bind time, because a
            // recycled holder's listener may outlive the position it was bound with.
            selected = holder.adapterPosition
            // The old row and the new row are both rebound, so colour and icon follow the
            // selection. A tap on the row that is already selected refreshes that one row twice.
            notifyItemChanged(old)
            notifyItemChanged(selected)
            // The listener runs after the selection and redraw requests, so the position it
            // receives already equals selected.
            listener?.onItemClick(it, selected)
        }
    }
}

/** Listener types of the sort pop-ups. */
object PopupCallbacks {
    /**
     * Extends the adapter's interface, so an instance of this type can be passed wherever a
     * PunchSortAdapter.PunchSortListener is expected.
     */
    fun interface PunchSortListener : PunchSortAdapter.PunchSortListener
}

/**
 * A pop-up list of sort options shown under its anchor; the listener gets the picked position, the caller
 * dismisses the window.
 */
open class CustomPopWindow(
    activity: Activity,
    items: Array<String>,
    selected: Int,
    icons: IntArray,
    selectedIcons: IntArray,
    listener: PunchSortAdapter.PunchSortListener?
) : PopupWindow(activity) {

    /**
     * The whole window is assembled here, before any show call. It sizes itself to its content,
     * and because it is focusable and touchable outside, a touch outside it or the back key can
     * close it.
     */
    init {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = PunchSortAdapter(items, selected, icons, selectedIcons, listener)
        val content = LinearLayout(activity)
        content.setBackgroundColor(Color.WHITE)
        // The list fills the container's width, and the container's own width follows the window's
        // wrap-content width.
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        contentView = content
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** Shows the window under [anchor]; [alignEnd] lines its right edge up with the anchor's. */
    fun showUnder(anchor: View, alignEnd: Boolean) {
        if (alignEnd) {
            // Measuring with unspecified specs gives the content's natural width before the window
            // is shown. The x offset is anchor.width - measuredWidth. For example, a 300 px anchor
            // and a 200 px list give 100, which lines up the right edges.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            showAsDropDown(anchor, anchor.width - contentView.measuredWidth, 0)
        } else {
            // Without alignEnd, the window's left edge is placed at the anchor's left edge,
            // directly below it.
            showAsDropDown(anchor)
        }
    }

    /**
     * Delegates to PopupWindow.dismiss. A listener can call it to close the window once a pick is
     * made.
     */
    fun dissmiss() = dismiss()

    companion object {
        fun showDefault(activity: Activity?, anchor: View, items: Array<String>, selected: Int, icons: IntArray,
                        selectedIcons: IntArray, alignEnd: Boolean,
                        listener: PunchSortAdapter.PunchSortListener?): CustomPopWindow {
            // When activity is null, the anchor's context is cast to Activity. If that context is
            // not an Activity, the cast throws a ClassCastException.
            val pop = CustomPopWindow(activity ?: anchor.context as Activity, items, selected, icons, selectedIcons, listener)
            pop.showUnder(anchor, alignEnd)
            return pop
        }

        // Reads the string-array resource through the anchor's resources and delegates to the
        // array overload, so both forms behave the same.
        fun showDefault(activity: Activity?, anchor: View, itemsRes: Int, selected: Int, icons: IntArray,
                        selectedIcons: IntArray, alignEnd: Boolean,
                        listener: PunchSortAdapter.PunchSortListener?): CustomPopWindow =
            showDefault(activity, anchor, anchor.resources.getStringArray(itemsRes), selected, icons, selectedIcons,
                alignEnd, listener)
    }
}

/** The sort pop-up of the floating label bar: the same list as [CustomPopWindow]. */
class PunchPopWindow(
    activity: Activity,
    items: Array<String>,
    selected: Int,
    icons: IntArray,
    selectedIcons: IntArray,
    listener: PunchSortAdapter.PunchSortListener?
) : CustomPopWindow(activity, items, selected, icons, selectedIcons, listener) {

    companion object {
        /**
         * Same steps as CustomPopWindow.showDefault, but it builds and returns the PunchPopWindow
         * subclass.
         */
        fun show(activity: Activity?, anchor: View, items: Array<String>, selected: Int, icons: IntArray,
                 selectedIcons: IntArray, alignEnd: Boolean, listener: PunchSortAdapter.PunchSortListener?): PunchPopWindow {
            val pop = PunchPopWindow(activity ?: anchor.context as Activity, items, selected, icons, selectedIcons, listener)
            pop.showUnder(anchor, alignEnd)
            return pop
        }
    }
}
