// Stand-in for the renamed androidx helper that starts a foreground service with its type (ServiceCompat.startForeground).
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class x_2 {
    private x_2() {
    }

    /** Starts the service in the foreground as a media projection service. */
    public static void q(Service service, int id, Notification notification) {
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
