/*
 * Deletes the topic's punch note through the dialog's view model; DeleteSucceededAction reads
 * topic back to announce the deletion.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic

internal class DeleteTopicAction(private val dialog: MoreTopicDialog, private val coterie: Coterie,
  val topic: Topic) : () -> Unit {
  override fun invoke() {
    deleteTopic()
  }

  fun deleteTopic() {
    // Requires a non-null activity_id; null throws here before any request.
    dialog.getPunchViewModel().deletePunchNote(coterie.identifier, topic.activity_id!!,
        topic.id, DeleteSucceededAction(this))
  }
}
