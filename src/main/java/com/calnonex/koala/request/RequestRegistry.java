/*
 * Holds process-wide request parameters, headers and failure callbacks keyed by error code, all
 * reached through one lazily created instance; notifyCallback dispatches a reported error to
 * whatever callback was registered for its code.
 */
package com.calnonex.koala.request;

import android.util.SparseArray;

import com.calnonex.koala.koalahttp.FailureCallback;

import java.util.HashMap;
import java.util.Map;

public class RequestRegistry {
    Map<String, String> globalParams = new HashMap<String, String>();
    Map<String, String> headers = new HashMap<String, String>();

    private static RequestRegistry instance;
    private SparseArray<FailureCallback> callbacks = new SparseArray<FailureCallback>();

    private RequestRegistry() {

    }

    /**
     * The outer null test skips the lock once the instance exists; the inner test stops two
     * threads that both saw null from each building an instance.
     */
    static RequestRegistry getInstance() {
        if (instance == null) {
            synchronized (RequestRegistry.class) {
                if (instance == null) {
                    instance = new RequestRegistry();
                }
            }
        }
        return instance;
    }

    public static void addParam(String key, String value) {
        getInstance().globalParams.put(key, value);
    }

    /**
     * A later registration for the same error code replaces the earlier callback.
     */
    public static void registerCallback(int errCode, FailureCallback callback) {
        getInstance().callbacks.put(errCode, callback);
    }

    /**
     * Error codes with no registered callback are ignored.
     */
    public static void notifyCallback(int errCode, String errMsg, BaseRequest request) {
        FailureCallback callback = getInstance().callbacks.get(errCode);
        if (callback != null) {
            callback.onFailure(errCode, errMsg, request);
        }
    }

}
