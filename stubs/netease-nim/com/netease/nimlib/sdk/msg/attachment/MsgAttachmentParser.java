// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser,
// which turns a custom message's attachment JSON back into an object.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachmentParser extends Serializable {
    MsgAttachment parse(String attach);
}
