/*
 * Serializable holder of two label rules; @Keep stops shrinking from removing or renaming it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AreaLabel(
    /// 必须标注标签
    var must_pinned_label: Boolean,
    /// 允许自定义标签
    var allow_custom_label: Boolean): Serializable
