/*
 * Collects RxJava 2 helpers for network calls: scheduler transformers, loading-indicator hooks, an
 * operator that unwraps Retrofit Response objects, and functions that hand a Disposable to a
 * lifecycle holder. Most transformers are stateless singletons cast to the caller's element type;
 * the delayed-loading one is created per call because it carries its delay. handleResponse builds
 * an Observer wrapper that turns Response<T> into T, routing failures through toasts,
 * Error.dealSelf and onError according to its flags. ResponseHandler lets that same object be used
 * with either lift or compose. The RxTransformers object exposes these helpers again under several
 * names for callers that invoke them statically.
 */
package com.renrorel.german.network

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.renrorel.german.LiveDataBus
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.Error
import com.renrorel.german.model.dealSelf
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableOperator
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.reactivestreams.Publisher
import retrofit2.Response
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.UnknownHostException

/*
 * RxJava 2.0 线程调度扩展函数
 * 提供常用的 Observable 转换器，用于统一处理线程调度、异常处理和生命周期管理
 */

private val tags = mutableListOf<String>()

/**
 * Rx2 线程切换，主线程被观察
 * IO线程订阅，主线程观察
 * 
 * 适用于需要在子线程执行耗时操作，然后切换到主线程更新UI的场景
 */
fun <T> ioToMainTransformer(): ObservableTransformer<T, T> {
    // The unchecked cast holds because the transformer only changes threads and never touches
    // items, so one erased instance serves every T.
    return IoToMainTransformer as ObservableTransformer<T, T>
}

/**
 * Rx2 线程切换，子线程被观察
 * IO线程订阅，IO线程观察
 * 
 * 适用于需要在子线程执行多个操作的场景
 */
fun <T> ioToIoTransformer(): ObservableTransformer<T, T> {
    // Same unchecked cast as ioToMainTransformer; both subscription and emissions stay on the IO
    // pool.
    return IoToIoTransformer as ObservableTransformer<T, T>
}

/**
 * Rx2 线程切换，主线程被观察，支持加载效果，请求结束后可隐藏加载
 * 
 * @param hideLoadingDelay 隐藏加载延迟时间（毫秒），用于控制加载动画的显示时间
 * @return ObservableTransformer 转换器
 */
fun <T> delayedLoadingTransformer(hideLoadingDelay: Long): ObservableTransformer<T, T> {
    // A new instance is created on each call because each one holds its own delay.
    return DelayedLoadingTransformer<T>(hideLoadingDelay)
}

/** [delayedLoadingTransformer] hiding the loading as soon as the request ends. */
fun <T> delayedLoadingTransformer(): ObservableTransformer<T, T> = delayedLoadingTransformer(0)

/**
 * Rxjava2 默认调度线程 (默认 IO 线程订阅，主线程观察)
 */
fun <T> defaultTransformer(): ObservableTransformer<T, T> {
    // Returns the same shared instance as ioToMainTransformer.
    return ioToMainTransformer()
}

/**
 * Rxjava2 默认调度线程 (默认 IO 线程订阅，IO 线程观察)
 */
fun <T> defaultIoTransformer(): ObservableTransformer<T, T> {
    // Returns the same shared instance as ioToIoTransformer.
    return ioToIoTransformer()
}

/**
 * 支持加载效果的 Transformer，请求结束后可隐藏加载
 */
fun <T> loadingTransformer(hideLoadingDelay: Long = 0): ObservableTransformer<T, T> {
    // With the default 0 the loading flag is cleared immediately when the stream ends.
    return delayedLoadingTransformer(hideLoadingDelay)
}

/**
 * Rx2 普通调度线程调度，主线程被观察
 */
fun <T> flowableIoToMainTransformer(): FlowableTransformer<T, T> {
    // The Flowable counterpart of ioToMainTransformer, with the same unchecked cast over one
    // shared instance.
    return FlowableIoToMainTransformer as FlowableTransformer<T, T>
}

/**
 * Rx2 Flowable 默认调度线程调度 (IO 线程订阅，主线程观察)
 */
fun <T> defaultFlowableTransformer(): FlowableTransformer<T, T> {
    // Returns the same shared instance as flowableIoToMainTransformer.
    return flowableIoToMainTransformer()
}


/**
 * IO 线程订阅，主线程观察
 * 用于简化网络请求的线程调度代码
 * 
 * 使用示例：
 * ```
 * retrofitApi.getData()
 *     .netWorkSchedulers()
 *     .subscribe { ... }
 * ```
 */
