/*
 * Serializable set of join modes: free, permission, question and nobody.
 */
package com.renrorel.german.model

import java.io.Serializable

enum class JoinMode: Serializable {
    free, permission,question, nobody
}
