/*
 * Serializable list of notices; ids starts empty and can be replaced.
 */
package com.renrorel.german.model

import java.io.Serializable

class Notices(
    val notices: List<Notice>,
    val showUnRead: Boolean = true,
    val count: Int = 0
) : Serializable {
    var ids: List<String> = ArrayList()
}