fun <T> Observable<T>.netWorkSchedulers(): Observable<T> {
    // The source's subscription runs on the IO pool, and every emission and terminal event is
    // delivered on the Android main thread.
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * 结合Loading动画使用
 *
 * @param activity 目标页面
 * @param cancel 传递给页面 loading 的 cancel 参数
 */
fun <T> Observable<T>.loading(
    activity: AppBaseActivity,
    cancel: Boolean = false
): Observable<T> {
    // The chain holds the activity only weakly; if it has been collected, get() returns null and
    // both loading calls are skipped.
    val wrf = WeakReference(activity)
    // Because subscribeOn(mainThread) sits below this operator, the subscription reaches it on the
    // main thread, so the show-loading call runs there.
    return doOnSubscribe { disposable ->
        Thread.currentThread().run {
            logDebug("Rxjava2.0", "doOnSubscribe  Thread{$name}")
        }
        // The cancel argument is passed unchanged as cancelable to both the show and the hide
        // call.
        wrf.get()?.loading(isLoading = true, cancelable = cancel)
    }
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
            Thread.currentThread().run {
                logDebug("Rxjava2.0", "doFinally  Thread{$name}")
            }
            wrf.get()?.loading(isLoading = false, cancelable = cancel)
        }
}



/**
 * 统一处理Retrofit响应结果并自动处理错误
 * 用于API请求的标准化处理,自动解析错误信息并展示给用户
 *
 * @param filter 接口标识，用于统一处理异常时的接口标识
 * @param apiReport 是否将错误通过 onError 传递给下游
 * @param showToast 是否弹出错误提示
 * @return ObservableOperator 将 Response<T> 转换为 T 的操作符
 */
