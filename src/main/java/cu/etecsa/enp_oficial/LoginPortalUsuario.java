/*
 * Hosts the user portal login page in a WebView, with a loading dialog, a 30-second load timeout
 * and an error card shown in place of the page on failure. setupViews reads the launch flags,
 * registers a connectivity receiver, starts the page load and the timeout, and installs a
 * WebViewClient. That client's pageError and pageLoaded flags choose between the error card and
 * the page. The refresh item restarts this cycle, and the up arrow returns to MainActivity
 * carrying the launch flags back. The receiver sends the user to MainActivity when the network
 * type no longer fits how the screen was launched.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cu.etecsa.enp_oficial.utils.FontHelper;

import java.util.Timer;
import java.util.TimerTask;

public class LoginPortalUsuario extends AppCompatActivity {
    private WebView webView;
    /**
     * True when the activity was started with any extras. It decides which extras the up arrow
     * forwards and which network type the receiver accepts.
     */
    private boolean hasExtras = false;
    /**
     * Set on the first successful onPageFinished of a load cycle, so the success snackbar and
     * timer cancel happen once; later page finishes inside the portal skip them.
     */
    private boolean pageLoaded = false;
    private RelativeLayout rootLayout;
    private CardView errorCard;
    /**
     * Raised by onReceivedError or by the timeout and read in onPageFinished; only setupViews and
     * the refresh item reset it.
     */
    private boolean pageError;
    private LoadingDialog loadingDialog;
    private Timer timeoutTimer;
    private PortalConnectivityReceiver connectivityReceiver;
    /**
     * Seconds counted by the timer task on the Timer thread; reaching 30 shows the error view.
     */
    private int timeoutTicks = 0;
    /**
     * Copies of the "tendedera" and "allow" launch booleans, handed back to MainActivity by the up
     * arrow; getBoolean yields false when a key is missing.
     */
    private boolean tendederaFlag = false;
    private boolean thisTimeFlag = false;

    /**
     * Stops UserAccountService if the running-services list contains it; each matching entry
     * triggers its own stopService call.
     */
    private void stopAccountService() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UserAccountService.class.getName().equals(service.service.getClassName())) {
                stopService(new Intent(this, UserAccountService.class));
            }
        }
    }

    private void setupViews() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Portal de usuario");

        if (getIntent().getExtras() != null) {
            hasExtras = true;
            tendederaFlag = getIntent().getExtras().getBoolean("tendedera");
            thisTimeFlag = getIntent().getExtras().getBoolean("allow");
        } else {
            hasExtras = false;
        }
        connectivityReceiver = new PortalConnectivityReceiver();
        // Because CONNECTIVITY_ACTION is sticky, onReceive can fire right after registration with
        // the current network and close the screen before the page loads.
        this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        pageError = false;
        rootLayout = findViewById(R.id.rootrelative);
        loadingDialog = new LoadingDialog();
        // Cancelable, so the user can close the dialog. It is also dismissed by onPageFinished,
        // the timeout and the up arrow.
        loadingDialog.setCancelable(true);
        loadingDialog.show(getSupportFragmentManager(), "custom");

        errorCard = findViewById(R.id.errorcardview);
        // The error card starts hidden. It is shown only when pageError is set at page finish or
        // when the timeout fires.
        errorCard.setVisibility(View.INVISIBLE);
        final TextView errorCardIcon = findViewById(R.id.errorcardviewicon);
        final TextView errorCardText = findViewById(R.id.errorcardviewtext);
        FontHelper.applyFont(errorCardIcon, "fontawesome-webfont", this);
        FontHelper.applyFont(errorCardText, "RobotoCondensed-Bold", this);

        webView = findViewById(R.id.webview);
        webView.loadUrl("https://www.portal.example/user/login/es-es/");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The countdown starts with the load. onPageFinished cancels it; otherwise, after 30
        // ticks, the error card replaces the page.
        startTimeout();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url){
                loadingDialog.dismiss();
                // onReceivedError sets pageError before the page finishes, so a failed load lands
                // here: the page is hidden, the error card is shown and the timer is stopped.
                if (pageError) {
                    showSnackbar(rootLayout, "No se pudo cargar el portal de usuario", R.color.cardviewerror);
                    webView.setVisibility(View.INVISIBLE);
                    errorCard.setVisibility(View.VISIBLE);
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                } else {
                    // Every error-free finish shows the WebView, but the snackbar and timer cancel
                    // happen only for the first finish after each load or refresh.
                    if (!pageLoaded) {
                        showSnackbar(rootLayout, "Portal de usuario cargado con éxito", R.color.menucolor);
                        pageLoaded = true;
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                    }
                    webView.setVisibility(View.VISIBLE);
                    errorCard.setVisibility(View.INVISIBLE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                pageError = true;

            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return false;
            }

        });
    }

    private void showSnackbar(final View view, final String message, final int color) {
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();
        final TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
        FontHelper.applyFont(snackbarTextView, "RobotoCondensed-Regular", this);
        snackbarView.setBackgroundColor(getResources().getColor(color));
        snackbar.show();
    }

    // Counts seconds and shows the error view after 30 ticks without a loaded page
    private void startTimeout() {
        // Cancelling any earlier timer keeps a refresh from running two countdowns against the
        // same counter.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTicks = 0;
        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. The first tick comes after 1 s, so the 30th arrives at
                // about 30 s.
                timeoutTicks++;
                if (timeoutTicks == 30) {
                    timeoutTimer.cancel();
                    // View and dialog changes must run on the main thread. The timer is already
                    // cancelled, so this block runs once per countdown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            pageError = true;
                            webView.setVisibility(View.INVISIBLE);
                            errorCard.setVisibility(View.VISIBLE);
                            showSnackbar(rootLayout, "No se pudo cargar el portal de usuario", R.color.cardviewerror);
                        }
                    });
                }
            }
        };
        // Waits 1000 ms, then repeats every 1000 ms, giving one tick per second.
        timeoutTimer.schedule(timeoutTask, 1000, 1000);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_portal_usuario);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_portalusuario, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        // Cancelling here stops a pending countdown from touching the views and the dialog after
        // the activity is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back keeps the page and its state by moving the task to the background instead of
            // finishing.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Refresh restarts the countdown, shows the dialog again and reloads the login page. It
        // clears both flags so that only this load's outcome decides what is shown.
        if (id == R.id.action_refresh) {
            startTimeout();
            loadingDialog.show(getSupportFragmentManager(), "custom");
            webView.loadUrl("https://www.portal.example/user/login/es-es/");
            pageError = false;
            pageLoaded = false;
            return true;
        }
        // When the activity had extras, "this_time" and "tendedera" are forwarded only when true,
        // while "allow_without_verified_internet" is always added.
        if (id == android.R.id.home) {
            final Intent intent = new Intent(LoginPortalUsuario.this, MainActivity.class);
            if (hasExtras) {
                if (thisTimeFlag) {
                    intent.putExtra("this_time" , true);
                }
                if (tendederaFlag) {
                    intent.putExtra("tendedera" , true);
                }
                intent.putExtra("allow_without_verified_internet", true);
            }
            loadingDialog.dismiss();
            startActivity(intent);
            finish();
            return true;
        }

        // Any other menu item is reported as not handled.
        return false;
    }

    /**
     * With no network, stops UserAccountService and reports that no network exists. When launched
     * with extras, any type but Wi-Fi stops the service and reports mobile data. Without extras,
     * any type but mobile data returns to MainActivity with a mobile-data-disabled message and
     * leaves the service running. In every other case nothing happens.
     */
    private class PortalConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            String message;
            Intent newEventIntent;
            if (activeNetwork == null) {
                stopAccountService();
                message = "No existe conexión con ninguna red";
                newEventIntent = new Intent(LoginPortalUsuario.this, MainActivity.class);
                newEventIntent.putExtra("message", message);
            } else {
                if (hasExtras && !activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    stopAccountService();
                    message = "Se habilitaron los datos móviles";
                    newEventIntent = new Intent(LoginPortalUsuario.this, MainActivity.class);
                    newEventIntent.putExtra("message", message);
                } else if (!hasExtras && !activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
                    newEventIntent = new Intent(LoginPortalUsuario.this, MainActivity.class);
                    newEventIntent.putExtra("message", "Fueron deshabilitados los datos móviles");
                } else if (!hasExtras && activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) {
                    newEventIntent = new Intent(LoginPortalUsuario.this, MainActivity.class);
                    newEventIntent.putExtra("message", "Fueron deshabilitados los datos móviles");
                } else {
                    return;
                }
            }

            // Every branch that reaches this point has built the intent and its message; the
            // activity then finishes.
            startActivity(newEventIntent);
            finish();
        }
    }
}
