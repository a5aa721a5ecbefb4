package com.renrorel.german.ui.editor.viewmodel

/** The video-link parsing view model under the name the add-video screens use. */
typealias ParseViewModel = ParseVideoViewModel
