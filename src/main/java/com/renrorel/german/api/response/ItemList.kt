/*
 * Serializable record of a UserInfo and three Int counters that outside code can read but not set.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

class ItemList : Serializable {
     var member: UserInfo? = null
    private set

    var score = 0
        private set
    var dakaCount = 0
        private set
    var rankNum: Int = 0
        private set
}
