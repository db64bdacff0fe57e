/*
 * Displays an account summary carried in a serialized UserInfo extra: state, credit, expiration
 * and access values with their headings, and a three-row table of recent sessions. onCreate
 * inflates the layout and calls loadUserInfo, which binds every view, fills it from the lists in
 * UserInfo and applies fonts. It then registers a connectivity receiver, which onDestroy
 * unregisters. While the screen is open, leaving Wi-Fi stops a running UserAccountService and
 * returns to MainActivity with a message. The up arrow goes to LoginNautaPortal instead, and the
 * back key only sends the task to the background.
 */
package cu.etecsa.enp_oficial;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cu.etecsa.enp_oficial.model.UserInfo;
import cu.etecsa.enp_oficial.utils.FontHelper;

import java.util.ArrayList;

public class InfoUser extends AppCompatActivity {
    private TextView until1;
    private TextView until2;
    private TextView until3;
    private TextView time1;
    private TextView time2;
    private TextView time3;
    private TextView sinceColumn;
    private TextView untilColumn;
    private TextView timeColumn;
    private RelativeLayout rootLayout;

    private TextView stateColumn;
    private TextView state;
    private TextView creditColumn;
    private TextView credit;
    private TextView accessColumn;
    private TextView access;
    private TextView expirationColumn;
    private TextView expiration;

    /**
     * Set in loadUserInfo; onDestroy unregisters it only when it is non-null.
     */
    private InfoUserReceiver connectivityReceiver;
    private TextView since1;
    private TextView since2;
    private TextView since3;

