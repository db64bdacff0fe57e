/*
 * A started, unbound service. Each start builds a NautaInfoData from the "tiemporestante" extra
 * and a java.util.Timer that ticks once a second on its own thread. Each tick decrements that copy
 * and checks it with isLowTime. The first time it is low, the service notifies and broadcasts so
 * the app knows the alert is done. The notificated flag is seeded from the start intent, so an
 * alert raised earlier isn't repeated.
 */
package cu.etecsa.enp_oficial;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import cu.etecsa.enp_oficial.model.NautaInfoData;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the time left down while NautaInfoActivity is paused. It raises the low-time
 * notification once under five minutes, reports it over the local "time" broadcast, and stops at
 * zero or when stopped.
 */
public class UserAccountService extends Service {
    private Timer countdownTimer;
    /**
     * True once the low-time alert has been raised, whether by this service or before it started.
     */
    private boolean notificated;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the time is counted here, so both URLs are null.
        final NautaInfoData accountData = new NautaInfoData(null, null, intent.getStringExtra("tiemporestante"));
        notificated = intent.getBooleanExtra("notificated", false);
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                accountData.Decrement_Time();
                if (!notificated && isLowTime(accountData.GetTimeToString())) {
                    notificated = true;
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NautaInfoActivity.createNotificationChannel(notificationManager);
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(UserAccountService.this, NautaInfoActivity.channelId)
                                    .setContentTitle("Nauta")
                                    .setContentText("A su cuenta le queda menos de 5 minutos")
                                    .setSmallIcon(android.R.drawable.ic_menu_view);
                    // The id is fixed at 1, so a later notify with the same id replaces this
                    // notification.
                    notificationManager.notify(1, builder.build());
                    // Local receivers of "time" learn that the alert has already been shown.
                    LocalBroadcastManager.getInstance(UserAccountService.this)
                            .sendBroadcast(new Intent("time").putExtra("notificated", true));
                }
                // Reaching zero ends both the ticks and the service.
                if (accountData.GetTimeToString().equals("00:00:00")) {
                    countdownTimer.cancel();
                    stopSelf();
                }
            }
        }, 1000, 1000);
        // If the process is killed, the system doesn't recreate the service.
        return START_NOT_STICKY;
    }

    /** The same rule as NautaInfoActivity's countdown; a time it can't read is not low. */
    private static boolean isLowTime(String time) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHHH:mm:ss");
            // "00:05:01" is before 00:05:02 and counts as low, while "00:05:02" doesn't;
            // "--:--:--" throws and returns false.
            return simpleDateFormat.parse(time).before(simpleDateFormat.parse("00:05:02"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed without ever being started.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started and stopped.
        return null;
    }
}
