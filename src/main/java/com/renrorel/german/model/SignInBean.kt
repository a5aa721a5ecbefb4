/*
 * Serializable record; @Keep stops shrinking tools from removing or renaming it, so its snake_case
 * field names survive.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class SignInBean(
        val rule_code: String,
        val suffer_num: Int,
        var uvw_conch_num: Int,
        val addition_rule: Int,
        val check_uvw: Int,
        val description: String,
        val sort: Int,
        val rule_type: Int,
        val is_sign: Boolean,
        val high_light: Boolean
) : Serializable
