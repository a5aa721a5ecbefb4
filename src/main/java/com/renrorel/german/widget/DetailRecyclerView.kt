/*
 * A RecyclerView that builds its own MoreAdapter, registers it through registerDetail with a map
 * holding an identifier entry, and attaches it to itself; the adapter property exposes it.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.registerDetail as setupAdapterWith
import com.werb.library.MoreAdapter

class DetailRecyclerView : RecyclerView {
    val adapter: MoreAdapter
        get() = werbAdapter
    /**
     * As a property initializer, this runs after whichever super constructor is called, so all
     * three constructors get the attached adapter.
     */
    private val werbAdapter = MoreAdapter().also {
        it.userSoleRegister()
        it.setupAdapterWith(
            mapOf("identifier" to "")
        )

        it.attachTo(this)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )
}
