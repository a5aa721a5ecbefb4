/*
 * Helpers for query strings and for reading a listener's result type.
 */
package com.calnonex.koala.koalahttp;

import com.calnonex.koala.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

class RequestUtils {

    /**
     * Joins entries as key=value with & in the map's iteration order, encoding values as UTF-8.
     * {n: "1", q: "a b"} can give n=1&q=a+b, and an empty map gives null.
     */
    static String encodeParams(Map<String,String> params){
        String result = null;
        for (Map.Entry<String, String> entry : params.entrySet()){
            try {
                if (result == null) {
                    result = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }else {
                    result = result + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the first type argument of the listener's direct superclass, as in new
     * KoalaTaskListener<Foo, Req>() {}. A listener whose direct superclass isn't parameterized
     * yields null, and a generic argument such as List<Foo> fails the Class cast.
     */
    static <T, K extends BaseRequest> Class getResultClass(KoalaTaskListener<T, K> listener) {
        if (listener == null) {
            return null;
        }
        Class<?> mClass = listener.getClass();
        Type type = mClass.getGenericSuperclass();
        if (type == null || !(type instanceof ParameterizedType)) {
            return null;
        }
        Class cls = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        if(cls != null) {
            return cls;
        }else {
            return null;
        }
    }

}
