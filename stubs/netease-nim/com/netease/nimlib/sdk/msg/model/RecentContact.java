// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.model.RecentContact,
// one session of the logged-in account with its latest message and unread count.
package com.netease.nimlib.sdk.msg.model;

import java.util.Map;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public interface RecentContact {
    String getContactId();

    SessionTypeEnum getSessionType();

    int getUnreadCount();

    long getTime();

    String getRecentMessageId();

    String getContent();

    MsgTypeEnum getMsgType();

    MsgAttachment getAttachment();

    /** The contact's local extension; null until set. */
    Map<String, Object> getExtension();
}
