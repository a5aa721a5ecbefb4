/*
 * Turns the conversation JSON from an IM notification's extra into a ViewConversation with Gson;
 * text Gson cannot parse gives null instead of an exception, so callers must handle null.
 */
package com.renrorel.german.im.presentation.business

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renrorel.german.im.presentation.model.ViewConversation

/**
 * The conversation an IM notification opens: its "im" extra holds the conversation as JSON.
 */
object ConversationConverter {

    fun convert(json: String): ViewConversation? = try {
        Gson().fromJson(json, ViewConversation::class.java)
    } catch (e: JsonSyntaxException) {
        null
    }
}
