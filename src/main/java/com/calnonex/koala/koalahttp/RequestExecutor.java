/*
 * Turns a BaseRequest into an OkHttp request and runs it through PendingCall on the caller's
 * thread. buildCall sets a no-cache header and copies headers, then picks a body by method. GET
 * moves params into the query string. POST, PUT, PATCH and DELETE share one rule: a non-null obj
 * becomes a JSON body; otherwise params form a URL-encoded form, or a multipart form when
 * attachments exist. The request is tagged with the MD5 of its final URL.
 */
package com.calnonex.koala.koalahttp;

import androidx.annotation.NonNull;

import com.calnonex.koala.request.BaseRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class RequestExecutor {

    private static RequestExecutor instance;

    private RequestExecutor() {
    }

    static RequestExecutor getInstance() {
        if (instance == null) {
            synchronized (RequestExecutor.class) {
                if (instance == null) {
                    instance = new RequestExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks until the response arrives; the caller owns the returned Response and must close it.
     */
    Response execute(@NonNull BaseRequest request) throws IOException {
        PendingCall call = buildCall(request.url, request);
        return call != null ? call.execute() : null;
    }

    /**
     * headers must be non-null. params must be non-null for GET and for bodies without obj, and
     * extras must be non-null for those bodies, since size or entrySet is called on each.
     */
    private PendingCall buildCall(String url, BaseRequest request) {
        Map params = request.params;
        Map<String, String> headers = request.headers;
        List<BaseRequest.Attachment> attachments = request.extras;

        final Request.Builder builder =
                new Request.Builder();
        //关闭缓存
        builder.header("Cache-Control", "no-cache");
        // Applied after the no-cache header, so a Cache-Control entry here replaces it; header
        // keeps only the last value for a name.
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // Keys are appended unencoded and values URL-encoded, so {q: "a b"} turns url into
        // url?q=a+b. A null method matches no branch and goes out as an OkHttp GET without params.
        if (request.method == KoalaRequestType.GET) {
            if (params.size() > 0) {
                url += "?" + RequestUtils.encodeParams(params);
            }
        } else if (request.method == KoalaRequestType.POST) {
            // obj wins over params and attachments: it is serialized with Gson and sent as UTF-8
            // JSON.
            if (request.obj != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtil.toJson(request.obj));
                builder.post(body);
            } else {
                RequestBody body;
                // No attachments means a URL-encoded form; otherwise multipart carries the file
                // parts.
                if (attachments.size() == 0) {
                    final FormBody.Builder bodyBuilder = new FormBody.Builder();
                    // Entries with a null key or value are skipped; a non-String key or value
                    // throws ClassCastException, which KoalaRequest reports as -4.
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.add((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    body = bodyBuilder.build();
                } else {
                    final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    // FORM makes the body multipart/form-data.
                    bodyBuilder.setType(MultipartBody.FORM);
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    // Each attachment becomes a file part named by key, carrying its filename and
                    // body.
                    for (BaseRequest.Attachment attachment : attachments) {
                        bodyBuilder.addFormDataPart(attachment.key, attachment.filename, attachment.body);
                    }
                    body = bodyBuilder.build();
                }
                builder.post(body);
            }
        } else if (request.method == KoalaRequestType.PUT) {
            if (request.obj != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtil.toJson(request.obj));
                builder.put(body);
            } else {
                RequestBody body;
                if (attachments.size() == 0) {
                    final FormBody.Builder bodyBuilder = new FormBody.Builder();
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.add((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    body = bodyBuilder.build();
                } else {
                    final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    for (BaseRequest.Attachment attachment : attachments) {
                        bodyBuilder.addFormDataPart(attachment.key, attachment.filename, attachment.body);
                    }
                    body = bodyBuilder.build();
                }
                builder.put(body);
            }
        } else if (request.method == KoalaRequestType.PATCH) {
            if (request.obj != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtil.toJson(request.obj));
                builder.patch(body);
            } else {
                RequestBody body;
                if (attachments.size() == 0) {
                    final FormBody.Builder bodyBuilder = new FormBody.Builder();
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.add((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    body = bodyBuilder.build();
                } else {
                    final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    for (BaseRequest.Attachment attachment : attachments) {
                        bodyBuilder.addFormDataPart(attachment.key, attachment.filename, attachment.body);
                    }
                    body = bodyBuilder.build();
                }
                builder.patch(body);
            }
        } else if (request.method == KoalaRequestType.DELETE) {
            if (request.obj != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtil.toJson(request.obj));
                builder.delete(body);
            } else {
                RequestBody body;
                if (attachments.size() == 0) {
                    final FormBody.Builder bodyBuilder = new FormBody.Builder();
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.add((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    body = bodyBuilder.build();
                } else {
                    final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            bodyBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    for (BaseRequest.Attachment attachment : attachments) {
                        bodyBuilder.addFormDataPart(attachment.key, attachment.filename, attachment.body);
                    }
                    body = bodyBuilder.build();
                }
                builder.delete(body);
            }
        }
        // The tag is the MD5 of the final URL, so for GET it includes the query string.
        builder.tag((Object) Md5Util.md5(url));
        // Set after the GET branch because that branch rewrites url; an invalid URL throws
        // IllegalArgumentException here.
        builder.url(url);
        Request okRequest = builder.build();
        // The call is not started yet; PendingCall.execute runs it.
        return new PendingCall(okRequest);
    }

}
