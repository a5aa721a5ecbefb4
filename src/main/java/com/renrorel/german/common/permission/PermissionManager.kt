/*
 * A lazily created singleton that holds the two callbacks between FloatWindowManager's permission
 * prompt and the user's choice; clear() drops both at once.
 */
package com.renrorel.german.common.permission

/**
 * The float window's pending permission request: what to run when the user agrees to open the
 * permission settings (result) or declines (closed). Each runs at most once.
 */
class PermissionManager private constructor() {

    internal var resultCallback: (() -> Unit)? = null
    internal var closedCallback: (() -> Unit)? = null

    fun clear() {
        resultCallback = null
        closedCallback = null
    }

    companion object {
        private val manager by lazy { PermissionManager() }

        @JvmStatic
        fun getInstance(): PermissionManager = manager
    }
}
