/*
 * Holds one observable string message, which has no value until something sets it.
 */
package com.renrorel.german.api.repository

import androidx.lifecycle.MutableLiveData

class MessageStore {
    val message = MutableLiveData<String>()
}
