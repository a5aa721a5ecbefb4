/*
 * Serializable value holding an identifier, an id and a topic_id, kept by @Keep.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class TopicShareNoteRequest(val identifier: String, val id:String, val topic_id:String) : Serializable
