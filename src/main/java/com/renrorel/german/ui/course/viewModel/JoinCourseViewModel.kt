/*
 * Joins free courses and requests pay info through the course repository. A completed join posts
 * to joinSuccessLiveData, and pay info goes straight to the caller's callback. Errors from both
 * requests are ignored.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import io.reactivex.functions.Action

class JoinCourseViewModel : BaseViewModel() {
    private val repository = CourseViewModel()

    val joinSuccessLiveData = MutableLiveData<Boolean>()

    fun joinFreeCourse(identifier: String, courseId: String) {
        // Emitted items and errors are discarded, so joinSuccessLiveData is only ever set to true,
        // and only once the request completes.
        val disposable = repository.joinFreeCourse(identifier, courseId)
                .subscribe(JoinSuccessNoOpConsumer, JoinErrorNoOpConsumer, Action {
                    joinSuccessLiveData.postValue(true)
                })
        autoDispose(disposable)
    }

    fun requestPayInfo(identifier: String, courseId: String, success: Function1<CourseAliPayResponse, Unit>) {
        val disposable =
                repository.getCoursePayInfo(identifier, courseId)
                        .subscribe(AliPayResponseConsumer(success),PayInfoErrorNoOpConsumer)
        autoDispose(disposable)
    }
}
