/*
 * Wraps one read-only keyWord string and has no other state or behavior.
 */
package com.renrorel.german.widget.card

class SearchKeyWordEvent(val keyWord: String)
