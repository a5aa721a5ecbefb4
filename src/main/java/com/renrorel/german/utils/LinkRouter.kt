/*
 * When topActivity yields no activity, the link is dropped. Otherwise a new DeepLinkRouter for
 * that activity handles it.
 */
package com.renrorel.german.utils

import com.renrorel.german.MyApp
import com.renrorel.german.widget.card.DeepLinkRouter

/**
 * Opens an app link (e.g. the text of a scanned code) on the screen in front, through DeepLinkRouter.
 */
object LinkRouter {
    fun route(url: String) {
        val activity = MyApp.instance.topActivity.get() ?: return
        DeepLinkRouter.create(activity).processUrl(url)
    }
}
