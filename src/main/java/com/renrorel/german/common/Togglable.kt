/*
 * Contract for anything that can report whether it is currently enabled.
 */
package com.renrorel.german.common

interface Togglable {
    fun isEnabled(): Boolean
}
