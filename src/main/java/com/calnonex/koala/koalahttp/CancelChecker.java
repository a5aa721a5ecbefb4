package com.calnonex.koala.koalahttp;

/**
 * Checked on the worker thread just before the network call is made.
 */
public abstract class CancelChecker {

    /**
     * 返回 true 时跳过网络请求
     */
    public abstract boolean isCancelled();

}
