/*
 * Open holder of a new-version flag LiveData that starts as false.
 */
package com.renrorel.german.api.repository

import androidx.lifecycle.MutableLiveData

open class NewVersionHolder {
    val newVersion: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }
}
