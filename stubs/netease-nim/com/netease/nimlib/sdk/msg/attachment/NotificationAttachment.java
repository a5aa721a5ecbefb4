// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.attachment.NotificationAttachment,
// the attachment of a team notification message.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.nimlib.sdk.msg.constant.NotificationType;

public class NotificationAttachment implements MsgAttachment {
    private final NotificationType type;

    public NotificationAttachment(NotificationType type) {
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("id", type.name()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
