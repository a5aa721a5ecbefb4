/*
 * Pairs an Apply with an optional, reassignable UserInfo that starts as null.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.model.Apply
import com.renrorel.german.ui.login.UserInfo

class ApplyUserPair(val apply: Apply, var userInfo: UserInfo? = null)
