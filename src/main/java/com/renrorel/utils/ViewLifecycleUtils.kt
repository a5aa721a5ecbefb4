package com.renrorel.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val View.lifecycleScope: LifecycleCoroutineScope
    get() = (context as AppCompatActivity).lifecycleScope

fun View.launch(invoke: suspend CoroutineScope.() -> Unit) {
    val activity = context as? AppCompatActivity
    // The safe cast makes this a silent no-op when the context is not an AppCompatActivity.
    activity?.lifecycleScope?.launch(block = invoke)
}
