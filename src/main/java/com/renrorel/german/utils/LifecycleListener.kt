/*
 * Mirrors the fragment callbacks one for one. An implementer must define every method, since none
 * has a default body.
 */
package com.renrorel.german.utils

import android.content.Intent
import android.os.Bundle

/**
 * Receives the host fragment's lifecycle callbacks from LifecycleDispatcher.
 */
interface LifecycleListener {
    fun onActivityCreated()
    fun onStart()
    fun onStop()
    fun onPause()
    fun onResume()
    fun onDestroy()
    fun onSaveInstanceState(outState: Bundle)
    fun onRestart()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
