/*
 * Internal one-line getters and delegations. They let PopupMenuObserver and its click handlers
 * reach MoreTopicDialog's menu rows, label and menu adapters, target topic and label loading.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.model.Topic
import com.werb.library.MoreAdapter

/*
 * The forms PopupMenuObserver and its click handlers (RefreshLabelsClick, ...) call on the topic menu dialog.
 */

/** The operation entries of the upper row. */
internal val MoreTopicDialog.TopicMenuBuilder.permissionItems: List<String> get() = items

/** The favourite/report entries of the lower row. */
internal val MoreTopicDialog.TopicMenuBuilder.favoriteItems: List<String> get() = itemFavorite

/**
 * Each getter hands back the dialog's own adapter object, so rows added or removed through it
 * change the list the dialog shows.
 */
internal fun MoreTopicDialog.getCurrentLabelAdapter(): MoreAdapter = currentLabelAdapter

internal fun MoreTopicDialog.getRecommendLabelAdapter(): MoreAdapter = recommendLabelAdapter

internal fun MoreTopicDialog.getMenuAdapter(): MoreAdapter = menuAdapter

/** The topic whose labels the label panel edits. */
internal val MoreTopicDialog.labelTarget: Topic get() = topic

/** The space's labels the topic may take (loaded, then the panel is rebuilt). */
internal fun MoreTopicDialog.loadCoterieLabels(topic: Topic) = loadRecommendLabels(topic)

/** Sends the edited labels of [topic]. */
internal fun MoreTopicDialog.refreshLabels(topic: Topic) = updateTopicLabels(topic)
