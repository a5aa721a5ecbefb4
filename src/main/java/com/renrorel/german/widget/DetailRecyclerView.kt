package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.setupAdapterWith
import com.werb.library.a_2

class DetailRecyclerView : RecyclerView {
    val adapter: a_2
        get() = werbAdapter
    private val werbAdapter = a_2().also {
        it.e()
        it.setupAdapterWith(
            mapOf("identifier" to "")
        )

        it.a(this)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )
}
