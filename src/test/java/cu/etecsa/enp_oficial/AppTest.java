/*
 * Base class for the Robolectric tests, whose PortalStub server runs for each test class, with
 * static helpers that drive the app from outside. Requests run on real OkHttp threads while
 * Robolectric's main looper is idled by hand. until() therefore alternates looper idling with real
 * sleeps until its condition holds. login() chains submit(), the wait for the login screen to
 * finish, and the opening of NautaInfoActivity with the intent that the login started.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import cu.etecsa.enp_oficial.model.Session;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import portal.PortalStub;

/** What the tests share: the stand-in portal, the active network and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopPortal() {
        PortalStub.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the named network ("WIFI", "MOBILE") the active one, or none for null. */
    static void network(String typeName) {
        NetworkInfo info = null;
        if (typeName != null) {
            // Uses type and subtype 0, connected; the type name is then set by reflection, because
            // the screens compare getTypeName with "WIFI".
            info = ShadowNetworkInfo.newInstance(null, 0, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        // A null info makes getActiveNetworkInfo return null, the no-network case.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Runs the main looper, its clock too, until the condition holds; fails after 15 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // The 15 s are measured in wall-clock time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling advances the looper clock by 50 ms and runs what is due, such as posted
            // runOnUiThread tasks, while the real sleep gives the HTTP threads time to answer.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Waits until the activity shows the text, in a snackbar or any other view. */
    static void untilShown(Activity activity, String text) throws Exception {
        until(() -> {
            ArrayList<View> views = new ArrayList<>();
            // Matches views under the decor view whose text contains the given text, ignoring
            // case; snackbars sit there too.
            activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            return !views.isEmpty();
        });
    }

    /** Opens LoginNautaPortal with the intent, fills in the account and presses the button. */
    static LoginNautaPortal submit(Intent start, String user, String password, int button) {
        // setup() runs create, start and resume, so the buttons are wired before the click.
        LoginNautaPortal login = Robolectric.buildActivity(LoginNautaPortal.class, start).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only enqueues the request; callers wait for the answer with until().
        login.findViewById(button).performClick();
        return login;
    }

    /**
     * Logs in, opens NautaInfoActivity with the intent that the login started and waits for the
     * time left.
     */
    static ActivityController<NautaInfoActivity> login(Intent start, String user, String password) throws Exception {
        LoginNautaPortal login = submit(start, user, password, R.id.connectbtn);
        // The login screen finishes only after the row is stored and NautaInfoActivity has been
        // started.
        until(login::isFinishing);
        // nextStarted() pops the intent that the login started, carrying its tendedera extra when
        // set.
        ActivityController<NautaInfoActivity> info = Robolectric.buildActivity(NautaInfoActivity.class, nextStarted()).setup();
        untilShown(info.get(), "Datos obtenidos satisfactoriamente.");
        return info;
    }

    /** The rows of the sessions table, or of the "tendedera" one. */
    static int rows(boolean tendedera) {
        Session session = Session.getInstance(context());
        session.open();
        // first() selects every row, so the cursor's count is the table's size.
        int rows = (tendedera ? session.get_sessionsfake() : session.get_sessions()).getCount();
        session.close();
        return rows;
    }

    /** A cancelled Timer refuses new tasks. */
    static void assertCancelled(Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    static Intent nextStarted() {
        // Pops the next recorded started activity, or null if there is none; each call consumes
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
