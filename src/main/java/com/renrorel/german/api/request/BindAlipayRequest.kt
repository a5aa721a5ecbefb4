/*
 * Carries an account and a real name, plus a code that may be filled in later.
 */
package com.renrorel.german.api.request

import java.io.Serializable

data class BindAlipayRequest(
  val account: String,
  val real_name: String,
  var code: String? = null
 ): Serializable
