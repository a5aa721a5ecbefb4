/*
 * Callback for work that ends either in a string error or in completion.
 */
package com.renrorel.german.utils

interface ResultCallback {
  fun onError(error: String)
  fun onComplete()
}
