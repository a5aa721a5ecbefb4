/*
 * Stores the given view in the reference shared with UploadOptionDismissListener, which later
 * reads and clears its tag.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import kotlin.jvm.internal.Ref

class UploadViewCapture(private val uploadView: Ref.ObjectRef<View?>) : (View) -> Unit {
    override fun invoke(view: View) {
        uploadView.element = view
    }
}
