/*
 * Serializable holder of identifier, course, lesson and comment ids, so it can travel in Bundles.
 */
package com.renrorel.german.utils

import java.io.Serializable

data class ParseCourseComment(val identifier:String,
                              val courseId: String,
                              val lessonId: String,
                              val commentId:String
): Serializable
