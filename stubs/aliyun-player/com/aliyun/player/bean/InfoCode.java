// Stand-in for the Aliyun VOD player (not served by Maven Central, and native): com.aliyun.player.bean.InfoCode.
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition
}
