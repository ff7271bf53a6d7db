// Stand-in for the app's foreground helper on API 34 and up; the call is the same as on 29.
package x;

import android.app.Notification;
import android.app.Service;

public class z_2 {

    public static void a(Service service, Notification notification, int type) {
        y_2.a(service, notification, type);
    }
}
