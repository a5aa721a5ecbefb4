/*
 * Handles a tap in a topic's list dialog: it dismisses the dialog held in dialogRef, then picks an
 * action by the title of the tapped item's tag. Favorite and unfavorite call TopicViewModel. Only
 * in the success callback do they change the shared Topic in place, show a toast and post a
 * TopicAction on EventBus that carries the coterie identifier. Delete first asks for confirmation
 * through an AskDialog.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.Topic
import com.renrorel.german.network.viewmodel.TopicViewModel
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.extension.string as getString

class TopicMenuListener(private val dialogRef: Ref.ObjectRef<ListDialog>, private val activity: Activity?, private val coterie: Coterie, private val topic: Topic) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        // This runs before the branch is chosen, so the dialog closes for every item, cancel
        // included; if element is null, nothing is dismissed.
        dialogRef.element?.dismiss()
        // The tag must be a Menu. Items are matched by their localized title text, so menu titles
        // must come from these same string resources, and a title that matches no branch does
        // nothing.
        when ((view.tag as Menu).title) {
            activity.getString(R.string.favorite) -> {
                ViewModelProvider(activity as AppCompatActivity).get(TopicViewModel::class.java).favoriteTopic(coterie.identifier, topic.id) {
                    topic.favorited = true
                    // The count changes locally only after the request reports success, for
                    // example from 4 to 5.
                    topic.favoriteCount++
                    ToastUtils.show(activity, activity.getString(R.string.favorite_succeed))
                    // remark is set to the coterie identifier next to the topic and operation, so
                    // subscribers receive all three.
                    EventBus.getDefault().post(TopicAction(topic, TopicOperation.FAVORITE).apply { remark = coterie.identifier })
                }
            }
            activity.getString(R.string.unFavorite) -> {
                ViewModelProvider(activity as AppCompatActivity).get(TopicViewModel::class.java).unfavoriteTopic(coterie.identifier, topic.id) {
                    topic.favorited = false
                    topic.favoriteCount--
                    ToastUtils.show(activity, activity.getString(R.string.un_favorite_succeed))
                    EventBus.getDefault().post(TopicAction(topic, TopicOperation.UN_FAVORITE).apply { remark = coterie.identifier })
                }
            }
            activity.getString(R.string.delete) -> {
                val fm = (activity as AppCompatActivity).supportFragmentManager
                AskDialog.newInstance().apply {
                    title = getAppString(R.string.confirm_delete)
                    message = getAppString(R.string.activity_delete_desc)
                    // The topic is deleted only when the confirm button is pressed;
                    // DeleteTopicAction is handed this listener.
                    sureClick(click = DeleteTopicAction(this@TopicMenuListener))
                    show(fm, AskDialog::class.java.simpleName)
                }
            }
            // Nothing is left to do here because the dialog was already dismissed above.
            activity.getString(R.string.cancel) -> {

            }
        }
    }

}
