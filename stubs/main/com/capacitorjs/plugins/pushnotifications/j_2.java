// Stand-in for the shrunk helper that gives a notification builder on the recording channel.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Notification;
import android.content.Context;

public class j_2 {

    public static Notification.Builder a(Context context) {
        return new Notification.Builder(context, i_2.CHANNEL_ID);
    }
}
