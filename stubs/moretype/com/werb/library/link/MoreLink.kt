// Stand-in for com.werb.library.link.MoreLink (werb MoreType, not served): the registration side of MoreAdapter.
package com.werb.library.link

import androidx.recyclerview.widget.RecyclerView
import com.werb.library.MoreViewHolder
import com.werb.library.action.MoreClickListener

interface MoreLink {
    /** Sets this adapter on [view]. */
    fun attachTo(view: RecyclerView): MoreLink

    /** Registers a holder class with its layout, listener and injected values; it binds items of its data type. */
    fun register(registerItem: RegisterItem)

    /** Registers a holder class with the layout of its @LayoutID annotation. */
    fun register(
        clazz: Class<out MoreViewHolder<*>>,
        clickListener: MoreClickListener? = null,
        injectValue: Map<String, Any>? = null
    )

    /** Registers [link] for the items of its data type: it chooses the registration of each item. */
    fun multiRegister(link: MultiLink<*>)

    /**
     * Keeps this adapter's registrations to itself. Otherwise they are also shared with other adapters that do not do
     * this, and such an adapter binds an item of a type it did not register with a shared registration.
     */
    fun userSoleRegister()
}
