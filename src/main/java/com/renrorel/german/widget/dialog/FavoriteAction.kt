/*
 * Marks a topic favorited in memory, adds one to its favorite count, shows a success toast and
 * posts a FAVORITE TopicAction carrying the given remark on the EventBus.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

internal class FavoriteAction(private val remark: String, private val dialog: MoreTopicDialog,
                              private val topic: Topic) : () -> Unit {
  override fun invoke() {
    favorite()
  }

  fun favorite() {
    topic.favorited = true
    // State changes before posting, so subscribers read the updated flag and count.
    topic.favoriteCount += 1
    ToastUtils.showSuccessToast(dialog.context, getResString(dialog.context, R.string.favorite_succeed))
    EventBus.getDefault()
        .post(TopicAction(topic = topic, operation = TopicOperation.FAVORITE).apply {
          this.remark = remark
        })
  }
}
