package com.renrorel.german.model

/**
 * Integer load states: idle 0, loading 1, success 2, error 3.
 */
object ItemStatus {

    private const val stateIdle = 0
    val getStateIdle: Int get() = stateIdle

    private const val stateLoading = 1
    val getStateLoading: Int get() = stateLoading

    private const val stateSuccess = 2
    val getStateSuccess: Int get() = stateSuccess

    private const val stateError = 3
    val getStateError: Int get() = stateError
}
