/*
 * Aliases the topic card calls for helpers declared under other names. They cover the partition
 * and label text builders as ImageUrlUtils extensions, income formatting, the tips list launcher,
 * the permission check and the area feed launcher. Each forwards its arguments unchanged, apart
 * from argument naming, and stores nothing. checkPermissionByName and the feed holder's
 * getPermissionByName reach the same fetchPermissionByName.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.ui.home.config.vo.formatIncome
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.detail.TipsListActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelCallback
import com.renrorel.german.ui.home.coterie.label.PartitionCallback
import com.renrorel.german.utils.ImageUrlUtils

/*
 * The names the topic card uses for helpers declared under other names.
 */

/** The partition line of a topic: its name with the area icon, tapping it calls [callback]. */
internal fun ImageUrlUtils.highlightPartition(area: Partition, callback: PartitionCallback): CharSequence =
    buildAreaLabelText(area, callback)

/** The topic's labels as tappable "# name" runs. */
internal fun ImageUrlUtils.highlightLabels(labels: List<Label>?, callback: LabelCallback) = buildLabelsText(labels, callback)

/**
 * Receiver form of the imported formatIncome; the Int is passed as its argument.
 */
internal fun Int.formatIncome(): String = formatIncome(this)

/**
 * sumTipCount reaches start as its named count argument.
 */
internal fun TipsListActivity.Companion.start(activity: Activity, identifier: String, topicId: String?, sumTipCount: Int) =
    start(activity, identifier, topicId, count = sumTipCount)

/** The permission check in the form the topic card's partition tap calls: [callback] runs once [permission] is granted. */
internal fun PermissionsViewModel.checkPermissionByName(
    identifier: String,
    partitionId: String?,
    permission: String,
    callback: (GetPermissionByNameResponse) -> Unit
) = fetchPermissionByName(identifier, partitionId, permission, callback)

/**
 * into is another name for AreaFeedActivity.start with the same arguments.
 */
internal fun AreaFeedActivity.Companion.into(activity: Activity, identifier: String, partition: Partition) =
    start(activity, identifier, partition)
