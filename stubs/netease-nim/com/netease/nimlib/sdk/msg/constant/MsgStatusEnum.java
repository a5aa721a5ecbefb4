// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.constant.MsgStatusEnum.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    /**
     * Only these five; the SDK's enum also has draft.
     */
    sending, success, fail, read, unread
}