fun <T> handleResponse(
    filter: String? = null,
    apiReport: Boolean = false,
    showToast: Boolean = true
): ResponseHandler<T> {
    // Implements the lift form here; the compose form comes from ResponseHandler's default apply,
    // which lifts this same object.
    return object : ResponseHandler<T> {
        override fun apply(observer: Observer<in T>): Observer<Response<T>> {
            return createObserver(observer)
        }

        private fun createObserver(targetObserver: Observer<in T>): Observer<Response<T>> {
            return object : Observer<Response<T>> {
                private var upstream: Disposable? = null
                /**
                 * Guards the terminal events so the target receives at most one onComplete or
                 * onError, even when onNext calls onError itself.
                 */
                private var done = false

                override fun onComplete() {
                    if (!done) {
                        done = true
                        targetObserver.onComplete()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    upstream = d
                    // The upstream disposable is handed straight down, so disposing the subscriber
                    // cancels the request.
                    targetObserver.onSubscribe(d)
                }

                override fun onNext(t: Response<T>) {
                    if (t.isSuccessful) {
                        // A successful response whose body is null emits nothing; the stream goes
                        // on to onComplete.
                        t.body()?.let { body ->
                            targetObserver.onNext(body)
                        }
                    } else {
                        when {
                            // Codes such as 500 or 503 take this branch, and their error body is
                            // never read; non-success codes below 500 go to the else branch.
                            t.code() >= 500 -> {
                                if (showToast) {
                                    ToastUtils.show(R.string.error_state_500.string())
                                }
                                if (apiReport) {
                                    // Calls this wrapper's own onError, which marks the stream
                                    // done and disposes upstream, so a later onComplete is
                                    // dropped.
                                    onError(
                                        Throwable(R.string.error_state_500.string())
                                    )
                                }
                            }

                            else -> {
                                // If there is no error body, nothing happens: no toast and no
                                // onError, whatever the flags.
                                t.errorBody()?.string()?.also { jsonString ->
                                    try {
                                        // If Gson yields null, the let block is skipped with no
                                        // toast or error; a parse exception falls to the catch
                                        // below.
                                        Gson().fromJson(jsonString, Error::class.java)
                                            ?.let { errorRaw ->
                                                errorRaw.dealSelf(
                                                    filter,
                                                    apiReport,
                                                    showToast
                                                )
                                                // This toast comes after dealSelf, which receives
                                                // the same filter and flags.
                                                if (showToast) {
                                                    val errMsg = errorRaw.error.message
                                                    // An "unauthorized" code gets no toast here; only
                                                    // dealSelf sees it.
                                                    if (errorRaw.error.code != "unauthorized") {
                                                        ToastUtils.show(errMsg)
                                                    }
                                                }
                                                if (apiReport) {
                                                    // The parsed Error is passed to ServerThrowable, so
                                                    // subscribers can read it from the error they
                                                    // receive.
                                                    onError(ServerThrowable(errorRaw))
                                                }
                                            }
                                    } catch (ex: Exception) {
                                        // This also catches exceptions thrown by dealSelf or the
                                        // toast; they reach the subscriber only when apiReport is
                                        // set.
                                        ex.printStackTrace()
                                        if (apiReport) {
                                            onError(ex)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    if (done) return
                    done = true
                    // Disposing upstream stops any further Response items once an error has been
                    // forwarded.
                    upstream?.dispose()
                    e.printStackTrace()
                    val throwable = when {
                        // A DNS failure or a refused connection shows the network toast, and the
                        // subscriber receives a bare Throwable with no message or cause instead of
                        // the original exception.
                        e is UnknownHostException || e is ConnectException -> {
                            ToastUtils.show(R.string.network_error.string())
                            Throwable()
                        }

                        else -> e
                    }
                    targetObserver.onError(throwable)
                }
            }
        }
    }
}

/**
 * handleResponse 的结果：既可 lift（操作符），也可 compose（把自身 lift 到上游）
 */
interface ResponseHandler<T> : ObservableOperator<T, Response<T>>, ObservableTransformer<Response<T>, T> {
    /**
     * Lets callers write compose(handleResponse()) as well as lift(handleResponse()); both turn
     * Response<T> into T.
     */
    override fun apply(upstream: Observable<Response<T>>): ObservableSource<T> = upstream.lift(this)
}

// ==================== 操作符静态实例 ====================

/**
 * IO 线程订阅，主线程观察的操作符实现
 */
private object IoToMainTransformer : ObservableTransformer<Any, Any> {
    override fun apply(upstream: Observable<Any>): ObservableSource<Any> {
        return upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * IO 线程订阅，IO 线程观察的操作符实现
 */
private object IoToIoTransformer : ObservableTransformer<Any, Any> {
    override fun apply(upstream: Observable<Any>): ObservableSource<Any> {
        return upstream
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }
}

/**
 * 支持加载效果的转换器实现
 * 在请求开始时显示加载，请求结束后可延迟隐藏加载
 */
private class DelayedLoadingTransformer<T>(private val hideLoadingDelay: Long) : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        // The first subscribeOn puts the source on IO; the later subscribeOn(mainThread) makes the
        // subscription reach doOnSubscribe on the main thread, so the loading flag is posted from
        // there.
        return upstream
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(ShowLoadingConsumer)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(HideLoadingAction())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private inner class HideLoadingAction : Action {
        override fun run() {
            // A delay of 0 or less posts false at once, on whatever thread runs doFinally; a delay
            // of 300 posts it 300 ms later from a Main coroutine.
            if (hideLoadingDelay <= 0) {
                LiveDataBus.post("global_loading", false)
            } else {
                // This coroutine is not tied to the stream, so disposing the stream does not
                // cancel the delayed post.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(hideLoadingDelay)
                    LiveDataBus.post("global_loading", false)
                }
            }
        }
    }

    /**
     * A single shared object, since it holds no state and only posts true.
     */
    private object ShowLoadingConsumer : Consumer<Disposable> {
        override fun accept(disposable: Disposable) {
            LiveDataBus.post("global_loading", true)
        }
    }
}

/**
 * 普通数据的 IO 线程订阅，主线程观察的操作符实现
 */
private object FlowableIoToMainTransformer : FlowableTransformer<Any, Any> {
    override fun apply(upstream: Flowable<Any>): Publisher<Any> {
        return upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

// ==================== 生命周期绑定扩展函数 ====================

/**
 * 绑定到 Activity 生命周期
 * 交给该 Activity 对应的 RxLifeCycleObserver 管理
 *
 * @param activity 目标Activity
 */
fun Disposable.autoDispose(activity: FragmentActivity) {
    // The holder is looked up by the activity's class together with its hashCode as a string, so
    // it is specific to that activity instance.
    RxLifeCycleObserver.getOrCreate(
        activity.javaClass,
        activity.hashCode().toString()
    ).addDisposable(this)
}

/**
 * 绑定到 Fragment 生命周期
 * 交给该 Fragment 对应的 RxLifeCycleObserver 管理
 *
 * @param fragment 目标Fragment
 */
fun Disposable.autoDispose(fragment: Fragment) {
    // The holder is looked up the same way as for activities, using the fragment's class and its
    // hashCode string.
    RxLifeCycleObserver.getOrCreate(
        fragment.javaClass,
        fragment.hashCode().toString()
    ).addDisposable(this)
}

/**
 * 绑定到 ViewModel 生命周期
 * ViewModel 销毁时自动取消订阅，防止内存泄漏
 *
 * @param viewModel 目标ViewModel
 */
fun Disposable.autoDispose(viewModel: RxViewModel) {
    // The disposable joins the ViewModel's CompositeDisposable and is disposed in onCleared.
    viewModel.addDisposable(this)
}

/**
 * 以上函数的静态调用形式：RxTransformers.x(...)，扩展函数的接收者作为第一个参数
 */
object RxTransformers {

    /**
     * The fully qualified name is needed because an unqualified call inside this object would
     * resolve to this member itself.
     */
    fun <T> handleResponse(filter: String? = null, apiReport: Boolean = false, showToast: Boolean = true) =
        com.renrorel.german.network.handleResponse<T>(filter, apiReport, showToast)

    /**
     * Uses the default flags: no filter, errors are not passed on, and toasts are shown.
     */
    fun <T> handleResponse(observable: Observable<Response<T>>): Observable<T> = observable.compose(handleResponse<T>())

    /**
     * Same as the three-argument handleResponse; filter is required here but may be null.
     */
    fun <T> coterieErrorHandler(filter: String?, apiReport: Boolean = false, showToast: Boolean = true) = handleResponse<T>(filter, apiReport, showToast)

    /**
     * Only the filter is set; errors are not passed on, and toasts are shown.
     */
    fun <T> handleCoterieError(filter: String?) = handleResponse<T>(filter)

    fun <T> responseTransformer() = handleResponse<T>()

    fun <T> defaultTransformer() = com.renrorel.german.network.defaultTransformer<T>()

    /**
     * When showLoading is true, this uses loadingTransformer with no hide delay; otherwise it uses
     * the plain IO-to-main transformer.
     */
    fun <T> defaultTransformer(showLoading: Boolean, isFinished: Boolean) =
        if (showLoading) loadingTransformer<T>() else com.renrorel.german.network.defaultTransformer()

    /**
     * Uses the loading transformer with a delay of 0, so the flag is cleared as soon as the stream
     * ends.
     */
    fun <T> delayedLoadingTransformer() = loadingTransformer<T>()

    fun <T> defaultIoTransformer() = com.renrorel.german.network.defaultIoTransformer<T>()

    fun <T> defaultFlowableTransformer() = com.renrorel.german.network.defaultFlowableTransformer<T>()

    /**
     * networkSchedulers, applySchedulers, localSchedulers and delaySchedulers all return the same
     * IO-to-main transformer.
     */
    fun <T> networkSchedulers() = defaultTransformer<T>()

    fun <T> applySchedulers() = defaultTransformer<T>()

    fun <T> localSchedulers() = defaultTransformer<T>()

    fun <T> delaySchedulers() = defaultTransformer<T>()

    /**
     * Applies the schedulers directly to the given Observable instead of returning a transformer.
     */
    fun <T> applySchedulers(observable: Observable<T>) = observable.netWorkSchedulers()

    fun <T> applyNetSchedulers(observable: Observable<T>) = observable.netWorkSchedulers()

    /**
     * bindToActivityLifecycle, bindToLifecycle and bindLifecycle all resolve to the same activity
     * overload of autoDispose.
     */
    fun bindToActivityLifecycle(disposable: Disposable, activity: FragmentActivity) = disposable.autoDispose(activity)

    fun bindToLifecycle(disposable: Disposable, activity: FragmentActivity) = disposable.autoDispose(activity)

    fun bindLifecycle(disposable: Disposable, activity: FragmentActivity) = disposable.autoDispose(activity)

    fun bindToFragmentLifecycle(disposable: Disposable, fragment: Fragment) = disposable.autoDispose(fragment)

    fun bindToViewModel(disposable: Disposable, viewModel: RxViewModel) = disposable.autoDispose(viewModel)
}

/**
 * [handleResponse] under the names of the course and goods callers: [dealErrorWithSelf] passes errors on to
 * the subscriber, [userWaning] shows them to the user.
 */
fun <T> liftHandleResult(
    dealErrorWithSelf: Boolean = false,
    userWaning: Boolean = true
): ObservableOperator<T, Response<T>> {
    // The filter is left null, so dealSelf receives no interface tag from this path.
    return handleResponse(apiReport = dealErrorWithSelf, showToast = userWaning)
}
