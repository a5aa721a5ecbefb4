/*
 * Callback that receives a float progress value.
 */
package com.renrorel.german.widget

interface FloatCallback {
    fun onProgress(process: Float);
}
