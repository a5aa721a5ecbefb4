/*
 * Serializable holder of five read-only strings, all set once through the constructor.
 */
package com.renrorel.german.api.response

import java.io.Serializable

class CustomMemberName(val admin: String, val coAdmin: String, val partitionAdmin: String, val member: String, val exp: String) : Serializable
