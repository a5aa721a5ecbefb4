/*
 * No-argument callback that, when invoked, opens the coterie detail screen for the stored topic's
 * id. It uses the activity as the launching context and passes along the activity's identifier.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity

internal class OpenCoterieDetailAction(
  private val topic: Topic,
  private val activity: AreaFeedActivity
) : Function0<Unit> {
  override fun invoke() {
    this.openCoterieDetail()
  }

  private fun openCoterieDetail() {
    CoterieDetailActivity.launch(
      activity,
      activity.identifier,
      topic.id
    )
  }
}
