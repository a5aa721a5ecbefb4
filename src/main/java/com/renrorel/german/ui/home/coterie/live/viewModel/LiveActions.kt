/*
 * Activity extension functions that call the live repository and act on its results: fetching sign
 * info, signing up, resolving where a live card leads, and entering a live session. Each builds a
 * new repository, subscribes, and hands the disposable to the activity-bound helper.
 * liveCardRedirectTo can fall through to accessLive, which passes the response to
 * AccessLiveResponseHandler. Errors from every call go to empty handler objects, so failures show
 * no message.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.coterie.live.ReplayLiveActivity
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveBody
import com.renrorel.german.ui.home.coterie.live.data.LiveAccessRepository as LiveRepository
import com.renrorel.german.ui.home.coterie.live.data.LiveSignInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog

fun AppCompatActivity.getLiveSignInfo(
    liveId: String,
    success: (signInfo: LiveSignInfo) -> Unit
) {
    val liveSignRepo = LiveRepository()

    val disposable =
        liveSignRepo.getLiveSignInfo(liveId
        ).subscribe(
            { signInfo ->

                success.invoke(signInfo)

            }, { SignInfoErrorIgnorer.onError(it) })


    disposable.bindToActivityLifecycle(this)
}

fun AppCompatActivity.sighUpLive(
    liveId: String,
    memberId: String,
    userId: String,
    identifier: String,
    price: Int,
    success: () -> Unit
) {
    val liveSignRepo =
        LiveRepository()

    // The three lambdas are the item, error and completion handlers; items are discarded, and the
    // success toast and callback run only on completion, not on any emitted item.
    val disposable =
        liveSignRepo.sighUpLive(
            liveId,
            memberId,
            userId,
            identifier,
            price
        ).subscribe(
            { VoidSuccessIgnorer.onSuccess(it) }, { SignUpErrorIgnorer.onError(it) }
        ) {
            ToastUtils.showSuccessToast(getAppString(R.string.live_sign_up_success))

            success.invoke()

        }

    disposable.bindToActivityLifecycle(this)
}

fun AppCompatActivity.liveCardRedirectTo(
    identifier: String,
    memberId: String,
    liveId: String
) {

    val body = AccessLiveBody(memberId, liveId)
    val disposable = LiveRepository().liveCardRedirectTo(body).subscribe(
        {
            // Redirect 1 opens the editor or the join dialog, 2 enters the session through
            // accessLive, 3 opens the replay; any other value does nothing.
            when (it.redirect) {
                1 -> {

                    // getCoterie can give null when nothing is cached for identifier, and that
                    // also leads to the join dialog.
                    val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                    if (coterie?.me != null) {
                        CreateLiveActivity.openLiveEditor(
                            this,
                            identifier,
                            liveId
                        )
                    } else {
                        this.showJoinSpaceDialog(
                            identifier
                        )

                    }

                }
                2 -> {

                    accessLive(identifier, memberId, liveId)

                }
                3 -> {

                    ReplayLiveActivity.start(this, identifier, liveId)

                }
            }

        }, { CardRedirectErrorIgnorer.onError(it) }
    )

    disposable.bindToActivityLifecycle(this)

}

fun AppCompatActivity.accessLive(
    identifier: String,
    memberId: String,
    liveId: String
) {
    val body =
        AccessLiveBody(memberId, liveId)
    // AccessLiveResponseHandler is the success consumer and decides which screen, if any, opens.
    val disposable = LiveRepository().accessLive(body).subscribe(
        AccessLiveResponseHandler(
            this,
            identifier,
            liveId
        ), { LiveErrorIgnorer.onError(it) }
    )

    disposable.bindToActivityLifecycle(this)
}
