/*
 * Posts LoginStatusParams(true) on the default EventBus when the login sync status is
 * SYNC_COMPLETED. Other statuses post nothing, so false is never posted here.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.dispatch.LoginStatusParams
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import org.greenrobot.eventbus.EventBus

class OnSyncStatusObserver : Observer<LoginSyncStatus> {
    override fun onEvent(status: LoginSyncStatus) {
        if (status == LoginSyncStatus.SYNC_COMPLETED) {
            EventBus.getDefault().post(LoginStatusParams(true))
        }
    }
}
