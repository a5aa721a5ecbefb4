/*
 * Serializable pairing of a list of strings with the ListType that decides how they are shown.
 */
package com.renrorel.german.model

import java.io.Serializable

class TopicList(val list: List<String>, val type: ListType) : Serializable
