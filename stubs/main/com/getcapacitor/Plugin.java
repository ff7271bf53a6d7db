// Stand-in for Capacitor's Plugin: the base of the app's plugins, which BridgeActivity creates,
// and the events they send to the web page (addListener is the web page's side).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    Activity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, JSObject> retained = new HashMap<>();

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    public void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsumed, an event nobody listens to is kept for the first listener. */
    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> targets;
        synchronized (this) {
            targets = listeners.containsKey(eventName) ? new ArrayList<>(listeners.get(eventName)) : null;
            if (targets == null && retainUntilConsumed) {
                retained.put(eventName, data);
            }
        }
        if (targets != null) {
            for (Consumer<JSObject> listener : targets) {
                listener.accept(data);
            }
        }
    }

    public void addListener(String eventName, Consumer<JSObject> listener) {
        JSObject kept;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
            kept = retained.remove(eventName);
        }
        if (kept != null) {
            listener.accept(kept);
        }
    }
}
