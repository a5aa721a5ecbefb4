/*
 * Ties a LifecycleOwner's EventBus subscription to its lifecycle, with the owner itself as the
 * subscriber. The Register value fixed at construction picks one pair of callbacks: CD registers
 * on ON_CREATE and unregisters on ON_DESTROY, SS registers on ON_START and unregisters on ON_STOP,
 * and NONE makes every callback do nothing. Each pair uses the same check, so every register is
 * matched by an unregister at the opposite event, and under SS the owner gets events only while
 * started.
 */
package com.renrorel.german.common.lifecycle

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.renrorel.german.common.event.Register
import org.greenrobot.eventbus.EventBus

/**
 * Registers the owner with the event bus for CD (create/destroy) or SS (start/stop).
 */
class EventObserver(private val register: Register) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(owner: LifecycleOwner) {
        if (register == Register.SS) {
            Log.d("MyEventBus", "EventObserver onStart register " + owner.javaClass.name)
            EventBus.getDefault().register(owner)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(owner: LifecycleOwner) {
        if (register == Register.CD) {
            Log.d("MyEventBus", "EventObserver onCreate register " + owner.javaClass.name)
            EventBus.getDefault().register(owner)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop(owner: LifecycleOwner) {
        if (register == Register.SS) {
            Log.d("MyEventBus", "EventObserver onStop unregister " + owner.javaClass.name)
            EventBus.getDefault().unregister(owner)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(owner: LifecycleOwner) {
        if (register == Register.CD) {
            Log.d("MyEventBus", "EventObserver onDestroy unregister " + owner.javaClass.name)
            EventBus.getDefault().unregister(owner)
        }
    }
}
