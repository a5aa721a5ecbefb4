/*
 * Marks a topic as no longer favorited in memory, shows a success toast using the dialog's
 * context, and posts an UN_FAVORITE TopicAction carrying the given remark on the default EventBus.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

internal class CancelFavoriteAction(private val remark: String, private val dialog: MoreTopicDialog,
                                    private val topic: Topic) : () -> Unit {
  override fun invoke() {
    cancelFavorite()
  }

  fun cancelFavorite() {
    // Local state is updated before the event posts, so subscribers see the new favorited flag and
    // count.
    topic.favorited = false
    topic.favoriteCount -= 1
    ToastUtils.showSuccessToast(dialog.context, getResString(dialog.context, R.string.un_favorite_succeed))
    EventBus.getDefault()
        .post(TopicAction(topic = topic, operation = TopicOperation.UN_FAVORITE).apply {
          this.remark = remark
        })
  }
}
