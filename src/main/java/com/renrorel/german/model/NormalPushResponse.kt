/*
 * Three switches for like, mention and reply, each false until set.
 */
package com.renrorel.german.model

import java.io.Serializable

class NormalPushResponse : Serializable {
    var like: Boolean = false
    var mention: Boolean = false
    var reply: Boolean = false
}
