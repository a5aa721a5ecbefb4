package com.renrorel.german.ui.home.coterie.area.feed

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putInt
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AreaUploadTopicConsumer(private val activity: AreaFeedActivity) : Consumer<UploadTopic> {
    override fun accept(uploadTopic: UploadTopic) {
        handleUploadTopic(uploadTopic)
    }

    /**
     * Runs after an upload topic is found: resets the stored int, removes the upload progress item,
     * then opens the topic editor.
     */
    private fun handleUploadTopic(uploadTopic: UploadTopic) {
        logDebug(
            "queryUploadTopic",
            "doAfterSuccess ${Thread.currentThread().name}"
        )
        // Launched in the activity's scope so the delay and view access below happen in its
        // context.
        activity.launch {
            activity.putInt(activity.identifierOf, 0)
            val idx = activity.headerAdapter.indexOfUploadProgress()
            if (idx != -1) {
                activity.headerAdapter.removeData(idx)
                // Gives the removal time to apply before the decorations are invalidated.
                delay(100)
                activity.findViewById<RecyclerView>(R.id.headerRecyclerView).invalidateItemDecorations()
            }

            val coterie = activity.coterieDetail?.space
            var label: Label? = null
            // The clicked label is passed on only when some label is not of the invalid type.
            val labelFound = activity.labels.any {
                it.type_name != LabelType.invalid.name
            }
            if (labelFound) {
                // If no label is clicked, the label stays null and the editor opens without one.
                label = activity.labels.firstOrNull {
                    it.isClicked
                }
                // The clicked label carries the current partition, which is also passed separately
                // to the editor.
                label?.partition = activity.partition
            }
            NewEditorActivity.start(
                activity, "TOPIC_EDITOR",
                coterie, label, partition = activity.partition
            )
        }
    }
}
