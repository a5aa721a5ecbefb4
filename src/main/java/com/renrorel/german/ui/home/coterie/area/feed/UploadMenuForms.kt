/*
 * Lets the upload menu find and insert the header's upload row, and read or change an
 * UploadTopic's isUpload state. The inserted row starts at 0 percent and counts as succeeded for
 * any isUpload other than 0. notifyPublishStart hands a new UploadTopic that carries only the
 * screen's group id to AreaUploadTopicConsumer.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UploadProgress
import com.werb.library.MoreAdapter

// The forms UploadTopicConsumer (the "edit and upload again" menu row) calls on the area feed screen.

/** The position of the header's upload row, or null when the header shows none. */
internal fun MoreAdapter.getItemIndex(topic: UploadTopic): Int? = indexOfUploadProgress().takeIf { it != -1 }

/** Inserts the upload row for [topic] at [index], shown as the screen shows a stored upload of its status. */
internal fun MoreAdapter.addData(index: Int, topic: UploadTopic) =
    loadData(index, UploadProgress(uploadSucceed = topic.isUpload != 0, uploadProgress = 0))

/** The upload's status (isUpload: 0 not sent, 1 sent, 2 queued for upload). */
internal var UploadTopic.status: Int
    get() = isUpload
    set(value) {
        // Any integer is written as it is.
        isUpload = value
    }

/** An upload marked for update is queued for upload again, as the editor queues a new one. */
internal var UploadTopic.isUpdate: Boolean
    get() = isUpload == 2
    set(value) {
        // false always gives 0, so an upload at 1 that is set to false ends at 0, not 1.
        isUpload = if (value) 2 else 0
    }

/** True while the punch activity the header shows is in its check-in range. */
internal val AreaFeedActivity.isInDakaRange: Boolean
    get() = headerAdapter.list.filterIsInstance<SpaceActivity>().any { it.isInDakaRange() }

/** The publish of the pending upload restarts in the editor: the upload row leaves the header and the editor opens. */
internal fun AreaFeedActivity.notifyPublishStart() = AreaUploadTopicConsumer(this).accept(UploadTopic(groupId = identifier))
