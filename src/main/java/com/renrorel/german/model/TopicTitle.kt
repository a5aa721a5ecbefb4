/*
 * Serializable wrapper around a single immutable title string.
 */
package com.renrorel.german.model

import java.io.Serializable

class TopicTitle(val title: String) : Serializable
