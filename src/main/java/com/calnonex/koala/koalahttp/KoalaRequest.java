/*
 * Carries one network request from building to delivery. RequestBuilder collects the id,
 * BaseRequest and listener, and execute queues a RequestTask on KoalaHttpClient. That task runs
 * doRequest, sets string fields on the parsed result, then hands everything to the listener's
 * dispatch. doRequest leaves the status and body in fields, and reports failures to
 * RequestRegistry, using negative codes for local errors.
 */
package com.calnonex.koala.koalahttp;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calnonex.koala.request.BaseRequest;
import com.calnonex.koala.request.RequestRegistry;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class KoalaRequest {

    /**
     * HTTP status, or 0 before a response, -1 cancelled, -2 unparsable body, -3 no response, -4
     * exception.
     */
    private int responseCode = 0;

    private String responseBody = "";

    /**
     * Task key in KoalaHttpClient; when empty, build uses the MD5 of the URL, so such requests to
     * one URL share an id.
     */
    private String id;

    BaseRequest request;

    KoalaTaskListener listener;

    CancelChecker cancelChecker;

    private HashMap<String, String> fieldValues;

    private KoalaRequest(RequestBuilder builder) {
        this.id = builder.id;
        this.request = builder.request;
        this.listener = builder.listener;
        this.cancelChecker = builder.cancelChecker;
        this.fieldValues = builder.fieldValues;
    }

    public void execute() {
        KoalaHttpClient.getInstance().submit(new RequestTask(id, this) {
            @Override
            protected void onExecute() {
                // Checked when the task runs, not when it is queued. A cancelled request still
                // reaches the listener with a null result, code -1 and an empty body, and
                // RequestRegistry is not told.
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    if (listener != null) {
                        responseCode = -1;
                        listener.dispatch(null, KoalaRequest.this.request, responseCode, responseBody);
                    }
                    return;
                }
                // Null when there is no listener or its class isn't parameterized; the request
                // still runs, but nothing is parsed.
                Class clazz = RequestUtils.getResultClass(listener);
                Object result = doRequest(clazz);
                // field赋值
                injectFields(clazz, result);
                if (listener != null) {
                    listener.dispatch(result, KoalaRequest.this.request, responseCode, responseBody);
                }
            }
        });
    }

    public void executePost(){
        this.request.method = KoalaRequestType.POST;
        execute();
    }


    /**
     * 给对象的字段赋值
     *
     * @param clazz 返回对象字节码
     * @param result 返回对象
     */
    private void injectFields(Class clazz, Object result) {
        // getField finds only public fields. A missing field, a null result or class, or a
        // non-String field throws, is printed, and skips the remaining entries.
        try {
            if (fieldValues.size() > 0){
                for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
                    Field f = clazz.getField(entry.getKey());
                    f.setAccessible(true);
                    f.set(result, entry.getValue());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private <T> T doRequest(Class<T> clazz) {
        T result = null;
        Response response = null;
        try {
            KoalaLogger.getInstance().logObject("Request id = " + id, request);
            response = RequestExecutor.getInstance().execute(request);
            if (response != null && response.body() != null) {
                responseCode = response.code();
                responseBody = response.body().string();
                KoalaLogger.getInstance().logText("Response String id = " + id, responseBody);
                response.close();
                if (response.isSuccessful()) {
                    // A 2xx with an empty body, or with no result class, leaves the result null
                    // with the real status and reports nothing.
                    if (clazz != null && !TextUtils.isEmpty(responseBody)) {
                        result = JsonUtil.fromJson(clazz, responseBody);
                        if (result == null) {
                            responseCode = -2;
                            RequestRegistry.notifyCallback(responseCode, responseBody, request);
                        }
                    }
                } else {
                    RequestRegistry.notifyCallback(responseCode, responseBody, request);
                }
            } else {
                responseCode = -3;
                RequestRegistry.notifyCallback(responseCode, "NO_RESPONSE", request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseCode = -4;
            RequestRegistry.notifyCallback(responseCode, "NETWORK_ERROR", request);
        }
        return result;
    }

    public static class RequestBuilder {

        private String id;
        private BaseRequest request;
        private KoalaTaskListener listener;
        private CancelChecker cancelChecker;
        private HashMap<String, String> fieldValues = new HashMap<>();

        public RequestBuilder() {
        }

        public RequestBuilder setId(String id){
            this.id = id;
            return this;
        }

        public RequestBuilder setRequest(BaseRequest request) {
            this.request = request;
            return this;
        }

        public RequestBuilder setListener(@NonNull KoalaTaskListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * When no id was set, request must already be set, because its URL is hashed here.
         */
        public KoalaRequest build() {
            if (TextUtils.isEmpty(id)){
                id = Md5Util.md5(request.url);
            }
            return new KoalaRequest(this);
        }

    }

}
