/*
 * Describes one HTTP call as plain public fields that the request is built from: the URL, the
 * method (POST unless one is given), form params, headers, file parts and a JSON body object. The
 * constructor copies the registry's global params and headers at that moment, so later changes to
 * the registry don't reach requests that already exist.
 */
package com.calnonex.koala.request;

import com.calnonex.koala.koalahttp.KoalaRequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * A request of the Koala client: its URL, method, form params, headers, file attachments and an optional object sent
 * as JSON. Each request starts with the global params and headers of {@link RequestRegistry}.
 */
public class BaseRequest {

    public String url;

    public KoalaRequestType method = KoalaRequestType.POST;

    public Map<String, String> params = new HashMap<>();

    public Map<String, String> headers = new HashMap<>();

    public List<Attachment> extras = new ArrayList<>();

    public Object obj;

    public BaseRequest(String url) {
        this.url = url;
        params.putAll(RequestRegistry.getInstance().globalParams);
        headers.putAll(RequestRegistry.getInstance().headers);
    }

    public BaseRequest(String url, KoalaRequestType method) {
        this(url);
        this.method = method;
    }

    public void AddParam(String key, String value) {
        // A put with an existing key replaces the value, including a global param that the
        // constructor copied in.
        params.put(key, value);
    }

    public void AddHead(String key, String value) {
        headers.put(key, value);
    }

    public void AddAttachment(String key, String filename, RequestBody body) {
        // Parts keep the order they were added in, and the same key may appear more than once.
        extras.add(new Attachment(key, filename, body));
    }

    public static class Attachment {
        public final String key;
        public final String filename;
        public final RequestBody body;

        public Attachment(String key, String filename, RequestBody body) {
            this.key = key;
            this.filename = filename;
            this.body = body;
        }
    }
}
