// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.team.model.MemberChangeAttachment,
// a team notification telling which accounts were invited or removed.
package com.netease.nimlib.sdk.team.model;

import java.util.ArrayList;
import java.util.Map;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

public class MemberChangeAttachment extends NotificationAttachment {
    private final ArrayList<String> targets;
    private final Map<String, Object> extension;

    public MemberChangeAttachment(NotificationType type, ArrayList<String> targets, Map<String, Object> extension) {
        super(type);
        this.targets = targets;
        this.extension = extension;
    }

    public ArrayList<String> getTargets() {
        return targets;
    }

    public Map<String, Object> getExtension() {
        return extension;
    }
}
