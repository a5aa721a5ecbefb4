// Stand-in for the NetEase NIM SDK (not served by Maven Central): the message object behind
// com.netease.nimlib.sdk.msg.model.IMMessage. Each account keeps its own copies (see NimServer).
package com.netease.nimlib.standin;

import java.util.HashMap;
import java.util.Map;

import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class NimMessageImpl implements IMMessage {
    private String uuid;
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private String content;
    private long time;
    private MsgTypeEnum msgType;
    private MsgDirectionEnum direct;
    private MsgStatusEnum status;
    private MsgAttachment attachment;
    private Map<String, Object> localExtension;
    private Map<String, Object> remoteExtension;
    private CustomMessageConfig config;
    private String pushContent;
    private Map<String, Object> pushPayload;

    NimMessageImpl(String uuid, String sessionId, SessionTypeEnum sessionType, String fromAccount, long time, MsgTypeEnum msgType) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.fromAccount = fromAccount;
        this.time = time;
        this.msgType = msgType;
        this.direct = MsgDirectionEnum.Out;
        this.status = MsgStatusEnum.sending;
    }

    /** A copy of the same message; maps are copied, an image attachment too, other attachments are shared. */
    NimMessageImpl copy() {
        NimMessageImpl c = new NimMessageImpl(uuid, sessionId, sessionType, fromAccount, time, msgType);
        c.content = content;
        c.direct = direct;
        c.status = status;
        c.attachment = attachment instanceof ImageAttachment ? new ImageAttachment((ImageAttachment) attachment) : attachment;
        c.localExtension = localExtension == null ? null : new HashMap<>(localExtension);
        c.remoteExtension = remoteExtension == null ? null : new HashMap<>(remoteExtension);
        c.config = config;
        c.pushContent = pushContent;
        c.pushPayload = pushPayload == null ? null : new HashMap<>(pushPayload);
        return c;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        return direct;
    }

    void setDirect(MsgDirectionEnum direct) {
        this.direct = direct;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    @Override
    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public Map<String, Object> getLocalExtension() {
        return localExtension;
    }

    @Override
    public void setLocalExtension(Map<String, Object> localExtension) {
        this.localExtension = localExtension;
    }

    @Override
    public Map<String, Object> getRemoteExtension() {
        return remoteExtension;
    }

    @Override
    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        this.remoteExtension = remoteExtension;
    }

    @Override
    public CustomMessageConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(CustomMessageConfig config) {
        this.config = config;
    }

    @Override
    public String getPushContent() {
        return pushContent;
    }

    @Override
    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    @Override
    public Map<String, Object> getPushPayload() {
        return pushPayload;
    }

    @Override
    public void setPushPayload(Map<String, Object> pushPayload) {
        this.pushPayload = pushPayload;
    }

    @Override
    public String toString() {
        return "IMMessage(" + uuid + ", " + msgType + ", from " + fromAccount + " in " + sessionId + ")";
    }
}
