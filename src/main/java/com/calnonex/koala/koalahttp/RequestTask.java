/*
 * Runnable that runs onExecute and then frees its id in KoalaHttpClient.
 */
package com.calnonex.koala.koalahttp;

abstract class RequestTask implements Runnable {

    String id;
    KoalaRequest request;

    RequestTask(String id, KoalaRequest request) {
        this.id = id;
        this.request = request;
    }

    protected abstract void onExecute();

    @Override
    public void run() {
        // If onExecute throws, the id is not removed.
        onExecute();
        KoalaHttpClient.getInstance().remove(id);
    }
}
