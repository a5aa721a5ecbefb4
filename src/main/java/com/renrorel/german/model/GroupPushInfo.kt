package com.renrorel.german.model

import java.io.Serializable

/**
 * space_name has a private setter, so callers can only read it; it starts empty.
 */
class GroupPushInfo: Serializable {
    var space_name = ""
        private set
    var space_identifier = ""
    var push = true
    /**
     * type starts in the idle state given by ItemStatus.
     */
    var type: Int = ItemStatus.getStateIdle
    var typeInfo : NormalPushResponse?= null

    /* The fields above under the names the push settings screen uses. */
    var spaceIdentifier: String?
        get() = space_identifier
        set(value) { space_identifier = value.orEmpty() }
    val spaceName: String get() = space_name
}
