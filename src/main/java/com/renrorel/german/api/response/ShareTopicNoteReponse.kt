/*
 * Share result carrying an optional Toast, which is null when none is given.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

import com.renrorel.german.model.Toast

import java.io.Serializable

@Keep
data class  ShareTopicNoteReponse(val toast: Toast ? = null) : Serializable
