/*
 * HTTP methods RequestExecutor maps to OkHttp calls; GET puts params in the query.
 */
package com.calnonex.koala.koalahttp;

public enum KoalaRequestType {
    GET,
    POST,
    DELETE,
    PATCH,
    PUT,
    ;
}
