package com.renrorel.german.ui.course

/**
 * AppNavigator.openLessonDetail builds the lesson screen's arguments under this name; they are the
 * same three values CourseLessonFragment reads through CourseLessonFragmentArgs.
 */
typealias CourseLessonArgs = CourseLessonFragmentArgs
