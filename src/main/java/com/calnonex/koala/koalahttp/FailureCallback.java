/*
 * Callback for a failed request, given its code, message and request.
 */
package com.calnonex.koala.koalahttp;

import com.calnonex.koala.request.BaseRequest;

public interface FailureCallback {

    /**
     * 请求失败回调
     */
    void onFailure(int code, String message, BaseRequest request);

}
