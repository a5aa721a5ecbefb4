package com.renrorel.german.widget.dialog

import android.widget.PopupWindow

/*
 * The dialog's popup as its extracted click handlers read it.
 */

internal fun MoreTopicDialog.getPopupWindow(): PopupWindow = dialog
