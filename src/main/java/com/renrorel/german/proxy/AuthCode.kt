/*
 * Holds a single authorization code string as one value.
 */
package com.renrorel.german.proxy

class AuthCode(
    val code: String
)
