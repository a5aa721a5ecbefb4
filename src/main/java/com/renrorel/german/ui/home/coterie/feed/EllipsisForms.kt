package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.widget.EllipsizeTextView

/** Call form of the preview header's space info: the ellipsis text and how many end characters stay. */
internal fun EllipsizeTextView.setEllipsis(ellipsizeText: CharSequence, count: Int) = setEllipsizeText(ellipsizeText, count)
