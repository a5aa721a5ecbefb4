package com.renrorel.german.network

import androidx.lifecycle.ViewModel
import com.renrorel.german.utils.logDebug
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * ViewModel 中使用 RxJava 的基础类
 * 用于管理 Disposable 订阅对象，防止内存泄漏
 */
open class RxViewModel : ViewModel() {

    /**
     * 存储所有 Disposable 的组合
     */
    private val disposables = CompositeDisposable()

    /**
     * 添加 Disposable 到管理集合
     * @param dispose Disposable 对象
     */
    fun addDisposable(dispose: Disposable) {
        disposables.add(dispose)
    }

    /**
     * ViewModel 销毁时自动取消所有订阅
     */
    override fun onCleared() {
        logDebug("RxViewModel", "onCleared == rx dispose")
        // A disposed CompositeDisposable disposes any Disposable added later at once, so adding
        // after onCleared cancels that subscription immediately.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onCleared()
    }
}
