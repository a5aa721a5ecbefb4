/*
 * Serializable bundle of host names; apiHost alone can be reassigned after construction.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class DomainParams(
    var apiHost: String,
    val appHost: String,
    val uvwAppHost: String,
    val uvwWebHost: String,
    val shareHost: String,
    val uvwShareHost: String,
    val uvwH5Host: String,
) : Serializable {
  /**
   * Declared outside the constructor, so equals, hashCode and copy ignore it.
   */
  var schema = "https"
}
