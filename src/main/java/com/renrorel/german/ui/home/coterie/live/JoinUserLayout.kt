/*
 * A LinearLayout subclass that adds only the three standard view constructors and a lazily built
 * layout-params value.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renrorel.german.extension.dp2px

class JoinUserLayout : LinearLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Wrap-content width, 24 dp height and an 8 dp top margin, created on first access.
     */
    private val layoutParams by lazy {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp2px(24F)).apply {
            topMargin = dp2px(8F)
        }
    }
}
