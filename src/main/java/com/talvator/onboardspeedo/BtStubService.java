/*
 * Foreground service with no binding that shows a toast when it is created and destroyed. Unlike
 * BleScannerService, onCreate calls startForeground with a notification on MainActivity's channel
 * at every API level.
 */
package com.talvator.onboardspeedo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

public class BtStubService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Toast.makeText(this, "The new Service was Created", Toast.LENGTH_LONG).show();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  MainActivity.CHANNEL_ID);
        builder.setContentTitle("BtStub Service");
        builder.setSmallIcon(R.drawable.logo);
        Notification notification = builder.build();
        int NOTIFICATION_ID = 1;
        // Uses notification id 1, the same id BleScannerService uses for its foreground
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }
    @Override
    public void onDestroy() {
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
        super.onDestroy();
    }
}
