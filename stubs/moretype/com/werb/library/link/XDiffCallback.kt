// Stand-in for com.werb.library.link.XDiffCallback (werb MoreType, not served): the DiffUtil callback MoreAdapter.refresh
// creates, by reflection, from the old and the new list of rows.
package com.werb.library.link

import androidx.recyclerview.widget.DiffUtil

abstract class XDiffCallback(val oldItem: List<Any>, val newItem: List<Any>) : DiffUtil.Callback()
