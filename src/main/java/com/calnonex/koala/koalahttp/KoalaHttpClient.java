/*
 * Runs requests and other work on a shared pool of four threads; submit is the only way in, and it
 * also records each RequestTask by its id together with its Future. cancel(owner) walks those
 * records, finds every listener created inside the owner and cancels its task. An entry leaves the
 * records only through cancel or remove(id), so a task stays cancellable until its id is removed.
 */
package com.calnonex.koala.koalahttp;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the Koala requests and their background callbacks on a worker pool, and keeps the pending requests by id so
 * that a screen can cancel the ones it started when it goes away.
 */
public class KoalaHttpClient {

    private static KoalaHttpClient instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    private KoalaHttpClient() {
    }

    public static KoalaHttpClient getInstance() {
        if (instance == null) {
            synchronized (KoalaHttpClient.class) {
                if (instance == null) {
                    instance = new KoalaHttpClient();
                }
            }
        }
        return instance;
    }

    void submit(Runnable runnable) {
        if (runnable instanceof RequestTask) {
            RequestTask task = (RequestTask) runnable;
            // A second task whose id is already recorded replaces the entry, so cancel then
            // reaches only the later task's future.
            pending.put(task.id, new Pending(task, executor.submit(runnable)));
        } else {
            executor.submit(runnable);
        }
    }

    void remove(String id) {
        pending.remove(id);
    }

    /**
     * Cancels the pending requests whose listener belongs to the given owner (an activity, a fragment or a view).
     */
    public void cancel(Object owner) {
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            // Owners are compared by identity, and a null owner matches nothing, not even
            // listeners that have no enclosing instance.
            if (owner != null && owner == outerOf(p.task.request.listener)) {
                // cancel(true) interrupts the worker if the task has started; a task still waiting
                // in the queue never runs.
                p.future.cancel(true);
                it.remove();
            }
        }
    }

    private static Object outerOf(Object listener) {
        if (listener == null) {
            return null;
        }
        // Java inner and anonymous classes keep their enclosing instance in a synthetic field
        // named this$0 or similar; the first such field found is returned, and a listener without
        // one yields null.
        for (Field f : listener.getClass().getDeclaredFields()) {
            if (f.getName().startsWith("this$")) {
                try {
                    f.setAccessible(true);
                    return f.get(listener);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static class Pending {
        final RequestTask task;
        final Future<?> future;

        Pending(RequestTask task, Future<?> future) {
            this.task = task;
            this.future = future;
        }
    }
}
