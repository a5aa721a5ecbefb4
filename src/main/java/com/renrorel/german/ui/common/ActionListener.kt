/*
 * Single-callback interface for reporting that a user action happened.
 */
package com.renrorel.german.ui.common

interface ActionListener {
    fun onAction()
}
