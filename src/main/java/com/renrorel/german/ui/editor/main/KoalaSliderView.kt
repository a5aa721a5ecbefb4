package com.renrorel.german.ui.editor.main

import android.content.Context
import android.widget.FrameLayout

/**
 * A slider (image carousel) block of the rich editor; it adds nothing to the topic html.
 */
class KoalaSliderView(context: Context) : FrameLayout(context), EditorItem
