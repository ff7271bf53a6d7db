/*
 * Holds the foreground-service steps. startService fills an intent with a plugin call's string
 * options and starts it. startForeground promotes a service with notification id 71, typed as
 * microphone from API 30.
 */
package dev.peldenex.snore;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.getcapacitor.PluginCall;

public final class ForegroundHelper {

    @TargetApi(29)
    public static void startForeground(Service service, Notification notification) {
        int type = Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        service.startForeground(71, notification, type);
    }

    /** Starts a plugin's foreground service with the call's string options of these keys as extras. */
    public static void startService(Context context, Intent intent, PluginCall call, String... keys) {
        for (String key : keys) {
            intent.putExtra(key, call.getString(key));
        }
        // From API 26 a background start must go through startForegroundService, after which the
        // service has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
