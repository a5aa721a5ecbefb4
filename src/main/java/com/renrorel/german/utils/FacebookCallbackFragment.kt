/*
 * Fragment that relays its lifecycle callbacks, saved state and activity results to a
 * LifecycleDispatcher. Code holding that dispatcher can then react to the host screen's lifecycle
 * without subclassing the activity. Each override calls super first and forwards afterwards.
 */
package com.renrorel.german.utils

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Describe: 脸书回调辅助类
 */

class FacebookCallbackFragment @SuppressLint("ValidFragment") constructor(private val activityFragmentLifecycle: LifecycleDispatcher) : Fragment(){

    /**
     * The system recreates fragments through this no-arg constructor. A recreated fragment
     * therefore gets a fresh LifecycleDispatcher, not the one passed in originally.
     */
    constructor():this(LifecycleDispatcher())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activityFragmentLifecycle.onActivityCreated()
    }
    override fun onStart() {
        super.onStart()
        activityFragmentLifecycle.onStart()
    }

    override fun onPause() {
        super.onPause()
        activityFragmentLifecycle.onPause()
    }

    override fun onResume() {
        super.onResume()
        activityFragmentLifecycle.onResume()
    }

    override fun onStop() {
        super.onStop()
        activityFragmentLifecycle.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        activityFragmentLifecycle.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityFragmentLifecycle.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityFragmentLifecycle.onActivityResult(requestCode,resultCode, data)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
