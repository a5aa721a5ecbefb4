/*
 * Turns loading off through showLoading(false); shareItemWithThumb calls it when sharing ends.
 */
package com.renrorel.german.ui.home.coterie.feed

fun CoterieSettingFragment.dismissCoterieLoading() {
    showLoading(false)
}
