/*
 * Marker interface with no members. Implementing types become Serializable, and @Keep keeps the
 * interface itself.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
interface KBaseData : Serializable
