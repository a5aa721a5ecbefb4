/*
 * Opens the "more" menu for a topic, choosing the menu by the topic's type. Plain topics, votes
 * and check-in notes open a `MoreTopicDialog`. Activity topics get a `ListDialog` whose rows
 * depend on whether the cached space is blocked and whether the user is an admin. Taps on those
 * rows go to a `TopicMenuListener`. Any other type shows nothing.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine
import com.renrorel.german.widget.dialog.MoreTopicDialog
import kotlin.jvm.internal.Ref
import com.werb.library.link.RegisterItem
import com.renrorel.german.extension.color as colorOf
import com.renrorel.german.extension.string as stringOf

/**
 * Topic More menu.
 *
 * @receiver An [Activity] for show dialog.
 * @param topic A [Topic].
 */
fun Activity.topicMore(topic: Topic, coterie: Coterie?) {
    // Topics and votes accept a null coterie, but `showTopicDialog` then returns at once, so no
    // menu appears.
    if (topic.type == TopicType.TOPIC.type || topic.type == TopicType.VOTE.type) {
        showTopicDialog(this, topic, coterie?.identifier)
    } else if (topic.type == TopicType.CHECK_IN_NOTE.type) {
        // A check-in note with no coterie shows no menu.
        val myCoterie = coterie ?: return
        showTopicDialog(this, topic, myCoterie.identifier)
    } else if (topic.type == TopicType.ACTIVITY.type) {
        val myCoterie = coterie ?: return
        showActivityMenu(topic, myCoterie, this)
    }
}

private fun showTopicDialog(context: Context, topic: Topic, coterieId: String?) {
    if (coterieId.isNullOrEmpty()) {
        return
    }

    MoreTopicDialog(context, topic, coterieId).showMenu()
}

private fun showActivityMenu(topic: Topic, coterie: Coterie, activity: Activity) {
    // The listener must exist before the dialog it dismisses, so it gets this empty holder, which
    // is filled just before showing.
    val ref = Ref.ObjectRef<ListDialog?>()
    ref.element = null
    // If the coterie is not cached, the space counts as not blocked.
    val blocked =
        SingleCoterieCache.instance.getCoterie(coterie.identifier)?.space?.blocked ?: false
    val topicMenuListener = TopicMenuListener(ref, activity, coterie, topic)

    val mDialog = ListDialog.create()
    mDialog.adapter()
        .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, topicMenuListener))
    val adapter = mDialog.adapter()
    // In a blocked space, an admin sees Delete and Cancel and anyone else sees only Cancel.
    if (blocked) {
        if (SingleCoterieCache.instance.getCoterie(coterie.identifier)?.me?.role == UserRole.admin) {
            adapter.loadData(Menu(activity.stringOf(R.string.delete), activity.colorOf(R.color.color_758C94)))
        }
    } else {
        // One toggle row: a favorited topic shows Unfavorite, any other shows Favorite.
        if (topic.favorited) {
            adapter.loadData(Menu(activity.stringOf(R.string.unFavorite)))
        } else {
            adapter.loadData(Menu(activity.stringOf(R.string.favorite)))
        }
        if (SingleCoterieCache.instance.getCoterie(coterie.identifier)?.me?.role == UserRole.admin) {
            adapter.loadData(Menu(activity.stringOf(R.string.delete), activity.colorOf(R.color.color_758C94)))
        }
    }

    // Adds a divider so Cancel, added next, always sits last and apart from the action rows.
    mDialog.loadLine(adapter)
    adapter.loadData(Menu(activity.stringOf(R.string.cancel), MyApp.instance.colorOf(R.color.color_758C94)))
    ref.element = mDialog
    // If the activity is not an `AppCompatActivity`, nothing is shown, though `ref` still holds
    // the dialog.
    ref.element?.show((activity as? AppCompatActivity)?.supportFragmentManager ?: return, "cardDialog")
}
