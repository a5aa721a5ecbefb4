/*
 * Stores the view it is given into the shared Ref, where UploadDismissHandler later reads its tag.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.view.View
import kotlin.jvm.internal.Ref

internal class UploadViewCapture(private val uploadView: Ref.ObjectRef<View?>) : (View) -> Unit {
    override fun invoke(view: View) {
        captureView(view)
    }

    private fun captureView(view: View) {
        uploadView.element = view
    }
}
