/*
 * Serves as the camera permission callback: only a granted result starts camera capture on the
 * listener's activity, and a denial does nothing.
 */
package com.renrorel.german.ui.editor

internal class ImageSourcePermissionCallback(private val clickListener: ImageSourceClickListener) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        onPermissionResult(granted)
    }
    
    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            clickListener.activity.startCameraCapture()
        }
    }
}
