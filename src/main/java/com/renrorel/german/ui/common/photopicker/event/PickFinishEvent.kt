package com.renrorel.german.ui.common.photopicker.event

/**
 * The gallery is loaded (isSuccess false: it could not be read) and the folder dirName is the one
 * to show; also posted when the user picks another folder.
 */
class PickFinishEvent(val isSuccess: Boolean, val dirName: String)
