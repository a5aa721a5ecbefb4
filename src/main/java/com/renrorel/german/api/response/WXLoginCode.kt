/*
 * Wraps a single login code string in a Serializable object.
 */
package com.renrorel.german.api.response

import java.io.Serializable

class WXLoginCode(val code: String) : Serializable
