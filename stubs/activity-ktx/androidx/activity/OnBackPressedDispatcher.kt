// Stand-in for androidx.activity:activity-ktx's OnBackPressedDispatcher.addCallback extension (activity-ktx is not
// served; OnBackPressedDispatcher and OnBackPressedCallback come from the served androidx.activity:activity).
@file:JvmName("OnBackPressedDispatcherKt")
package androidx.activity

import androidx.lifecycle.LifecycleOwner

/** Adds a callback running [onBackPressed]; with an [owner] it is active only while the owner is started. */
fun OnBackPressedDispatcher.addCallback(
    owner: LifecycleOwner? = null,
    enabled: Boolean = true,
    onBackPressed: OnBackPressedCallback.() -> Unit
): OnBackPressedCallback {
    val callback = object : OnBackPressedCallback(enabled) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }
    if (owner != null) {
        addCallback(owner, callback)
    } else {
        addCallback(callback)
    }
    return callback
}
