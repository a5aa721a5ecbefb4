/*
 * Wraps a single Lesson in a holder with no behaviour.
 */
package com.renrorel.german.ui.course.model

class LessonHolder(val lesson: Lesson) {

}
