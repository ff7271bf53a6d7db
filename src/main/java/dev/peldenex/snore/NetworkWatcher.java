/*
 * Network callback whose onAvailable moves onto the service's handler, so the service's fields
 * change on that one thread.
 */
package dev.peldenex.snore;

import android.net.ConnectivityManager;
import android.net.Network;

/** 네트워크가 다시 잡히면 백오프를 기다리지 않고 곧바로 재연결한다. */
public class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    private final PushFallbackService service;

    public NetworkWatcher(PushFallbackService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.handler.post(() -> {
            if (service.stopped) return;
            // Drops any scheduled backoff reconnect, along with every other pending message on
            // that handler, before resetting the delay to 2 s and connecting.
            service.handler.removeCallbacksAndMessages(null);
            service.reconnectDelaySec = 2;
            service.connect();
        });
    }
}
