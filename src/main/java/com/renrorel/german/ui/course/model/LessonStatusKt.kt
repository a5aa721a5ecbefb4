/*
 * Audition means auditionStatus equals 1; last-studied means nativeLastStudyed is non-null.
 */
package com.renrorel.german.ui.course.model

fun Lesson.isAudition(): Boolean {
    return this.auditionStatus == 1
}

fun Lesson.isLastStudy() : Boolean{
    return this.nativeLastStudyed!=null
}
