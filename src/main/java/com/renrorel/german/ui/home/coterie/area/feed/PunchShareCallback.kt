/*
 * Runs once a share file is ready. It takes the first SpaceActivity found in the header list,
 * attaches the current coterie space to the topic, and opens the punch note share screen with the
 * stored image path. The ready file itself is not used.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.extension.FileCallback
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.punch.PunchNoteShareActivity
import java.io.File

class PunchShareCallback(
  private val topic: Topic,
  private val imagePath: String,
  private val activity: AreaFeedActivity
) : FileCallback {
  override fun onFileReady(file: File) {
    val activities: MutableList<SpaceActivity> = arrayListOf()
    // 遍历所有 Cell,取出 SpaceActivity
    activity.headerAdapter.list.forEach { if (it is SpaceActivity) activities.add(it) }

    // If the list holds no SpaceActivity, nothing is started.
    if (activities.isNotEmpty()) {
      val coterie = activity.coterieDetail?.space
      topic.space = coterie
      // 只取第一条数据
      val activity = activities[0]
      PunchNoteShareActivity.start(this.activity, topic, activity, imagePath)
    }
  }
}
