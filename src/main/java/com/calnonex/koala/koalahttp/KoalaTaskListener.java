/*
 * Delivers a finished request's result to subclass code on a chosen thread. dispatch, called from
 * KoalaRequest's task, posts to the main looper, calls straight through, or resubmits to
 * KoalaHttpClient. The MAIN and BACKGROUND paths first find the object enclosing the listener.
 * They drop delivery when that object is a detached Fragment or a destroyed Activity.
 */
package com.calnonex.koala.koalahttp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.calnonex.koala.request.BaseRequest;

import java.lang.reflect.Field;

public abstract class KoalaTaskListener<T, K extends BaseRequest> {

    /**
     * Where dispatch runs the callbacks; SYNC means the thread that finished the request.
     */
    public enum MODE {
        MAIN, //主线程
        SYNC, //同步
        BACKGROUND  //子线程中运行
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private MODE mode = MODE.MAIN;

    /**
     * Follows the first field whose name contains this$, the outer-instance reference. this$0
     * holds the enclosing top-level instance and is returned, while deeper names such as this$1
     * are followed again. An anonymous listener inside an Activity method thus yields that
     * Activity, and an object with no such field is returned as is.
     */
    private Object resolveOuter(Object o) throws IllegalAccessException {
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getName().contains("this$")) {
                f.setAccessible(true);
                Object nestObj = f.get(o);
                if (f.getName().equals("this$0")) {
                    return nestObj;
                } else {
                    return resolveOuter(nestObj);
                }
            }
        }
        return o;
    }

    /**
     * Runs on the task thread after the request; onStart is invoked right before onResponse at
     * delivery time, not when the request begins.
     */
    void dispatch(T result, K request, int responseCode, String responseBody) {
        switch (mode) {
            case MAIN: {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If reflection fails, the error is printed and delivery still happens;
                        // lifecycle checks apply only to whatever resolveOuter returned.
                        try {
                            Object o = resolveOuter(KoalaTaskListener.this);
                            if (o instanceof Fragment) {
                                if (!((Fragment) o).isAdded()) {
                                    return;
                                }
                            }
                            if (o instanceof android.app.Fragment) {
                                if (!((android.app.Fragment) o).isAdded()) {
                                    return;
                                }
                            }
                            if (o instanceof Activity) {
                                if (((Activity) o).isDestroyed()) {
                                    return;
                                }
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        KoalaTaskListener.this.onStart();
                        KoalaTaskListener.this.onResponse(result, request, responseCode, responseBody);
                    }
                });
                break;
            }
            // No lifecycle check here: callbacks run on the request thread even if the screen is
            // gone.
            case SYNC: {
                onStart();
                onResponse(result, request, responseCode, responseBody);
                break;
            }
            case BACKGROUND: {
                // A plain Runnable, not a RequestTask, so this extra job removes no id from
                // KoalaHttpClient.
                KoalaHttpClient.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Object o = resolveOuter(KoalaTaskListener.this);
                            if (o instanceof Fragment) {
                                if (!((Fragment) o).isAdded()) {
                                    return;
                                }
                            }
                            if (o instanceof android.app.Fragment) {
                                if (!((android.app.Fragment) o).isAdded()) {
                                    return;
                                }
                            }
                            if (o instanceof Activity) {
                                if (((Activity) o).isDestroyed()) {
                                    return;
                                }
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        KoalaTaskListener.this.onStart();
                        KoalaTaskListener.this.onResponse(result, request, responseCode, responseBody);
                    }
                });
                break;
            }
        }
    }

    protected void onStart() {

    }

    protected abstract void onResponse(T object, K request, int responseCode, String responseBody);

}
