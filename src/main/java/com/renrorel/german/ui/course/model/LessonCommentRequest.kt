/*
 * Wraps one LessonComment, kept private, as a request body object.
 */
package com.renrorel.german.ui.course.model

class LessonCommentRequest(private val commentBody: LessonComment)
