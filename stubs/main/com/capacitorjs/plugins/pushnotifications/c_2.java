// Stand-in for the shrunk helper that makes the push fallback's connection channel.
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public class c_2 {

    public static NotificationChannel a(CharSequence name) {
        return new NotificationChannel("push_fallback", name, NotificationManager.IMPORTANCE_LOW);
    }
}
