package com.renrorel.german.ui.common.photopicker.event

/**
 * The preview added the photo at path to the selection or took it out.
 */
class PickPreviewEvent(val path: String)
