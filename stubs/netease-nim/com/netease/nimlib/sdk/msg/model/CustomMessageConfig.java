// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.model.CustomMessageConfig
// (push options; kept on the message, no push is sent).
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * Only enablePushNick is kept; the SDK's config also has switches such as enablePush and
 * enableUnreadCount.
 */
public class CustomMessageConfig implements Serializable {
    public boolean enablePushNick = true;
}
