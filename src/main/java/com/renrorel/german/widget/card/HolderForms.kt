/*
 * Getter-style extensions over MoreViewHolder's containerView and identifier, for listeners that
 * call functions rather than properties. getContext carries JvmName contextOf because the context
 * extension property's getter would otherwise compile to the same JVM signature,
 * getContext(MoreViewHolder). getPunchViewModel casts the context to AppCompatActivity, which
 * fails outside such an activity. The activity-scoped ViewModelProvider returns the same instance
 * for every holder in that activity.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.werb.library.MoreViewHolder

/*
 * The getter forms the extracted listeners of the card holders call (the holders keep these as properties).
 */

@JvmName("contextOf")
internal fun MoreViewHolder<*>.getContext(): Context = containerView.context

/**
 * The row's root view, the one the adapter bound.
 */
internal fun MoreViewHolder<*>.getView(): View = containerView

/**
 * The space identifier the holder was given.
 */
internal fun MoreViewHolder<*>.getIdentifier(): String = identifier

/** The host activity's punch view model: the one instance the feed holder's own `punchViewModel` holds. */
internal fun CoterieFeedViewHolder.getPunchViewModel(): PunchViewModel =
    ViewModelProvider(getContext() as AppCompatActivity).get(PunchViewModel::class.java)

/** Touches on [view] go to the registration's MoreClickListener.onItemTouch. */
internal fun MoreViewHolder<*>.addOnTouchListener(view: View) {
    // The listener's result decides whether the touch is consumed. With no MoreClickListener
    // registered the result is false, so normal touch handling continues. adapterPosition is read
    // at touch time, so it reflects the row's current position.
    view.setOnTouchListener { v, event -> moreClickListener?.onItemTouch(v, event, adapterPosition) ?: false }
}

/** The permission check in the form the feed's partition tap calls: [callback] runs once [permission] is granted. */
internal fun PermissionsViewModel.getPermissionByName(
    identifier: String,
    partitionId: String?,
    permission: String,
    callback: (GetPermissionByNameResponse) -> Unit
) = fetchPermissionByName(identifier, partitionId, permission, callback)

/** The context of the row's view (for holders that keep none of their own). */
internal val MoreViewHolder<*>.context: Context get() = containerView.context
