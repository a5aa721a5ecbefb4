/*
 * Loads pages from getMyCourseList into courseListLiveData, placing later pages after the items
 * already loaded. It posts true or false to loadingLiveData for success or failure.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import io.reactivex.functions.Consumer

class MyCourseViewModel : BaseViewModel() {
    private val repository = CourseViewModel()
    val courseListLiveData = MutableLiveData<ListResponse<CourseDetailResponse>>()

    val loadingLiveData = MutableLiveData<Boolean>()

    fun loadMyCourses(identifier: String, page: Int) {
        val disposable = repository.getMyCourseList(identifier, page)
                .subscribe(Consumer {
                    // later pages keep the items already loaded in front of the new ones
                    if (page != 1 && courseListLiveData.value != null) {
                        // Puts the loaded items in front of the new page's own list, so 20 loaded
                        // plus a page of 10 posts 30 items.
                        it.data.addAll(0, courseListLiveData.value?.data ?: arrayListOf())
                        courseListLiveData.postValue(it)
                    } else {
                        courseListLiveData.postValue(it)
                    }
                    loadingLiveData.postValue(true)

                }) {
                    // This trailing lambda is the error consumer and only posts false.
                    loadingLiveData.postValue(false)
                }
        autoDispose(disposable)
    }
}
