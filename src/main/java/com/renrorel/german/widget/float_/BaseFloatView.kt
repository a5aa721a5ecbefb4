/*
 * Base floating view that inflates the float audio layout into itself at construction, sized to
 * wrap content. Attaching to a window registers it on the default EventBus, and detaching
 * unregisters it and disposes every subscription in disposableList.
 */
package com.renrorel.german.widget.float_

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renrorel.german.R
import com.renrorel.german.common.permission.AVCallFloatView

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus

abstract class BaseFloatView(context: Context) :
    AVCallFloatView(context) {

    private var audioView: View =
        LayoutInflater.from(context).inflate(R.layout.widget_view_float_audio_view, null)
    private val floatLayoutParams by lazy {
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
    /**
     * Subclasses add subscriptions here so that they are disposed when the view is detached.
     */
    protected val disposableList = mutableListOf<Disposable>()

    init {
        addView(audioView, floatLayoutParams)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // EventBus throws here unless this class or a subclass declares a @Subscribe method.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        disposableList.forEach { disposable ->
            disposable.dispose()
        }
    }

}
