/*
 * Turns loading off through showLoading(false); shareItemWithTarget calls it when sharing ends.
 */
package com.renrorel.german.ui.home.coterie.feed

fun CoterieSettingFragment.dismissTargetLoading() {
    showLoading(false)
}
