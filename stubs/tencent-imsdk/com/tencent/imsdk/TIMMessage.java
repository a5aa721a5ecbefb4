// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMMessage.
// Sender, time and conversation are set when the message is sent (see TimServer).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<>();
    String msgId = "";
    String sender = "";
    String senderNickname = "";
    TIMGroupMemberInfo senderGroupMemberProfile;
    boolean self = true;
    long timestamp = System.currentTimeMillis() / 1000;
    TIMConversation conversation;

    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public int getElementCount() {
        return elements.size();
    }

    public String getMsgId() {
        return msgId;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        return senderGroupMemberProfile;
    }

    public boolean isSelf() {
        return self;
    }

    /** Seconds since the epoch. */
    public long timestamp() {
        return timestamp;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    /** The same elements as another account receives the message. */
    TIMMessage copyFor(String viewer) {
        TIMMessage c = new TIMMessage();
        c.elements.addAll(elements);
        c.msgId = msgId;
        c.sender = sender;
        c.senderNickname = senderNickname;
        c.senderGroupMemberProfile = senderGroupMemberProfile;
        c.self = sender.equals(viewer);
        c.timestamp = timestamp;
        c.conversation = conversation;
        return c;
    }
}
