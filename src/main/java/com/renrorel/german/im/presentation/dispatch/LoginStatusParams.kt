/*
 * Carries a single login flag as a parameter object for dispatch.
 */
package com.renrorel.german.im.presentation.dispatch

class LoginStatusParams(val login: Boolean)
