/*
 * Once the file is ready, takes the first SpaceActivity among the feed adapter's items and opens
 * PunchNoteShareActivity with the topic, that item and imagePath. If the feed holds no
 * SpaceActivity, nothing happens.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.extension.FileCallback
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.punch.PunchNoteShareActivity
import java.io.File

class PunchNoteShareCallback(
    private val topic: Topic,
    private val imagePath: String,
    private val fragment: CoterieFragment
) : FileCallback {
    override fun onFileReady(file: File) {
        val createTopicActivity = CoterieFragment
            .getFeedAdapter(fragment)
            .getItems()
            .filterIsInstance<SpaceActivity>()
        if (createTopicActivity.isNotEmpty()) {
            val activity = fragment.requireActivity()
            // The topic's space is set to the fragment's current space just before the screen
            // opens.
            topic.space = CoterieFragment.getCurrentSpace(fragment)
            PunchNoteShareActivity.start(activity, topic, createTopicActivity[0], imagePath)
        }
    }
}
