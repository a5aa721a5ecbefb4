/*
 * Numbers four item states from 0 to 3, each as a compile-time constant and as a matching getter
 * property.
 */
package com.renrorel.german.model

object ItemStatus {

    const val stateIdle = 0
    val getStateIdle: Int get() = stateIdle

    const val stateLoading = 1
    val getStateLoading: Int get() = stateLoading

    const val stateSuccess = 2
    val getStateSuccess: Int get() = stateSuccess

    const val stateError = 3
    val getStateError: Int get() = stateError
}
