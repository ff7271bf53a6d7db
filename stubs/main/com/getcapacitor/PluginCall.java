// Stand-in for Capacitor's PluginCall: one call of the web page, its options and its outcome,
// which the caller can wait for since a plugin may answer on another thread.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.has(name) ? data.optString(name) : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.has(name) ? data.optInt(name) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
        done.countDown();
    }

    public void reject(String message) {
        errorMessage = message;
        done.countDown();
    }

    /** Waits for resolve or reject; false when neither came in time. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return done.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** What resolve gave, or null. */
    public JSObject getResult() {
        return result;
    }

    /** What reject gave, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
