/*
 * Routes a topic's edit check to PermissionsViewModel, choosing the permission name from the
 * topic's type and passing the caller's identifier and the topic's partition_id. The topic itself
 * is what the callback gets.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel

fun Topic.checkEditPermission(
    permissionsViewModel: PermissionsViewModel,
    identifier: String,
    hasPermissionDo: (topic: Topic) -> Unit
) {
    // A type matching neither branch does nothing, and the callback is never handed on.
    when (type) {
        TopicType.CHECK_IN_NOTE.type -> {
            permissionsViewModel.checkPermission(
                identifier,
                partition_id,
                Permissions.punch_card_participation.name
            ) { hasPermissionDo(this) }
        }

        TopicType.TOPIC.type, TopicType.VOTE.type -> {
            permissionsViewModel.checkPermission(
                identifier,
                partition_id,
                Permissions.create_topic.name
            ) {
                hasPermissionDo(this)
            }
        }
    }
}
