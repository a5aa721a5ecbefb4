/*
 * Serializable request pairing a WXLoginCode with a login method that defaults to "app".
 */
package com.renrorel.german.api.response

import java.io.Serializable

class AlreadyRegisterRequest(val login_method: String = "app", val app: WXLoginCode) : Serializable
