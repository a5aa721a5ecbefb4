/*
 * Wraps one LessonComment in a class kept from shrinking, for use as an event.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

@Keep
class AddCommendSuccessEvent(val commentBody: LessonComment)
