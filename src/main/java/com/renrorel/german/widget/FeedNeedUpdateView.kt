/*
 * A FrameLayout that inflates layout_feed_need_update into itself from each constructor, so it
 * shows that layout whether created in code or from XML.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.renrorel.german.R

class FeedNeedUpdateView : FrameLayout {
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.layout_feed_need_update, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_feed_need_update, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.layout_feed_need_update, this)
    }

}
