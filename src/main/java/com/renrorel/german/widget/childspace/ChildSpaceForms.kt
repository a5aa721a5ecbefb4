package com.renrorel.german.widget.childspace

import android.app.Activity
import com.renrorel.german.model.Partition
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity

/** Opens the feed of one partition (child space) of the space [identifier]. */
internal fun AreaFeedActivity.Companion.launch(activity: Activity, identifier: String, partition: Partition) =
    start(activity, identifier, partition)
