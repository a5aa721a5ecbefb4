package com.renrorel.german.widget.dialog

import android.widget.PopupWindow

/*
 * The dialog's popup as its extracted click handlers read it (needs MoreTopicDialog's `dialog` internal:
 * requests-cards.md).
 */

internal fun MoreTopicDialog.getPopupWindow(): PopupWindow = dialog
