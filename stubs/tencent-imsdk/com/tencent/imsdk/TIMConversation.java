// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMConversation.
package com.tencent.imsdk;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** Sends into the group; the callback gets the sent message. */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<? super TIMMessage> callback) {
        TimServer.get().send(this, msg, callback);
    }
}
