/*
 * Deletes a topic through the TopicViewModel scoped to the given context, passing the topic id and
 * the identifier of the IdentifiedTopic. It also hands over a callback that shows a toast, posts a
 * TopicAction with DELETE on the default EventBus and, for topics with the notice flag set, also
 * posts an IdentifiedTopic. Invoking the object as a function runs the same deletion, so it can be
 * passed anywhere a no-argument action is expected.
 */
package com.renrorel.german.extension

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.renrorel.german.R
import com.renrorel.german.model.Topic
import com.renrorel.german.network.viewmodel.TopicViewModel
import com.renrorel.german.ui.home.coterie.IdentifiedTopic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.extension.string as resString

internal class DeleteTopicAction(private val context: Context, private val identified: IdentifiedTopic,
                                 private val topic: Topic) : () -> Unit {

    fun execute() {
        // The cast throws ClassCastException unless the context is also a ViewModelStoreOwner.
        ViewModelProvider(context as ViewModelStoreOwner).get(TopicViewModel::class.java).deleteTopic(identified.identifier, topic.id, {
            ToastUtils.showToast(context, context.resString(R.string.delete_topic_succeed))
            EventBus.getDefault().post(TopicAction(topic, TopicOperation.DELETE))
            if (topic.notice) {
                EventBus.getDefault().post(IdentifiedTopic(identified.identifier, topic))
            }
        })
    }

    override fun invoke() {
        execute()
    }
}
