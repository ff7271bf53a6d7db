// Stand-in for the app's foreground helper on API 29 and up.
package x;

import android.app.Notification;
import android.app.Service;

public class y_2 {

    public static void a(Service service, Notification notification, int type) {
        service.startForeground(40532, notification, type);
    }
}
