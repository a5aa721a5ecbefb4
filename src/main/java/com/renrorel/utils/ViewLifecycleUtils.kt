package com.renrorel.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.extension.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val View.lifecycleScope: LifecycleCoroutineScope
    get() = (findActivity(context) as AppCompatActivity).lifecycleScope

fun View.launch(invoke: suspend CoroutineScope.() -> Unit) {
    val activity = findActivity(context) as? AppCompatActivity
    // The safe cast makes this a silent no-op when the context wraps no AppCompatActivity.
    activity?.lifecycleScope?.launch(block = invoke)
}
