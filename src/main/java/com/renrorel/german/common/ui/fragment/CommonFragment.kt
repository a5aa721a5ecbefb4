/*
 * Fragment base that queues an EventObserver for the Register returned by getRegisterType and
 * attaches it to the lifecycle in onCreate.
 */
package com.renrorel.german.common.ui.fragment

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.renrorel.german.common.event.Register
import com.renrorel.german.common.lifecycle.EventObserver

open class CommonFragment : Fragment() {
    private val observers: MutableList<LifecycleObserver>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyObserver", "CommonFragment observers size " + observers.size)
        for (observer in observers) {
            lifecycle.addObserver(observer)
        }
    }

    init {
        observers = ArrayList()
        // Called from the base constructor, so a subclass override runs before that subclass's own
        // properties exist and must return a constant.
        val register = getRegisterType()
        if (Register.NONE != register) {
            observers.add(EventObserver(register))
        }
    }

    open fun getRegisterType(): Register =
        Register.NONE
}
