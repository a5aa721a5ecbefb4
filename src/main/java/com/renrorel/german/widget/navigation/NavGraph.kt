/*
 * Serializable graph id with optional start arguments; @Transient keeps the Bundle out of
 * serialization.
 */
package com.renrorel.german.widget.navigation

import android.os.Bundle
import java.io.Serializable

data class NavGraph(
    val id: Int,
    @Transient val startDestinationArgs: Bundle? = null
) : Serializable