    /**
     * Walks every running service the system reports and stops UserAccountService when its class
     * name appears; stopService is issued once per matching entry, and nothing happens when none
     * match.
     */
    private void stopAccountService() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UserAccountService.class.getName().equals(service.service.getClassName())) {
                stopService(new Intent(this, UserAccountService.class));
            }
        }
    }

    private void loadUserInfo() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Información del usuario");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connectivityReceiver = new InfoUserReceiver();

        final Intent intent = getIntent();
        // The caller must put a UserInfo under the "userinfo" key; when it is absent, userInfo is
        // null and the list reads below throw.
        final UserInfo userInfo = (UserInfo) intent.getSerializableExtra("userinfo");

        rootLayout = findViewById(R.id.rootrelative);

        stateColumn = findViewById(R.id.statecolumn);
        state = findViewById(R.id.state);

        creditColumn = findViewById(R.id.creditcolumn);
        credit = findViewById(R.id.credit);

        accessColumn = findViewById(R.id.accesscolumn);
        access = findViewById(R.id.access);

        expirationColumn = findViewById(R.id.expirationcolumn);
        expiration = findViewById(R.id.expiration);

        sinceColumn = findViewById(R.id.desdecolumn);
        since1 = findViewById(R.id.desde1);
        since2 = findViewById(R.id.desde2);
        since3 = findViewById(R.id.desde3);
        untilColumn = findViewById(R.id.hastacolumn);
        until1 = findViewById(R.id.hasta1);
        until2 = findViewById(R.id.hasta2);
        until3 = findViewById(R.id.hasta3);
        timeColumn = findViewById(R.id.tiempocolumn);
        time1 = findViewById(R.id.tiempo1);
        time2 = findViewById(R.id.tiempo2);
        time3 = findViewById(R.id.tiempo3);

        // All three lists are read by fixed position, so each must be long enough. The head and
        // data lists need at least 4 entries and the trazas head list at least 12; otherwise get()
        // throws IndexOutOfBoundsException.
        final ArrayList<String> sessioninfodata = userInfo.getSessioninfodata();
        final ArrayList<String> sessioninfohead = userInfo.getSessioninfohead();
        final ArrayList<String> sessiontrazashead = userInfo.getSessiontrazashead();

        // Headings use indices 0 to 3 in the order state, credit, expiration, access, and the data
        // values at the same indices go under them.
        stateColumn.setText(sessioninfohead.get(0));
        creditColumn.setText(sessioninfohead.get(1));
        expirationColumn.setText(sessioninfohead.get(2));
        accessColumn.setText(sessioninfohead.get(3));

        state.setText(sessioninfodata.get(0));
        credit.setText(sessioninfodata.get(1));
        expiration.setText(sessioninfodata.get(2));
        access.setText(sessioninfodata.get(3));

        // The trazas head list holds the three column titles at 0 to 2, then three rows of
        // since/until/time triples: row 1 is 3,4,5, row 2 is 6,7,8 and row 3 is 9,10,11.
        sinceColumn.setText(sessiontrazashead.get(0));
        untilColumn.setText(sessiontrazashead.get(1));
        timeColumn.setText(sessiontrazashead.get(2));

        since1.setText(sessiontrazashead.get(3));
        since2.setText(sessiontrazashead.get(6));
        since3.setText(sessiontrazashead.get(9));
        until1.setText(sessiontrazashead.get(4));
        until2.setText(sessiontrazashead.get(7));
        until3.setText(sessiontrazashead.get(10));
        time1.setText(sessiontrazashead.get(5));
        time2.setText(sessiontrazashead.get(8));
        time3.setText(sessiontrazashead.get(11));

        // Only an exact, case-sensitive "Activa" keeps the default colour; any other state text,
        // including an empty one, is drawn in the error colour.
        if (!state.getText().toString().equals("Activa")) {
            state.setTextColor(getResources().getColor(R.color.cardviewerror));
        }

        FontHelper.applyFont(stateColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(creditColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(expirationColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(accessColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(sinceColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(untilColumn, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(timeColumn, "RobotoCondensed-Bold", this);
        final TextView ultimasSesiones = findViewById(R.id.ultimas_sesiones);
        FontHelper.applyFont(ultimasSesiones, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(state, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(credit, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(expiration, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(access, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(since1, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(since2, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(since3, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(until1, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(until2, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(until3, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(time1, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(time2, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(time3, "RobotoCondensed-Regular", this);

        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive typically runs at once with the
        // current network. If the device is not on Wi-Fi at that moment, the screen closes
        // straight away.
        this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        showSnackbar(rootLayout, "Datos cargados con éxito", R.color.menucolor);
    }

    /**
     * Builds a long Snackbar on the given view, restyles its text view (found by the support
     * library id snackbar_text) and paints its background with the colour resource passed in, such
     * as R.color.menucolor for success.
     */
    private void showSnackbar(final View view, final String message, final int color) {
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();
        final TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        FontHelper.applyFont(snackbarTextView, "RobotoCondensed-Regular", this);
        snackbarView.setBackgroundColor(getResources().getColor(color));
        snackbar.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_user);

        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Unlike the back key, the up arrow leaves this screen for good: it opens
            // LoginNautaPortal and finishes this activity.
            startActivity(new Intent(this, LoginNautaPortal.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wi-Fi is the only network type that keeps the screen open. No network, mobile data or any
     * other type stops UserAccountService, opens MainActivity with a "message" extra and finishes
     * this activity.
     */
    private class InfoUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Default message, used for both the no-network case and the unknown-type case; only
            // the mobile branch replaces it.
            String message = "No existe conexión con la red Wifi";
            Intent newEventIntent;
            if (activeNetwork == null) {
                stopAccountService();
                newEventIntent = new Intent(InfoUser.this, MainActivity.class);
            } else {
                // Type names are compared ignoring case, so "mobile" and "MOBILE" both take this
                // branch.
                if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                    stopAccountService();
                    message = "Se habilitaron los datos móviles";
                    newEventIntent = new Intent(InfoUser.this, MainActivity.class);
                } else if (activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    return;
                } else {
                    stopAccountService();
                    newEventIntent = new Intent(InfoUser.this, MainActivity.class);
                }
            }
            newEventIntent.putExtra("message", message);
            startActivity(newEventIntent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key keeps the activity alive and only moves its task to the background, so
            // the receiver stays registered and can still close the screen later.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
