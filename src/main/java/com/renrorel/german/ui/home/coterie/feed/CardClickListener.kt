/*
 * Handles clicks on views inside the live cards of the coterie feed. It chooses the action by the
 * clicked view's id and reads the card's Public item from the view's tag. Minimizing records the
 * live in MinimizedLiveStore, then flies a temporary image from the card to the live action icon
 * before redrawing the card. The action button either opens the live or, for a user not yet
 * enrolled, fetches sign-up info first and then opens it, marks it enrolled, asks for payment or
 * signs up directly. Each enrollment sets the item's enroll flag and redraws its row in the feed
 * adapter.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.liveAnimation as flyToView
import com.renrorel.german.extension.string
import com.renrorel.german.extension.resetView
import com.renrorel.german.store.MinimizedLiveStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.ui.home.coterie.live.viewModel.getLiveSignInfo
import com.renrorel.german.ui.home.coterie.live.viewModel.liveCardRedirectTo
import com.renrorel.german.ui.home.coterie.live.viewModel.sighUpLive as signUpLive
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.widget.dialog.PayDialog
import com.werb.library.action.MoreClickListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The living list of the college card internal button click monitoring
 */
class CardClickListener(private val fragment: CoterieFragment) : MoreClickListener() {

    /**
     * Calls the superclass first, then drops the click entirely when isRapidClick reports it.
     */
    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)

        if (isRapidClick()) return

        // The view's tag must be a Public or null, because a tag of any other type makes this cast
        // throw. Each branch below returns early on null.
        val data = view.tag as Public?
        when (view.id) {

            R.id.liveMinimize -> {
                if (data == null) return
                // The minimized state is stored before the coroutine starts, so it is kept even if
                // the card view cannot be found below. liveId must not be null here.
                MinimizedLiveStore.addMinimizedLive(data.liveId!!)

                // Runs in the view lifecycle scope, so the delay and the view removals are
                // cancelled when the fragment's view is destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    val rv = fragment
                        .requireView()
                        .findViewById<RecyclerView>(ViewIds.recyclerView)
                    // If the card at this position is not laid out, for example because it has
                    // scrolled away, the coroutine ends with no animation and no card redraw.
                    val fromView = rv.layoutManager?.findViewByPosition(position) ?: return@launch

                    // A throwaway image view is added to root_view so it can move above the list,
                    // from the card to the action_live icon.
                    val imageView1 = AppCompatImageView(fragment.requireContext())
                    fragment.requireView()
                        .findViewById<RelativeLayout>(ViewIds.root_view)
                        .addView(imageView1)

                    val toView = fragment
                        .requireView()
                        .findViewById<AppCompatImageView>(ViewIds.action_live)
                    imageView1.flyToView(fromView, toView)

                    // Gives the flight 700 ms before the temporary view is removed and the icon is
                    // reset. The fragment view is looked up again each time.
                    delay(700)
                    fragment
                        .requireView()
                        .findViewById<RelativeLayout>(ViewIds.root_view)
                        .removeView(imageView1)
                    fragment
                        .requireView()
                        .findViewById<AppCompatImageView>(ViewIds.action_live)
                        .resetView()

                    CoterieFragment
                        .getFeedAdapter(fragment)
                        .updateItem(data)
                }
            }

            R.id.action -> {
                if (data == null) return
                // Both the cached coterie and its member me are required; without either, the
                // click does nothing.
                val coterie = SingleCoterieCache
                    .instance
                    .getCoterie(CoterieFragment.getCoterieId(fragment)) ?: return
                val me = coterie.me ?: return
                // An already enrolled user goes straight to the live without fetching sign info.
                if (data.enroll) {
                    (fragment.context as AppCompatActivity).liveCardRedirectTo(
                        CoterieFragment.getCoterieId(fragment),
                        me.id,
                        data.liveId!!
                    )
                } else {
                    (fragment.context as AppCompatActivity).getLiveSignInfo(
                        data.liveId!!,
                        success = {
                            if (it.chargeMode == 1 &&
                                (data.broadcastStatus == 2 ||
                                    data.broadcastStatus == 4)
                            ) {
                                (fragment.context as AppCompatActivity).liveCardRedirectTo(
                                    CoterieFragment.getCoterieId(fragment),
                                    me.id,
                                    data.liveId!!
                                )
                                // For chargeMode 1 with broadcastStatus 2 or 4, the user is
                                // redirected without enrolling, and none of the steps below run.
                                return@getLiveSignInfo
                            }
                            if (it.enroll) {
                                // The server already reports enrollment, so only the local flag
                                // and the row change. The row index is found by searching the
                                // adapter items for this same object.
                                data.enroll = true
                                CoterieFragment
                                    .getFeedAdapter(fragment)
                                    .notifyItemChanged(CoterieFragment.getFeedAdapter(fragment).getItems().indexOf(data))
                            } else {
                                // chargeMode 2 goes through payment; any other mode signs up
                                // directly in the else branch.
                                if (it.chargeMode == 2) {
                                    // Check user bind phone
                                    if ((fragment.context as AppCompatActivity).redirectToBindPhoneIfNeeded()) return@getLiveSignInfo
                                    // This is reached only when redirectToBindPhoneIfNeeded
                                    // returned false. A new dialog is built on every such click.
                                    val payDialog = PayDialog.newInstance()
                                    payDialog.description = string(R.string.pay_dialog_tuo_ta_title)
                                    // The price from the sign info reaches the dialog through the
                                    // object that onPageError() returns.
                                    payDialog.onPageError().price = it.price
                                    // After payment, the dialog is dismissed and sign-up runs with
                                    // the same chargeMode. Its success block marks the item
                                    // enrolled and redraws the row.
                                    payDialog.setOnPayCallback { _, _ ->
                                        payDialog.dismiss()
                                        // With no logged-in user, no sign-up happens, although the
                                        // dialog has already been dismissed.
                                        SessionStore.UserStore.user?.let { user ->
                                            (payDialog.context as AppCompatActivity).signUpLive(
                                                data.liveId!!,
                                                me.id,
                                                user.id,
                                                CoterieFragment.getCoterieId(fragment),
                                                it.chargeMode
                                            ) {
                                                data.enroll = true
                                                CoterieFragment
                                                    .getFeedAdapter(fragment)
                                                    .notifyItemChanged(
                                                        CoterieFragment.getFeedAdapter(fragment).getItems().indexOf(data)
                                                    )
                                            }
                                        }
                                    }
                                    // The dialog is shown in the fragment's child fragment manager
                                    // under the tag payDialog.
                                    payDialog.show(fragment.childFragmentManager, "payDialog")
                                } else {
                                    // User is not enrolled
                                    SessionStore.UserStore.user?.let { user ->
                                        (fragment.context as AppCompatActivity).signUpLive(
                                            data.liveId!!,
                                            me.id,
                                            user.id,
                                            CoterieFragment.getCoterieId(fragment),
                                            it.chargeMode
                                        ) {
                                            // When a direct sign-up succeeds, the same flag update
                                            // and row redraw run as on the paid path.
                                            data.enroll = true
                                            CoterieFragment
                                                .getFeedAdapter(fragment)
                                                .notifyItemChanged(
                                                    CoterieFragment.getFeedAdapter(fragment).getItems().indexOf(data)
                                                )
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }

            // Tapping the card body opens the live whatever the enroll state, after the same
            // coterie and member checks as the action button.
            R.id.liveListContainerView -> {
                if (data == null) return
                val coterie = SingleCoterieCache
                    .instance
                    .getCoterie(CoterieFragment.getCoterieId(fragment)) ?: return
                val me = coterie.me ?: return

                (fragment.context as AppCompatActivity).liveCardRedirectTo(
                    CoterieFragment.getCoterieId(fragment),
                    me.id,
                    data.liveId!!
                )
            }

            else -> {
            }
        }
    }
}
