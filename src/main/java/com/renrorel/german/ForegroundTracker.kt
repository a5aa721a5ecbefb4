/*
 * Tracks whether the app is in the foreground from activity pause and resume callbacks. It hides a
 * showing float window when the app leaves and shows it again when the app returns. A pause only
 * turns foreground off if no resume follows within 500 ms, so switching between activities does
 * not count as leaving. On each change from background to foreground, every Observable queued in
 * pendingRequests is subscribed. A response carrying a toast later leads to a dialog on the top
 * activity, and each request removes its own entry when it ends or fails.
 */
package com.renrorel.german

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.api.response.ShareTopicNoteReponse
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.showExpAndLevelDialog
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.NewToast
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import retrofit2.Response
import java.lang.ref.SoftReference
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ForegroundTracker
/**
 * The constructor is private; the one instance is FloatWindowRegistry.instance.
 */
private constructor() : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
        logDebug("Foreground", "onActivityPaused $activity")

        // Set before the delayed check so that the check can tell whether any resume happened in
        // between.
        paused = true

        pendingCheck?.let {
            handler.removeCallbacks(it)
        }
        // Leave the foreground only if no activity was resumed during the delay
        handler.postDelayed(Runnable {
            // Example: a pause at 0 ms followed by another activity's resume at 100 ms sets paused
            // back to false, so when this runs at 500 ms foreground stays true. Resume does not
            // cancel the posted check; this guard is what keeps it from taking effect.
            if (foreground && paused) {
                foreground = false
            }
        }, delayMillis)
    }

    override fun onActivityResumed(activity: Activity) {
        logDebug("Foreground", "onActivityResumed $activity")

        // Held as a SoftReference so the tracker does not keep the activity from being collected;
        // ShowToastRunnable reads it only when it runs.
        MyApp.instance.topActivity = SoftReference(activity)

        paused = false
        // Assigning true when foreground is already true still runs afterChange, but neither
        // transition branch matches, so the queued requests run only on the first resume after the
        // app went to the background.
        foreground = true

        pendingCheck?.let {
            handler.removeCallbacks(it)
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    private val delayMillis: Long = 500

    private var pendingCheck: Runnable? = null

    private val handler = Handler(Looper.getMainLooper())

    private var paused: Boolean = true

    private val foregroundProperty = ForegroundProperty(false)
    // Every assignment goes through ForegroundProperty.afterChange. The value starts as false, so
    // the very first resume counts as coming to the foreground and runs the queue.
    private var foreground: Boolean by foregroundProperty

    class ForegroundProperty(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            "foreground oldValue = $oldValue newValue = $newValue".logErrorDefaultTag()
            if (oldValue && !newValue) {
                "APP 由 前台 变为 后台 ".logErrorDefaultTag()
                if(FloatWindowManager.getInstance().isWindowShowing){
                    FloatWindowManager.getInstance().hide()
                }
            }

            if (!oldValue && newValue) {
                "APP 由 后台 变为 前台 ".logErrorDefaultTag()
                if(FloatWindowManager.getInstance().isWindowShowing){
                    FloatWindowManager.getInstance().show()
                }

                // Only requests queued at the moment of the change run now; requests queued later
                // wait for the next change from background to foreground. Entries are removed by
                // doFinally when the stream ends, or by RequestErrorConsumer on error.
                for (identifier in FloatWindowRegistry.pendingRequests.keys) {
                    FloatWindowRegistry.pendingRequests[identifier]
                            ?.compose(RxTransformers.defaultTransformer())
                            ?.compose(RxTransformers.handleResponse(null,
                                    true, false))
                            ?.doFinally(ForegroundTracker.ForegroundProperty.RemoveRequestAction(identifier))
                            ?.subscribe(
                                    ForegroundTracker.ForegroundProperty.ToastResponseConsumer(identifier),
                                    ForegroundTracker.ForegroundProperty.RequestErrorConsumer(identifier))
                }
            }
        }

        /** 删除请求的 Action */
        class RemoveRequestAction(private val identifier: String) : Action {
            override fun run() {
                FloatWindowRegistry.pendingRequests.remove(identifier)
            }
        }

        /** Toast 响应的 Consumer */
        class ToastResponseConsumer(val identifier: String) : Consumer<ShareTopicNoteReponse> {
            override fun accept(t: ShareTopicNoteReponse) {
                handleResponse(t)
            }

            fun handleResponse(reponse: ShareTopicNoteReponse) {
                val toast = reponse.toast
                if(null!=toast){
                    // The dialog waits NewToast.displayDuration plus NewToast.animationDuration; a
                    // response without a toast shows nothing.
                    Handler(Looper.getMainLooper()).postDelayed(ShowToastRunnable(toast, this),
                            NewToast.displayDuration+NewToast.animationDuration)
                }
            }

            class ShowToastRunnable(private val toast: com.renrorel.german.model.Toast,
        private val  consumer: ToastResponseConsumer) : Runnable {
                override fun run() {
                    // The top activity is read at run time, not when the response arrived. If the
                    // reference was cleared or the activity is not an AppCompatActivity, no dialog
                    // is shown.
                    val activity = MyApp.instance.topActivity.get()
                    if (activity is AppCompatActivity) {
                        activity.showExpAndLevelDialog(identifier = consumer.identifier,responseToast = toast)
                    }
                }
            }
        }

        /** 请求异常的 Consumer */
        class RequestErrorConsumer(val identifier: String) : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                handleError(t)
            }

            fun handleError(e: Throwable) {
                // Dropping the entry keeps the failed request from being subscribed again on a
                // later change to the foreground.
                FloatWindowRegistry.pendingRequests.remove(identifier)
            }
        }
    }

    companion object FloatWindowRegistry {
        val instance: ForegroundTracker = ForegroundTracker()

        /** 待执行的网络请求，key个内容的 identifier，value 为发起请求的 Observable。App 切回
         * 前台时，会遍历这些 value 请求开始执行 */
        val pendingRequests: MutableMap<String, Observable<Response<ShareTopicNoteReponse>>> =
                mutableMapOf()

        fun register(app: Application) {
            // Nothing in this class runs until this is called with the application.
            app.registerActivityLifecycleCallbacks(instance)
        }

        fun putPendingRequest(identifier: String,
                              observable: Observable<Response<ShareTopicNoteReponse>>) {
            // A second request with the same identifier replaces the first one if the first has
            // not run yet.
            pendingRequests[identifier] = observable
        }
    }
}
