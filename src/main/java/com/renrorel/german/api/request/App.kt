/*
 * Request body holding a single app code, serializable as one Java object.
 */
package com.renrorel.german.api.request

import java.io.Serializable

data class App(
        val code: String
) : Serializable
