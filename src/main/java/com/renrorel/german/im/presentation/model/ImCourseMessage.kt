/*
 * Custom attachment that carries a course payload, which may be null.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class ImCourseMessage(
    type: CustomMessageType,
    var course: CourseMessage?
) : IMCustomAttachment(type)
