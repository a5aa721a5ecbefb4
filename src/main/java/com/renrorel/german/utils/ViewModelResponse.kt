/*
 * One page of results: the items, the page number and the more flag.
 */
package com.renrorel.german.utils

data class ViewModelResponse<T>(val list:List<T>, val page:Int, val more: Boolean)
