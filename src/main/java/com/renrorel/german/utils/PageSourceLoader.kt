/*
 * After a three-second wait, sends the page's HTML to the java_obj bridge's showSource.
 */
package com.renrorel.german.utils

import android.webkit.WebView
import kotlinx.coroutines.delay

suspend fun showPageSource(view: WebView?) {
  delay(3000)
  view?.loadUrl("javascript:window.java_obj.showSource(document.documentElement.innerHTML);")
}
