package com.renrorel.german.ui.common.photopicker.event

/**
 * The grid added the item at path to the selection or took it out.
 */
class PickImageEvent(val path: String)
