package dev.peldenex.snore;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;

public final class ForegroundHelper {

    @TargetApi(29)
    public static void startForeground(Service service, Notification notification) {
        int type = Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        service.startForeground(71, notification, type);
    }
}
