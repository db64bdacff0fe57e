/*
 * The launcher wires three buttons to one onClick, which picks the next screen by view id and
 * starts it. The tendedera check box is restored from the incoming intent. Its state rides along
 * as an extra to the login, and to the user portal when on Wi-Fi. showSnackbar is the shared
 * helper that this screen and LoginNautaPortal use for messages.
 */
package cu.etecsa.enp_oficial;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cu.etecsa.enp_oficial.utils.FontHelper;

/**
 * The launcher: opens the login, the user portal and About. The "tendedera" check box picks the
 * login mode; a "message" extra from the screen that sent the user back is shown on arrival.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private CheckBox tendedera;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        tendedera = findViewById(R.id.tendedera);
        // Restores the mode when a screen sends the user back here with the extra; a plain launch
        // leaves it unchecked.
        tendedera.setChecked(getIntent().getBooleanExtra("tendedera", false));
        findViewById(R.id.loginbtn).setOnClickListener(this);
        findViewById(R.id.portalbtn).setOnClickListener(this);
        findViewById(R.id.aboutbtn).setOnClickListener(this);

        final String message = getIntent().getStringExtra("message");
        // Only shown when a screen sent the user back with a reason; a launch from the home screen
        // has none.
        if (message != null) {
            showSnackbar(findViewById(R.id.rootrelative), message, R.color.menucolor);
        }
    }

    @Override
    public void onClick(final View v) {
        final Intent intent;
        switch (v.getId()) {
            case R.id.loginbtn:
                intent = new Intent(this, LoginNautaPortal.class);
                if (tendedera.isChecked()) {
                    intent.putExtra("tendedera", true);
                }
                break;
            case R.id.portalbtn:
                // On Wi-Fi the portal gets the mode and this screen's "this_time"; its receiver
                // then keeps it open on Wi-Fi only, and without extras on mobile data only.
                intent = new Intent(this, LoginPortalUsuario.class);
                final NetworkInfo activeNetwork =
                        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // No active network gives null, which is handled like mobile data: the portal
                // opens with no extras.
                if (activeNetwork != null && activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    intent.putExtra("tendedera", tendedera.isChecked());
                    // this_time comes from the intent that opened this screen and defaults to
                    // false.
                    intent.putExtra("allow", getIntent().getBooleanExtra("this_time", false));
                }
                break;
            // The only other wired id is aboutbtn.
            default:
                intent = new Intent(this, About.class);
        }
        startActivity(intent);
    }

    /** The snackbar of every screen: the app's font on the given colour. */
    static void showSnackbar(final View view, final String message, final int color) {
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();
        // snackbar_text is the support library's id for the snackbar's message view.
        final TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        FontHelper.applyFont(snackbarTextView, "RobotoCondensed-Regular", view.getContext());
        // color is a colour resource id, resolved here, not a colour value.
        snackbarView.setBackgroundColor(view.getResources().getColor(color));
        snackbar.show();
    }
}
