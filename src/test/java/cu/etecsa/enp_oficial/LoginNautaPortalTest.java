/*
 * End-to-end tests of LoginNautaPortal against the PortalStub server: a login from the launcher, a
 * tendedera login, a rejected password, and the account query into InfoUser. Each test checks both
 * the screen that follows and which Session table gained a row.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginNautaPortalTest extends AppTest {
    /** The app as a user starts it: the launcher, the login, then the time left from the portal. */
    @Test
    public void logsInFromLauncher() throws Exception {
        // The intent the system uses to start the app, so MainActivity runs as on launch, with no
        // extras.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.loginbtn).performClick();
        // The check box is unchecked, so the login intent carries no extra and the normal table
        // gets the row.
        NautaInfoActivity info = login(nextStarted(), "ana@portal.example", "clave").get();
        assertNull(info.getIntent().getExtras());
        assertEquals(1, rows(false));
        assertEquals(0, rows(true));
        TextView time = info.findViewById(R.id.remaining_time);
        // The portal reports ten hours; the countdown may already have ticked a few seconds, so
        // both 10:00:00 and 09:59:5x pass.
        until(() -> time.getText().toString().matches("09:59:5\\d|10:00:00"));
    }

    @Test
    public void tendederaModeStoresItsOwnRow() throws Exception {
        NautaInfoActivity info = login(new Intent().putExtra("tendedera", true), "ana@portal.example", "clave").get();
        // The mode passes from the start intent through storeSession to NautaInfoActivity.
        assertTrue(info.getIntent().getBooleanExtra("tendedera", false));
        assertEquals(0, rows(false));
        assertEquals(1, rows(true));
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        LoginNautaPortal login = submit(new Intent(), "ana@portal.example", "otra", R.id.connectbtn);
        untilShown(login, "No se pudo iniciar la sesión, compruebe el usuario y la contraseña.");
        // Nothing is started and nothing is stored, because the error branch only shows the
        // snackbar.
        assertNull(nextStarted());
        assertEquals(0, rows(false));
    }

    @Test
    public void accountDataOpensInfoUser() throws Exception {
        // The account-data button posts to the query servlet, and its page opens InfoUser, not
        // NautaInfoActivity.
        LoginNautaPortal login = submit(new Intent(), "carla@portal.example", "llave", R.id.userinfobtn);
        until(login::isFinishing);
        InfoUser infoUser = Robolectric.buildActivity(InfoUser.class, nextStarted()).setup().get();
        TextView state = infoUser.findViewById(R.id.state);
        assertEquals("Bloqueada", state.getText().toString());
        // A blocked account's state is shown in the error colour.
        assertEquals(infoUser.getResources().getColor(R.color.cardviewerror), state.getCurrentTextColor());
        // Rows match the views below row for row: the account titles and values, then the session
        // titles and three sessions.
        String[][] shown = {
                {"Estado de la cuenta", "Saldo disponible", "Fecha de expiración", "Áreas de acceso"},
                {"Bloqueada", "$0.00 CUC", "01/11/2026", "Acceso desde Cuba"},
                {"Inicio", "Fin", "Tiempo"},
                {"30/10/2026 10:00:00", "30/10/2026 11:00:00", "01:00:00"},
                {"28/10/2026 15:00:00", "28/10/2026 15:30:00", "00:30:00"},
                {"25/10/2026 07:00:00", "25/10/2026 07:10:00", "00:10:00"}};
        int[][] views = {
                {R.id.statecolumn, R.id.creditcolumn, R.id.expirationcolumn, R.id.accesscolumn},
                {R.id.state, R.id.credit, R.id.expiration, R.id.access},
                {R.id.desdecolumn, R.id.hastacolumn, R.id.tiempocolumn},
                {R.id.desde1, R.id.hasta1, R.id.tiempo1},
                {R.id.desde2, R.id.hasta2, R.id.tiempo2},
                {R.id.desde3, R.id.hasta3, R.id.tiempo3}};
        for (int row = 0; row < views.length; row++) {
            for (int column = 0; column < views[row].length; column++) {
                assertEquals(shown[row][column],
                        ((TextView) infoUser.findViewById(views[row][column])).getText().toString());
            }
        }
    }
}
