/*
 * Tests the account time-left activity against the portal over HTTPS, logging in through inherited
 * helpers and then driving the activity's buttons and lifecycle. The cases are the countdown and
 * refresh, a failed first fetch, the low-time notification, logout success and failure, and
 * handing the countdown to UserAccountService on pause. The countdownTimer field is read by
 * reflection to show that it gets cancelled or, after a second refresh, is not replaced. Settings
 * are changed by writing straight to the settings table in the Session database before a login.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import cu.etecsa.enp_oficial.model.Session;
import cu.etecsa.enp_oficial.util.NautaHtmlParser;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class NautaInfoActivityTest extends AppTest {
    private static final String ANA = "ana@portal.example";
    /** Has a little over five minutes left. */
    private static final String BETO = "beto@portal.example";

    private static String time(NautaInfoActivity info) {
        return ((TextView) info.findViewById(R.id.remaining_time)).getText().toString();
    }

    /**
     * Only the value is bound, because SQL parameters cannot stand for a column name, so the
     * column is concatenated. With no WHERE clause, every row of settings is updated.
     */
    private static void setting(String column, String value) {
        Session.getInstance(context()).getWritableDatabase()
                .execSQL("UPDATE settings SET " + column + " = ?", new Object[]{value});
    }

    @Test
    public void countsDownAndRefreshes() throws Exception {
        ActivityController<NautaInfoActivity> controller = login(new Intent(), ANA, "clave");
        NautaInfoActivity info = controller.get();
        String first = time(info);
        // The first argument is the failure message, so a mismatch reports the text actually
        // shown.
        assertTrue(first, first.matches("\\d\\d:\\d\\d:\\d\\d"));
        // Plain string comparison works because both values are zero-padded HH:MM:SS of equal
        // width, so "00:59:58" sorts before "00:59:59". The wait ends once the display has ticked
        // down at least once.
        until(() -> time(info).compareTo(first) < 0);
        info.findViewById(R.id.refreshtimebtn).performClick();
        untilShown(info, "Tiempo restante obtenido satisfactoriamente.");

        shadowOf(info).clickMenuItem(android.R.id.home);
        controller.pause().stop().destroy();
        assertCancelled(ReflectionHelpers.getField(info, "countdownTimer"));
    }

    @Test
    public void refreshAfterFailedFetchStartsOneCountdown() throws Exception {
        // The intent started by this login is the one consumed below to build the activity by
        // hand, so that the proxy override is in force while it sets up.
        until(submit(new Intent(), ANA, "clave", R.id.connectbtn)::isFinishing);
        ProxySelector direct = ProxySelector.getDefault();
        // The first fetch goes through a proxy that nothing answers, so it fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        NautaInfoActivity info;
        try {
            info = Robolectric.buildActivity(NautaInfoActivity.class, nextStarted()).setup().get();
        } finally {
            // Restoring the default selector in finally keeps the dead proxy out of later tests,
            // even if setup throws.
            ProxySelector.setDefault(direct);
        }
        untilShown(info, "No se pudo obtener el tiempo restante de la cuenta, inténtelo de nuevo.");
        // After the failed fetch, the display falls back to all zeros.
        assertEquals("00:00:00", time(info));

        info.findViewById(R.id.refreshtimebtn).performClick();
        untilShown(info, "Tiempo restante obtenido satisfactoriamente.");
        // The timer is captured after a successful refresh. The second click must leave the same
        // object in the field after 1.5 seconds, so a repeated refresh never starts a second
        // countdown.
        Timer timer = ReflectionHelpers.getField(info, "countdownTimer");
        info.findViewById(R.id.refreshtimebtn).performClick();
        long later = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > later);
        assertSame(timer, ReflectionHelpers.getField(info, "countdownTimer"));
    }

    @Test
    public void notifiesUnderFiveMinutes() throws Exception {
        // BETO starts just above five minutes, so the countdown crosses the five-minute mark
        // within seconds, and exactly one notification is expected.
        NautaInfoActivity info = login(new Intent(), BETO, "secreta").get();
        NotificationManager notifications = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(notifications).size() == 1);
        untilShown(info, "A su cuenta le queda menos de 5 minutos");
    }

    @Test
    public void logoutEndsSessionAndLeaves() throws Exception {
        NautaInfoActivity info = login(new Intent(), ANA, "clave").get();
        info.findViewById(R.id.logoutbtn).performClick();
        until(info::isFinishing);
        assertEquals(LoginNautaPortal.class.getName(), nextStarted().getComponent().getClassName());
        // rows(false) must reach zero after a successful logout, while the failed-logout test
        // expects it to stay at one.
        assertEquals(0, rows(false));

        // With logout_to_main set, logout goes to the main screen and hands it the success message
        // instead of returning to the login screen.
        setting("logout_to_main", "true");
        NautaInfoActivity again = login(new Intent(), ANA, "clave").get();
        again.findViewById(R.id.logoutbtn).performClick();
        until(again::isFinishing);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Sesión cerrada con éxito.", main.getStringExtra("message"));
    }

    @Test
    public void failedLogoutKeepsSession() throws Exception {
        NautaInfoActivity info = login(new Intent(), ANA, "clave").get();
        // The session is closed at the portal behind the app's back.
        Session session = Session.getInstance(context());
        // The stored session is read between open and close. Column 1 holds the session URL, whose
        // query fields are posted unchanged to the logout servlet, so the portal forgets the
        // session before the activity tries.
        session.open();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : NautaHtmlParser.parse(session.get_sessions().getString(1)).entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        session.close();
        new OkHttpClient().newCall(new Request.Builder()
                .url("https://secure.portal.example:8443/LogoutServlet").post(form.build()).build()).execute().close();

        info.findViewById(R.id.logoutbtn).performClick();
        untilShown(info, "No se pudo cerrar la sesión, inténtelo de nuevo.");
        assertFalse(info.isFinishing());
        assertEquals(1, rows(false));
    }

    @Test
    public void pauseHandsCountdownToService() throws Exception {
        // With the low-time alert setting off, the activity must not have notified. The intent
        // handed to the service must therefore carry notificated=false, since a missing extra
        // reads as true here and fails the check.
        setting("low_time_alert", "false");
        ActivityController<NautaInfoActivity> controller = login(new Intent(), BETO, "secreta");
        controller.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Four or five minutes are accepted because BETO starts a little above five and some time
        // passes between login and pause.
        assertTrue(started.getStringExtra("tiemporestante").matches("00:0[45]:\\d\\d"));
        assertFalse(started.getBooleanExtra("notificated", true));

        AtomicInteger reports = new AtomicInteger();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("notificated", false)) {
                    reports.incrementAndGet();
                }
            }
        }, new IntentFilter("time"));
        UserAccountService service = Robolectric.buildService(UserAccountService.class, started).create()
                .startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> reports.get() == 1 && shadowOf(notifications).size() == 1);
        // After the first report and notification, waiting another 1.5 seconds proves the service
        // does not report a second time.
        long later = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > later);
        assertEquals(1, reports.get());
        service.onDestroy();

        // Robolectric's ActivityManager shadow is told the service is running, so on resume the
        // activity sees it and a stop request for UserAccountService is expected.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context(), UserAccountService.class);
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.resume();
        assertEquals(UserAccountService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
