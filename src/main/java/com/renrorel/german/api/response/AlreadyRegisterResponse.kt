/*
 * Serializable result holding a single registered flag, false unless set.
 */
package com.renrorel.german.api.response

import java.io.Serializable

class AlreadyRegisterResponse : Serializable {
    var registered: Boolean = false
}
