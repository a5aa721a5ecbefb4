/*
 * Top-level forms over ListDialog: adapter() returns getAdapter(), and loadLine runs
 * adapter.loadLine() with the dialog as receiver.
 */
package com.renrorel.german.widget.dialog

import com.werb.library.MoreAdapter

/*
 * The forms ListDialog's callers use for its list: `dialog.adapter`, `dialog.adapter()` and
 * `dialog.loadLine(adapter)` (a division and a line row appended to the list).
 */

fun ListDialog.adapter(): MoreAdapter = getAdapter()

fun ListDialog.loadLine(adapter: MoreAdapter) = with(this) { adapter.loadLine() }
