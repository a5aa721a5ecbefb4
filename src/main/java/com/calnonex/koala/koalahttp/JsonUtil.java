/*
 * Shares one Gson instance behind class-level locks for both parsing and serializing.
 */
package com.calnonex.koala.koalahttp;

import android.text.TextUtils;

import com.google.gson.Gson;

class JsonUtil {

    private static Gson gson = new Gson();

    /**
     * Returns null for null or empty input and for any parse exception, which is printed, so
     * callers see both cases as the same null.
     */
    static synchronized <T> T fromJson(Class<T> classOfT, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        T t = null;
        try {
            t = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    static synchronized String toJson(Object target) {
        return gson.toJson(target);
    }

}
