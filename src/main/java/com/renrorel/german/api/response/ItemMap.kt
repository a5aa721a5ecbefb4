/*
 * Serializable UserInfo plus three Int counters, where me can be set from anywhere but the
 * counters only inside this class.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

class ItemMap : Serializable {
    var me: UserInfo? = null
    var score: Int = 0
        private set
    var dakaCount = 0
        private set
    var rankNum = 0
        private set
}
