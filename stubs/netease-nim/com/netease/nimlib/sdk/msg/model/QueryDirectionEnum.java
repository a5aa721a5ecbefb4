// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.model.QueryDirectionEnum.
package com.netease.nimlib.sdk.msg.model;

public enum QueryDirectionEnum {
    /**
     * Only QUERY_OLD; the SDK also has QUERY_NEW, for reading newer messages.
     */
    QUERY_OLD
}
