// Stand-in for com.werb.library.link.LayoutID (werb MoreType, not served): the layout a MoreViewHolder class inflates
// when it is registered by class alone.
package com.werb.library.link

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LayoutID(val layoutId: Int)
