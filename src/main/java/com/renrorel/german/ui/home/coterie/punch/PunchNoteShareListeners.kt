/*
 * Holds the share and save actions of the punch note picture screen as separate listener objects,
 * each keeping the activity and calling back into it.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.graphics.Bitmap
import android.view.View
import com.renrorel.german.extension.FileCallback
import com.renrorel.german.extension.saveSdcard
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareImage
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.FileStore
import com.renrorel.german.widget.ScreenShotRecycleView
import com.renrorel.german.widget.ShareTopicDialog
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Shares the punch note's picture: the captured bitmap is written to the cache directory and shared as an image to
 * the target picked in the share dialog.
 */
internal class ShareScreenShotListener(
    private val activity: PunchNoteShareActivity,
    private val data: ShareTopicDialog.ShareGroupFilter.ShareItem
) : ScreenShotRecycleView.ScreenShotListener {

    /**
     * A capture that is too tall only ends the loading state; nothing is saved or shared.
     */
    override fun onTooTall() {
        activity.loading(false, true)
    }

    override fun onCaptured(bitmap: Bitmap) {
        // A fresh random file name each time, so repeated shares never overwrite one another's
        // picture.
        val path = "${FileStore.cacheDir()}/${UUID.randomUUID()}.jpg"
        bitmap.saveSdcard(path, object : FileCallback {
            override fun onFileReady(file: File) {
                // Loading ends only once the file exists, just before the share starts, so the
                // share always gets a written path.
                activity.loading(false, true)
                // The dispatcher gets a WeakReference, so it does not keep the activity from being
                // collected.
                ShareDispatcher(WeakReference(activity)).share(
                    ShareData(data.shareTo, ShareType.IMAGE.name, longImagePath = ShareImage(file.absolutePath))
                )
            }
        })
    }
}

/**
 * Saves the punch note's picture to the album (the screen's screenshot save).
 */
internal class SaveClickListener(private val activity: PunchNoteShareActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.saveScreenshot(v)
    }
}
