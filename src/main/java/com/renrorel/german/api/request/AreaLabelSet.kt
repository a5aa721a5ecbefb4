/*
 * Turns a named label on or off for one identifier within a partition.
 */
package com.renrorel.german.api.request

import java.io.Serializable

data class AreaLabelSet(
        val identifier: String,
        val partition_id: String,
        val name: String,
        val on: Boolean
) : Serializable
