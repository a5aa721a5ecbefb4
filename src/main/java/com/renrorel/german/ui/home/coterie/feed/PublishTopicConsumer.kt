/*
 * Reacts to a loaded upload topic by clearing the pending upload from the feed and reopening the
 * topic editor. Inside a coroutine started on the fragment, it zeroes the int stored under the
 * coterie id, drops the upload-progress row and then starts the editor with the coterie and a
 * preselected label.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.utils.putInt
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PublishTopicConsumer(private val menu: UploadMenuClickListener) : Consumer<UploadTopic> {
    private val fragment: CoterieFragment = menu.item.fragment

    override fun accept(topic: UploadTopic) {
        fragment.launch {
            val activity = fragment.requireActivity()

            activity.putInt(fragment.coterieId, 0)
            val uploadPosition = fragment.uploadAdapter.indexOfUploadProgress()
            // A result of -1 means no upload-progress row is in the adapter, so nothing is removed
            // or redrawn.
            if (uploadPosition != -1) {
                // 移除上传项后稍等，再刷新分割线
                fragment.uploadAdapter.removeData(uploadPosition)
                delay(100)
                fragment.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                    .invalidateItemDecorations()
            }

            val coterie = fragment.coterie
            // A label is preselected only if some label has a type other than invalid. In that
            // case the first clicked label is used, or null when none is clicked.
            val firstOrNull: Label? = if (fragment.labels.any {
                    it.type_name != LabelType.invalid.name
                }) {
                fragment.labels.firstOrNull {
                    it.isClicked
                }
            } else {
                null
            }
            NewEditorActivity.start(
                fragment.requireActivity(), "TOPIC_EDITOR", coterie, firstOrNull
            )
        }
    }
}
