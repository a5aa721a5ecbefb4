/*
 * Adapts shared fragments, activities, dialogs, view models and the wallet response to the names
 * the "me" screens call. Each wrapper forwards to a single existing member and adds no logic. The
 * property wrappers read and write the underlying field directly, so a screen that sets hasMore or
 * page changes the same paging state its base class keeps. The top-level putInt takes the context
 * as an ordinary first argument and passes the rest through.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.putInt as putIntPref

// Call forms of the "me" screens for members of shared classes.

/** A page arrived: whether more pages follow decides if scrolling to the end loads again. */
internal fun AppBaseFragment.loadCompleted(more: Boolean) {
    // A page delivered with more = false turns pullEnabled off, and it stays off until a later
    // call sets it again.
    pullEnabled = more
}

// The wallet's fields under the names the wallet screens use.
internal val com.renrorel.german.api.request.MyWalletResponse.withdrawableBalance: Double get() = withdrawable_balance
/**
 * Like the other wallet properties, this returns the response's snake_case field as it is, with no
 * conversion.
 */
internal val com.renrorel.german.api.request.MyWalletResponse.pendingInBalance: Double get() = pending_in_balance
internal val com.renrorel.german.api.request.MyWalletResponse.alipayAccount: String get() = alipay_account
internal val com.renrorel.german.api.request.MyWalletResponse.alipayName: String get() = alipay_name
internal val com.renrorel.german.api.request.MyWalletResponse.isWithdrawable: Boolean get() = withdrawable
internal val com.renrorel.german.api.request.MyWalletResponse.isFrozen: Boolean get() = frozen

/** A token amount with grouping (12345 gives "12,345"). */
internal fun Double.formatMoney(): String = java.text.DecimalFormat("#,###").format(this)

/** The coins the exchange dialog offers to exchange. */
internal var com.renrorel.german.widget.dialog.WalletExchangeDialog.balance: Int
    get() = availableCoin
    set(value) {
        // Writes availableCoin directly, so a read of balance right after returns the value just
        // set.
        availableCoin = value
    }

/** Called with the amount the user chose to exchange. */
internal fun com.renrorel.german.widget.dialog.WalletExchangeDialog.setOnExchangeListener(listener: (Double) -> Unit) {
    // A plain assignment, so each call replaces the previous listener and only the latest one is
    // kept.
    amountListener = listener
}

/** When the bill was refunded, in ms (null when it was not). */
internal val com.renrorel.german.model.po.Bill.refundedAt: Long? get() = getRefundedAt()

// The paging state of a list screen under the names the "me" screens use.
internal var com.renrorel.german.ui.base.AppBaseActivity.hasMore: Boolean
    get() = autoLoadMore
    set(value) {
        // Writes straight through, so hasMore and the base activity's autoLoadMore can never
        // differ.
        autoLoadMore = value
    }
/**
 * The base activity's pageIndex under the name page; reads and writes go straight to that field.
 */
internal var com.renrorel.german.ui.base.AppBaseActivity.page: Int
    get() = pageIndex
    set(value) {
        pageIndex = value
    }

/** This time (ms) as "yyyy.MM.dd HH:mm:ss". */
internal fun Long.formatYmdHms(): String = com.renrorel.german.extension.TimeFormatUtils.formatYmdHms(this)

/** [permissionName] in the space (in partition [partitionId] if given); [authorized] runs when it is granted. */
internal fun com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel.getPermissionByName(
    identifier: String,
    partitionId: String? = null,
    permissionName: String,
    authorized: (com.renrorel.german.api.request.GetPermissionByNameResponse) -> Unit
) = requirePermission(identifier, partitionId, permissionName, authorized = authorized)

/** [name] in the whole space; [authorized] runs when it is granted. */
internal fun com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel.checkPermission(
    identifier: String,
    name: String,
    authorized: (com.renrorel.german.api.request.GetPermissionByNameResponse) -> Unit
) = requirePermission(identifier, null, name, authorized = authorized)

/** The user's favourite topics (in the space [identifier], or in all spaces when null). */
internal fun com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel.fetchTopicList(page: Int, identifier: String?) =
    fetchTopicList(page, tag = identifier)

/** The topics the user liked (in the space [identifier], or in all spaces when null). */
internal fun com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel.fetchTopicListLatest(page: Int, identifier: String?) =
    fetchTopicListLatest(page, tag = identifier)

/** Opens the topic; [focus] goes straight to its comments. */
internal fun com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity.Companion.launch(
    act: android.app.Activity, identifier: String, topicId: String, focus: Boolean
) = launch(act, identifier, topicId, toComment = focus)


/** The space the tip goes to. */
internal var com.renrorel.german.widget.dialog.ToTaDialog.coterieId: String
    get() = targetId
    set(value) {
        // Reads and writes the dialog's targetId, so the two always hold the same space.
        targetId = value
    }

/** Stores [value] under [key] in the app's preferences (the Java-static form of Context.putInt). */
internal fun putInt(context: android.content.Context, key: String, value: Int?) {
    // The import alias keeps this call apart from the same-named top-level function. The nullable
    // value is passed through unchanged.
    context.putIntPref(key, value)
}
