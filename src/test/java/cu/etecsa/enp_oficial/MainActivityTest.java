/*
 * Tests the main screen. The launcher intent resolves to MainActivity, a "message" extra is shown,
 * and each button starts the expected screen. What the started intents carry depends on the launch
 * intent. With no flags, the portal and login intents carry no extras at all. A launch with
 * "tendedera" and "this_time" ticks the checkbox, forwards "tendedera" to both screens and sets
 * "allow" on the portal intent.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherShowsMessageAndOpensScreens() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The network type is set before the activity is built, so it is already in place when
        // setup runs onCreate.
        network("MOBILE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch.putExtra("message", "Hola")).setup().get();
        untilShown(main, "Hola");
        assertFalse(((CheckBox) main.findViewById(R.id.tendedera)).isChecked());

        main.findViewById(R.id.portalbtn).performClick();
        Intent portal = nextStarted();
        assertEquals(LoginPortalUsuario.class.getName(), portal.getComponent().getClassName());
        // A null extras bundle means the activity may not put even a false flag on this intent.
        assertNull(portal.getExtras());
        main.findViewById(R.id.loginbtn).performClick();
        Intent login = nextStarted();
        assertEquals(LoginNautaPortal.class.getName(), login.getComponent().getClassName());
        assertNull(login.getExtras());
        main.findViewById(R.id.aboutbtn).performClick();
        assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wifiAndTendederaPassTheirExtras() {
        network("WIFI");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("tendedera", true).putExtra("this_time", true)).setup().get();
        assertTrue(((CheckBox) main.findViewById(R.id.tendedera)).isChecked());

        main.findViewById(R.id.portalbtn).performClick();
        Intent portal = nextStarted();
        assertTrue(portal.getBooleanExtra("tendedera", false));
        // "allow" must be true here even though the launch intent never carried that key.
        assertTrue(portal.getBooleanExtra("allow", false));
        main.findViewById(R.id.loginbtn).performClick();
        assertTrue(nextStarted().getBooleanExtra("tendedera", false));
    }
}
