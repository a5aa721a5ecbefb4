/*
 * Handles taps on the rows of an activity topic's menu dialog by matching the tapped row's title
 * against localized strings. Favorite, unfavorite and delete each get a `TopicViewModel` scoped to
 * the activity and pass it a callback. That callback changes the shared `topic` object in place,
 * shows a toast and posts a `TopicAction` on EventBus so other screens can react. The dialog is
 * read from `ref` only when a row is tapped, so the caller may fill `ref` after building this
 * listener.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.Topic
import com.renrorel.german.network.viewmodel.TopicViewModel
import com.renrorel.german.ui.home.coterie.IdentifiedTopic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import com.werb.library.action.MoreClickListener
import com.renrorel.german.extension.string as appString
import com.renrorel.german.extension.string as stringOf

/**
 * Holds everything a tap needs; `ref` is read, never written, here.
 */
class TopicMenuListener(
    private val ref: Ref.ObjectRef<ListDialog?>,
    private val activity: Activity,
    private val coterie: Coterie,
    private val topic: Topic
) : MoreClickListener() {
    // Menu items are matched by their displayed title.
    override fun onItemClick(view: View, position: Int) {
        // The menu closes first on every tap; if `ref` was never filled, this step is skipped.
        ref.element?.dismiss()
        // The row's tag must be a `TitleColor`; any other tag throws `ClassCastException`.
        val title = (view.tag as Menu).title
        when {
            title == activity.stringOf(R.string.favorite) -> {
                val coterieId = coterie.identifier
                val coNull = SingleCoterieCache.instance.getCoterie(coterieId)
                // Only members may favorite: if the coterie is missing from the cache or `me` is
                // null, the join dialog is shown and no request is sent.
                coNull?.me ?: let {
                    activity.showJoinSpaceDialog(coterieId)
                    return
                }
                // Throws `ClassCastException` unless the activity is an `AppCompatActivity`; after
                // this line `activity` is smart-cast so `ViewModelProvider` accepts it.
                activity as AppCompatActivity
                val viewModel = ViewModelProvider(activity).get(TopicViewModel::class.java)
                viewModel.favoriteTopic(coterieId, topic.id) {
                    topic.favorited = true
                    // Changes the same `Topic` instance the caller holds, so any list showing it
                    // sees the new count without reloading.
                    topic.favoriteCount += 1
                    ToastUtils.showToast(activity, activity.stringOf(R.string.favorite_succeed))
                    EventBus.getDefault().post(TopicAction(topic, TopicOperation.FAVORITE).apply {
                        // `remark` carries the coterie id so receivers can tell which space the
                        // change belongs to.
                        remark = coterieId
                    })
                }
            }
            // Unlike favorite, this branch does no membership check, and the count is lowered with
            // no floor at zero.
            title == activity.stringOf(R.string.unFavorite) -> {
                activity as AppCompatActivity
                val viewModel = ViewModelProvider(activity).get(TopicViewModel::class.java)
                viewModel.unfavoriteTopic(coterie.identifier, topic.id) {
                    topic.favorited = false
                    topic.favoriteCount -= 1
                    ToastUtils.showToast(activity, activity.stringOf(R.string.un_favorite_succeed))
                    EventBus.getDefault()
                        .post(TopicAction(topic, TopicOperation.UN_FAVORITE).apply {
                            remark = coterie.identifier
                        })
                }
            }
            // Delete only opens a confirmation dialog; the request is sent only from `sureClick`.
            title == activity.stringOf(R.string.delete) -> {
                val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                val deleteTopicDialog = AskDialog.create()
                deleteTopicDialog.title = appString(R.string.confirm_delete)
                deleteTopicDialog.message = appString(R.string.activity_delete_desc)
                deleteTopicDialog.sureClick {
                    val viewModel =
                        ViewModelProvider(activity).get(TopicViewModel::class.java)
                    viewModel.deleteTopic(coterie.identifier, topic.id) {
                        ToastUtils.showToast(activity, activity.stringOf(R.string.delete_topic_succeed))
                        EventBus.getDefault().post(
                            TopicAction(topic, TopicOperation.DELETE)
                        )
                        // Notice topics also post an `IdentifiedTopic`, so receivers that keep
                        // notices by coterie can drop it.
                        if (topic.notice) {
                            EventBus.getDefault().post(IdentifiedTopic(coterie.identifier, topic))
                        }
                    }
                }
                deleteTopicDialog.show(fragmentManager, AskDialog::class.java.simpleName)
            }
            // Cancel only closes the dialog, as already done above; a title that matches no branch
            // also does nothing.
            title == activity.stringOf(R.string.cancel) -> {}
        }
    }
}
