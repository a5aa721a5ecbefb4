// Stand-in for com.werb.library.link.MultiLink (werb MoreType, not served): registered for a data type T, it chooses
// the registration of each item of that type.
package com.werb.library.link

abstract class MultiLink<T : Any> {
    abstract fun link(data: T): RegisterItem
}
