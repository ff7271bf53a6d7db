// Stand-in for the shrunk helper that makes the recording channel.
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public class i_2 {

    public static final String CHANNEL_ID = "recording";

    public static NotificationChannel a(CharSequence name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }
}
