// Stand-in for com.werb.library.link.RegisterItem (werb MoreType, not served): one registration of a MoreAdapter: the
// layout, the holder class that binds it, the holder's click listener and the values injected into its @MoreInject fields.
package com.werb.library.link

import com.werb.library.MoreViewHolder
import com.werb.library.action.MoreClickListener

data class RegisterItem(
    val layoutId: Int,
    val clazzViewHolder: Class<out MoreViewHolder<*>>,
    val clickListener: MoreClickListener? = null,
    val injectValue: Map<String, Any>? = null
)
