/*
 * Both functions start BrowserActivity from the application object, passing the URL unchanged,
 * null included.
 */
package com.renrorel.german.utils

import com.renrorel.german.MyApp
import com.renrorel.german.ui.browser.BrowserActivity

/** Opens a link tapped in a chat message or a link card in the in-app browser. */
object LinkUtils {
    fun open(url: String?) = BrowserActivity.start(MyApp.instance, url)

    fun openLink(url: String?) = open(url)
}
