/*
 * Opens each screen, changes the active network, sends the connectivity broadcast and checks
 * whether the screen sends the user to MainActivity, and with which message. Each test opens the
 * same screen once per network state: none, mobile data and Wi-Fi.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;

import cu.etecsa.enp_oficial.model.Session;
import cu.etecsa.enp_oficial.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/** Each screen's connectivity receiver: which network sends it back to MainActivity, and why. */
public class ConnectivityTest extends AppTest {
    private static final String WIFI_LOST = "No existe conexión con la red Wifi";
    private static final String MOBILE_ON = "Se habilitaron los datos móviles";

    /** Changes the network under a new screen; the message that it leaves with, or null. */
    private static String leaves(Class<? extends android.app.Activity> screen, Intent start, String network) {
        ActivityController<?> controller = Robolectric.buildActivity(screen, start).setup();
        network(network);
        // The network is changed first, so the screen's receiver sees the new state when the
        // broadcast arrives.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver and whatever it posts before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent next = nextStarted();
        // Destroying the screen before the next call keeps its receiver from answering a later
        // broadcast too.
        controller.pause().stop().destroy();
        if (next == null) {
            return null;
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("message");
    }

    @Test
    public void infoUserStaysOnWifiOnly() {
        // Every list holds twelve "Activa" cells, the size of a full sessions table.
        ArrayList<String> cells = new ArrayList<>(Collections.nCopies(12, "Activa"));
        Intent start = new Intent().putExtra("userinfo", new UserInfo(cells, cells, cells));
        assertEquals(WIFI_LOST, leaves(InfoUser.class, start, null));
        assertEquals(MOBILE_ON, leaves(InfoUser.class, start, "MOBILE"));
        assertNull(leaves(InfoUser.class, start, "WIFI"));
    }

    @Test
    public void nautaInfoStaysOnWifiOnly() {
        Session session = Session.getInstance(context());
        session.open();
        // A session row is stored first, its URLs shaped as storeSession writes them.
        session.insert_session("https://secure.portal.example:8443/LogoutServlet?username=x&ATTRIBUTE_UUID=y",
                "https://secure.portal.example:8443/QueryServlet?username=x&ATTRIBUTE_UUID=y");
        session.close();
        assertEquals("No existe conexión con la Wi-fi de RedEjemplo", leaves(NautaInfoActivity.class, null, null));
        assertEquals(MOBILE_ON, leaves(NautaInfoActivity.class, null, "MOBILE"));
        assertNull(leaves(NautaInfoActivity.class, null, "WIFI"));
    }

    @Test
    public void userPortalStaysOnTheNetworkItWasOpenedFor() {
        // The extras that MainActivity adds when the portal button is pressed on Wi-Fi; the null
        // intent below is the mobile-data case.
        Intent onWifi = new Intent().putExtra("tendedera", false).putExtra("allow", false);
        assertEquals("No existe conexión con ninguna red", leaves(LoginPortalUsuario.class, onWifi, null));
        assertEquals(MOBILE_ON, leaves(LoginPortalUsuario.class, onWifi, "MOBILE"));
        assertNull(leaves(LoginPortalUsuario.class, onWifi, "WIFI"));
        // Opened without extras, the portal leaves on Wi-Fi and stays on mobile data.
        assertEquals("Fueron deshabilitados los datos móviles", leaves(LoginPortalUsuario.class, null, "WIFI"));
        assertNull(leaves(LoginPortalUsuario.class, null, "MOBILE"));
    }
}
