// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.MsgService.
// Local queries read the logged-in account's own copy of each session; pulls read the server's.
package com.netease.nimlib.sdk.msg;

import java.util.List;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

public interface MsgService {
    void registerCustomAttachmentParser(MsgAttachmentParser parser);

    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    InvocationFuture<Void> revokeMessage(IMMessage message);

    /** Stores a message in the logged-in account's copy only; notify tells the receive observers. */
    InvocationFuture<Void> saveMessageToLocalEx(IMMessage message, boolean notify, long time);

    /** Saves status, attachment and local extension of a stored message. */
    void updateIMMessage(IMMessage message);

    void deleteChattingHistory(IMMessage message);

    void clearChattingHistory(String account, SessionTypeEnum sessionType);

    /** Messages older than the anchor (an empty message of time 0 anchors at the newest), newest first unless asc. */
    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    /** As queryMessageListEx but from the server's history, newest first, down to toTime (0: no limit). */
    InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit, QueryDirectionEnum direction, boolean persist);

    List<RecentContact> queryRecentContactsBlock();

    void clearUnreadCount(String account, SessionTypeEnum sessionType);
}
