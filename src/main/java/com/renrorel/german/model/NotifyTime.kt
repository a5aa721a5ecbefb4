/*
 * Serializable holder for a single nullable, mutable time string.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class NotifyTime(var time: String?): Serializable
