/*
 * Bundles a UserInfo list with three read-only flags into one serializable value.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.ui.login.UserInfo

import java.io.Serializable

class AvatarAdd(
    val list: List<UserInfo>,
    val private: Boolean,
    val max: Boolean,
    val isMaster: Boolean
) : Serializable
