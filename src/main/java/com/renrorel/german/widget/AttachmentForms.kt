package com.renrorel.german.widget

import android.app.Activity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.Coterie

/** Whether the file is the topic's only attachment (shown as a single wide row). */
internal val AttachmentFile.isOne: Boolean get() = one

/**
 * Opens the home screen on [coterie] after the space was entered from an attachment. The home screen reads no
 * extra for this case ([fromSpaceEnter] only names where the call comes from).
 */
internal fun NewHomeActivity.Companion.startWithCoterie(act: Activity, coterie: Coterie?, fromSpaceEnter: Boolean) =
    startWithCoterie(act, coterie)
