package com.renrorel.german.ui.base

/**
 * Page-request hook whose default does nothing, so overriding it is optional.
 */
interface LoadMoreCallbacks {
    fun onPageRequest(page: Int) {}
}
