// Stand-in for the Aliyun VOD player (not served by Maven Central, and native): com.aliyun.player.bean.ErrorInfo (never reported here).
package com.aliyun.player.bean;

public class ErrorInfo {
    private final int code;
    private final String msg;

    public ErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + code + ", " + msg + ")";
    }
}
