package com.renrorel.german.widget

/** The long-press copy pop-up of comment rows, under the name the comment views use. */
typealias CopyPopupWindow = PasteCopyPopup
