/*
 * Shows a one-second, centered toast that uses a custom inflated view with a Lottie animation.
 * show inflates the layout and sets the spanned text, then posts a ToastShower to the main thread,
 * where the single shared Toast receives the view, a custom window animation and the show and
 * cancel timers.
 */
package com.renrorel.german.widget.punch2

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.renrorel.german.MyApp
import com.renrorel.german.R

object PunchToast {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned on the main thread by the post in init. Every ToastShower is posted later to the
     * same main-looper queue, so it runs after this assignment.
     */
    private lateinit var tn: ToastHolder

    class ToastHolder {
        val toast: Toast = Toast.makeText(MyApp.instance, "", Toast.LENGTH_LONG)
    }

    private class ToastShower(private val toastRoot: View) : Runnable {

        @SuppressLint("PrivateApi")
        override fun run() {
            tn.toast.setGravity(Gravity.CENTER, 0, 0)
            tn.toast.view = toastRoot
            try {
                // Reflection reaches the Toast's internal mTN and its mParams to set the window
                // animation. If this fails, the stack trace is printed and the toast is shown with
                // its default animation.
                val mTNField = tn.toast.javaClass.getDeclaredField("mTN")
                mTNField.isAccessible = true
                val mTN = mTNField.get(tn.toast)
                val paramsField = mTN.javaClass.getDeclaredField("mParams")
                paramsField.isAccessible = true
                val mParams = paramsField.get(mTN) as WindowManager.LayoutParams
                mParams.windowAnimations = R.style.PunchToastAnimation
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tn.toast.show()
            // The animation starts 100 ms after show, and the toast is cancelled at 1000 ms, which
            // cuts it well short of LENGTH_LONG.
            mainHandler.postDelayed({ toastRoot.findViewById<LottieAnimationView>(R.id.punch_integral_view).playAnimation() }, 100)
            mainHandler.postDelayed({ tn.toast.cancel() }, 1000)
        }
    }

    init {
        mainHandler.post { tn = ToastHolder() }
    }

    fun show(src: Spanned) {
        val toastRoot = LayoutInflater.from(MyApp.instance).inflate(R.layout.widget_toast_view_punch_integral, null)
        (toastRoot.findViewById<View>(R.id.punch_score_notice) as AppCompatTextView).text = src

        mainHandler.post(ToastShower(toastRoot))
    }

}
