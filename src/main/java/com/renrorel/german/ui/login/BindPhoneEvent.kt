/*
 * Immutable value holding a single integer type; equality compares only that type.
 */
package com.renrorel.german.ui.login

data class BindPhoneEvent(val type: Int)
