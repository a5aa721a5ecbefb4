/*
 * Callback that receives the index of the selected tab.
 */
package com.renrorel.german.widget.navigation

interface BottomTabSelectListener {
    fun onTabSelected(index: Int)
}
