/*
 * Activity base whose constructor asks getRegisterType for a Register and, unless it is NONE,
 * queues an EventObserver that onCreate then attaches to the lifecycle.
 */
package com.renrorel.german.common.ui.activity

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.renrorel.german.common.event.Register
import com.renrorel.german.common.lifecycle.EventObserver

open class CommonActivity : AppCompatActivity() {
    private val observers: MutableList<LifecycleObserver>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MyObserver", "CommonActivity observers size " + observers.size)
        for (observer in observers) {
            lifecycle.addObserver(observer)
        }
    }

    init {
        observers = ArrayList()
        // This runs in the base constructor before subclass properties are initialized, so an
        // override must not read its own fields.
        val register = getRegisterType()
        if (Register.NONE != register) {
            observers.add(EventObserver(register))
        }
    }

    open fun getRegisterType(): Register =
        Register.NONE
}
