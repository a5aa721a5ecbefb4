/*
 * Saves an UploadTopic that carries only the current group id, using the IO dispatcher. It then
 * returns to the activity's context to reset the stored int for that id, send the stop option to
 * the upload service, and remove the upload progress item from the header list. These service and
 * UI steps follow the save inside the same coroutine, so they run only after saveUploadTopic
 * returns.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.utils.putInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LaunchSaveUploadAction(private val activity: AreaFeedActivity) : () -> Unit {
    override fun invoke() {
        launchSave()
    }

    private fun launchSave() {
        // Uses the activity as the coroutine scope; the IO dispatcher keeps the repository write
        // off the calling thread.
        activity.launch(Dispatchers.IO) {
            activity.mTopicEditorRepository.saveUploadTopic(
                UploadTopic(
                    groupId = activity.identifierOf
                )
            )
            // The adapter and view changes below need the activity's own context rather than the
            // IO thread.
            withContext(activity.coroutineContext) {
                activity.putInt(activity.identifierOf, 0)
                ServiceLauncher.startWithOption(
                    activity, activity.identifierOf,
                    UploadService.ThreadOption.stop
                )
                // Removes the upload progress item; -1 means there is none, so that step is
                // skipped.
                val idx = activity.headerAdapter.indexOfUploadProgress()
                if (idx != -1) {
                    activity.headerAdapter.removeData(idx)
                    // Waits briefly so the removal can settle before item decorations are
                    // redrawn.
                    delay(100)
                    activity.findViewById<RecyclerView>(R.id.headerRecyclerView).invalidateItemDecorations()
                }
            }
        }
    }
}
