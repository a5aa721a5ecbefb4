/*
 * Holds a replaceable list of ids and is serializable.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class CoterieId(
        var ids: List<String>
):Serializable
