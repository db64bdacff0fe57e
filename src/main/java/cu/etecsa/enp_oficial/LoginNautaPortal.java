/*
 * Posts the typed username and password to the portal, either to log in or to query the account,
 * while a non-cancelable LoadingDialog covers the screen. OkHttp answers on a background thread,
 * so both outcomes go through answered(), which moves to the UI thread, dismisses the dialog and
 * branches on the reply text. A login reply becomes two URLs stored through Session before
 * NautaInfoActivity opens; a query reply is parsed by NautaHtmlParser into a UserInfo for
 * InfoUser. Either success finishes this screen, while an error leaves it open with a snackbar.
 */
package cu.etecsa.enp_oficial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cu.etecsa.enp_oficial.model.Session;
import cu.etecsa.enp_oficial.util.NautaHtmlParser;
import cu.etecsa.enp_oficial.utils.FontHelper;

import java.io.IOException;

/**
 * Logs in at the portal, storing the session for NautaInfoActivity (in the "tendedera" row in
 * that mode), or fetches the account's data for InfoUser.
 */
public class LoginNautaPortal extends AppCompatActivity implements View.OnClickListener {
    private static final String PORTAL = "https://secure.portal.example:8443/";
    private EditText username;
    private EditText password;
    private View rootLayout;
    private LoadingDialog loadingDialog;
    /**
     * Read once from the starting intent; it picks the sessionsfake table and is passed on to
     * NautaInfoActivity.
     */
    private boolean tendederaMode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_nauta_portal);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Iniciar sesión");

        tendederaMode = getIntent().getBooleanExtra("tendedera", false);
        rootLayout = findViewById(R.id.rootrelative);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        loadingDialog = new LoadingDialog();
        // Only answered() dismisses it, so the user can't close it while a request runs.
        loadingDialog.setCancelable(false);
        // Both buttons share onClick, which tells them apart by view id.
        for (final int id : new int[]{R.id.connectbtn, R.id.userinfobtn}) {
            final Button button = findViewById(id);
            button.setOnClickListener(this);
            FontHelper.applyFont(button, "RobotoCondensed-Bold", this);
        }
    }

    @Override
    public void onClick(final View v) {
        loadingDialog.show(getSupportFragmentManager(), "custom");
        // The connect button logs in; the only other wired button, the account-data one, queries
        // the account instead.
        final boolean login = v.getId() == R.id.connectbtn;
        final FormBody body = new FormBody.Builder()
                .add("username", username.getText().toString())
                .add("password", password.getText().toString())
                .build();
        final Request request = new Request.Builder()
                .url(PORTAL + (login ? "LoginServlet" : "EtecsaQueryServlet"))
                .post(body)
                .build();
        // A new client on every click; enqueue returns at once and calls back off the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // A network failure becomes the text "ERROR", so the same check in answered()
                // reports it like a rejected login.
                answered(login, "ERROR");
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Any HTTP reply, whatever its status, is judged only by its body text.
                answered(login, response.body().string());
            }
        });
    }

    private void answered(final boolean login, final String answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                // A reply containing ERROR anywhere counts as a failure, and the screen stays open
                // for another try.
                if (answer.contains("ERROR")) {
                    MainActivity.showSnackbar(rootLayout, login
                            ? "No se pudo iniciar la sesión, compruebe el usuario y la contraseña."
                            : "No se pudieron obtener los datos de la cuenta.", R.color.cardviewerror);
                } else if (login) {
                    storeSession(answer);
                } else {
                    startActivity(new Intent(LoginNautaPortal.this, InfoUser.class)
                            .putExtra("userinfo", NautaHtmlParser.parseUserInfo(answer)));
                    finish();
                }
            }
        });
    }

    /**
     * The portal answers the session's form fields as one line: they become the query of the
     * logout URL and of the time-left URL that NautaInfoActivity posts them back with.
     */
    private void storeSession(final String fields) {
        // For a reply "username=x&ATTRIBUTE_UUID=y" the logout URL ends in
        // LogoutServlet?username=x&ATTRIBUTE_UUID=y, and the time URL ends in QueryServlet?
        // followed by the same fields.
        final String logoutUrl = PORTAL + "LogoutServlet?" + fields;
        final String timeUrl = PORTAL + "QueryServlet?" + fields;
        final Session session = Session.getInstance(this);
        // The helper's database handle is only set by open(), so open() must come before the
        // insert; close() releases the handle before this screen moves on.
        session.open();
        if (tendederaMode) {
            session.insert_sessionfake(logoutUrl, timeUrl);
        } else {
            session.insert_session(logoutUrl, timeUrl);
        }
        session.close();
        final Intent intent = new Intent(this, NautaInfoActivity.class);
        // The extra is only added in that mode, so a normal login starts NautaInfoActivity with no
        // extras at all.
        if (tendederaMode) {
            intent.putExtra("tendedera", true);
        }
        startActivity(intent);
        finish();
    }
}
