/*
 * Serializable holder of identifier, theme, data and subject ids, with partition optional and null
 * by default.
 */
package com.renrorel.german.utils

import java.io.Serializable

data class ParseSubject(val identifier:String,
                        val themeID:String,
                        val data:String,
                        val subjectID:String,
                        val partition: String? = null
): Serializable
