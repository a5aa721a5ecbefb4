package com.renrorel.german.utils

/**
 * One page of a paged list: the items, the page to ask for next, and whether the server has more.
 */
data class PagedList<T>(val items: List<T>, val page: Int, val more: Boolean)
