/*
 * Posts one SessionUnreadTimeParams per recent contact, with its id, unread count and time, on the
 * default EventBus. An empty list posts nothing.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.dispatch.SessionUnreadTimeParams
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.RecentContact
import org.greenrobot.eventbus.EventBus

class OnRecentObserver : Observer<List<RecentContact>> {
    override fun onEvent(t : List<RecentContact>) {
        for (recentContact in t) {
            val sessionID = recentContact.contactId
            val unread = recentContact.unreadCount
            val ts = recentContact.time
            EventBus.getDefault().post(SessionUnreadTimeParams(sessionID,unread,ts))
        }
    }
}
