package com.renrorel.german.ui.course.viewModel

/** The lesson comment screens' view model. */
typealias CourseLessonViewModel = LessonViewModel
