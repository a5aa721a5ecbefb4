package com.renrorel.german.ui.im.setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.model.Division
import com.renrorel.german.widget.card.Select
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * The click listener the chat setting list's holders are registered with: it passes each row click
 * to the handler the screen sets with [setOnItemClick], with the list's adapter as receiver.
 */
class SettingListClicks(val adapter: MoreAdapter) : MoreClickListener() {
    var onItemClick: MoreAdapter.(Int) -> Unit = {}

    override fun onItemClick(view: View, position: Int) {
        adapter.onItemClick(position)
    }
}

private val RecyclerView.settingClicks: SettingListClicks
    get() = getTag(R.id.recyclerView) as SettingListClicks

/**
 * Gives the list a new adapter; [block] registers the holders (with the listener it is handed) and
 * attaches the adapter.
 */
fun RecyclerView.configure(block: MoreAdapter.(MoreClickListener) -> Unit) {
    val clicks = SettingListClicks(MoreAdapter())
    setTag(R.id.recyclerView, clicks)
    clicks.adapter.block(clicks)
}

/** Fills the list configured with [configure]: [block] runs on its adapter. */
fun RecyclerView.setupData(block: MoreAdapter.() -> Unit) {
    settingClicks.adapter.block()
}

/** What a row click of the list configured with [configure] does, given the row's position. */
var RecyclerView.onItemClick: MoreAdapter.(Int) -> Unit
    get() = settingClicks.onItemClick
    set(value) {
        settingClicks.onItemClick = value
    }

@JvmName("setOnItemClickOf")
fun RecyclerView.setOnItemClick(block: MoreAdapter.(Int) -> Unit) {
    onItemClick = block
}

/** A gap of [height] px filled with [backgroundColor]. */
fun Division(backgroundColor: Int, height: Int) = Division(color = backgroundColor, height = height)

/** A choice row; [check] marks it chosen. */
fun Select(title: String, check: Boolean) = Select(title, select = check)
