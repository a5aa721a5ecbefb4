/*
 * Serializable set of membership states that combine joined, exited, paid and expiry conditions.
 */
package com.renrorel.german.model

import java.io.Serializable

enum class UserStatus: Serializable {
    joined,
    not_joined,
    exited_and_has_expired,
    exited_and_no_expired,
    joined_and_has_expired,
    paid_and_not_joined
}
