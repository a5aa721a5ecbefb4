/*
 * Immutable event reporting a session change: logged in or not, whether kicked, and whether logged
 * out manually, with the last two defaulting to false.
 */
package com.renrorel.german.ui.login

data class SessionEvent(private val login: Boolean,
                        private val kick: Boolean = false,
                        private val manualLogout: Boolean = false) {
    fun isLogin(): Boolean {
        return login
    }

    fun isKick(): Boolean {
        return kick
    }

    fun isManualLogout(): Boolean {
        return manualLogout
    }

    /** Whether the session ended for a redeem-code login or registration (LoginActivity.redeemLogin/redeemRegister). */
    val redeemLogin: Boolean get() = LoginActivity.redeemLogin
    /**
     * Both redeem flags are read live from LoginActivity on every access rather than stored, so
     * they are left out of equals and may change after the event is created.
     */
    val redeemRegister: Boolean get() = LoginActivity.redeemRegister
}
