/*
 * Shows an account's remaining browsing time, counts it down locally once per second, and lets the
 * user refresh it or log out by sending form POSTs to a portal. initViews, run from onCreate,
 * loads the stored session and settings, registers a connectivity receiver and a local "time"
 * receiver, then starts the first time query. The launching intent's extras decide whether the
 * regular or the "fake" session is loaded. A successful query starts a Timer whose UI-thread step
 * updates the view, raises a one-time low-time notification and stops at 00:00:00. onPause hands
 * the displayed time to UserAccountService when settings allow it, onResume stops that service,
 * and logout or losing Wi-Fi sends the user to another screen and finishes.
 */
package cu.etecsa.enp_oficial;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cu.etecsa.enp_oficial.model.NautaInfoData;
import cu.etecsa.enp_oficial.model.Session;
import cu.etecsa.enp_oficial.utils.FontHelper;
import cu.etecsa.enp_oficial.util.NautaHtmlParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NautaInfoActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Package-visible and static so the notification built in startCountdown and
     * createNotificationChannel use the same channel id.
     */
    static String channelId = "default_channel";
    private static String channelName = "Default";
    private TextView remainingTimeView;
    /**
     * Holds the loaded session's query and logout URLs plus the remaining time; the timer thread
     * decrements it while UI-thread callbacks overwrite it after a query.
     */
    private NautaInfoData accountData;
    /**
     * Created by startCountdown; cancelled on logout, on a zero balance, when the count reaches
     * zero, and in onDestroy.
     */
    private Timer countdownTimer;
    private LoadingDialog loadingDialog;
    private Session session;
    private boolean tendederaMode;
    private RelativeLayout rootLayout;
    /**
     * Only one of these ids is filled by initViews, depending on whether the intent had extras;
     * logout deletes the matching row and sets it back to null.
     */
    private String sessionId, fakeSessionId;
    /**
     * loggedOut stops onPause from starting the service after logout. notified makes the low-time
     * alert fire at most once. lowTimeAlert passes the alert from the timer thread to its UI
     * runnable. The last two flags come from settings columns 5 and 6.
     */
    private boolean loggedOut = false, notified = false, lowTimeAlert = false, alertEnabled = false,
            openMainOnLogout = false;
    private Intent serviceIntent;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Copies the "notificated" extra of a local "time" broadcast into notified, so the activity
     * does not raise a low-time alert again once the sender reports it has already done so.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notified = intent.getExtras().getBoolean("notificated");
        }
    };

    /**
     * Called from onPause: it hands the currently displayed time string and the notified flag to
     * UserAccountService. Nothing starts after logout, when the display reads 00:00:00, or when
     * settings column 1 does not parse as true.
     */
    private void startTimeService() {
        session.open();
        // Settings column 1 decides whether the service starts.
        Cursor settings = session.getSettings();
        boolean serviceEnabled = Boolean.parseBoolean(settings.getString(1));
        settings.close();
        session.close();
        // Example: if the display shows "01:10:05" and column 1 holds "true" while still logged
        // in, the service starts with "01:10:05"; a display of "00:00:00" skips it.
        if (!loggedOut && !remainingTimeView.getText().toString().equals("00:00:00") && serviceEnabled) {
            serviceIntent = new Intent(NautaInfoActivity.this, UserAccountService.class);
            serviceIntent.putExtra("tiemporestante", remainingTimeView.getText().toString());
            serviceIntent.putExtra("notificated", notified);
            NautaInfoActivity.this.startService(serviceIntent);
        }
    }

    /**
     * Walks the running services and stops UserAccountService whenever its class name appears;
     * called from onResume so the activity's own countdown takes over.
     */
    private void stopTimeService() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UserAccountService.class.getName().equals(service.service.getClassName())) {
                Intent intent = new Intent(NautaInfoActivity.this, UserAccountService.class);
                NautaInfoActivity.this.stopService(intent);
            }
        }
    }

    /**
     * Same scan as stopTimeService, but only reports whether the service is running; the timer's
     * UI step uses it to avoid raising its own notification while the service runs.
     */
    private boolean isTimeServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UserAccountService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the logout URL into form fields with NautaHtmlParser, POSTs them to the logout servlet
     * and handles the reply asynchronously. OkHttp runs the callbacks on a background thread, so
     * every Snackbar is posted through runOnUiThread.
     */
    private void logout(final String url) {
        // get the form parameters for the request
        Map<String, String> verification = NautaHtmlParser.parse(url);
        // create and add the parameters for the post method
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : verification.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        // build the FormBody
        FormBody body = builder.build();
        OkHttpClient client = new OkHttpClient();
        // create the okhttpclient & request builder for POST
        Request.Builder request = new Request.Builder();
        request.url("https://secure.portal.example:8443/LogoutServlet");
        request.post(body);

        // create the call and adds th Callback
        client.newCall(request.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // on failure this code will be executed
                        loadingDialog.dismiss();
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(rootLayout, "No se pudo cerrar la sesión, inténtelo de nuevo.",
                                                R.color.cardviewerror);
                                    }
                                });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // on response will be executed this code
                        try {
                            loadingDialog.dismiss();
                            // Any occurrence of "ERROR" in the reply counts as failure; string()
                            // consumes the body, so it is read only once here.
                            if (response.body().string().contains("ERROR")) {
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage(rootLayout, "No se pudo cerrar la sesión, inténtelo de nuevo.",
                                                        R.color.cardviewerror);
                                            }
                                        });
                            } else {
                                loadingDialog.dismiss();
                                if (countdownTimer != null) {
                                    countdownTimer.cancel();
                                }
                                // Set before the activity is left, so the onPause that follows
                                // skips startTimeService.
                                loggedOut = true;
                                // Deletes the stored row for whichever session mode the activity
                                // was opened in, so that session is not loaded again later.
                                if (!tendederaMode) {
                                    session.open();
                                    session.delete_session(sessionId);
                                    sessionId = null;
                                    session.close();
                                } else {
                                    session.open();
                                    session.delete_sessionfake(fakeSessionId);
                                    fakeSessionId = null;
                                    session.close();
                                }
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage(rootLayout, "Sesión cerrada con éxito.",
                                                        R.color.menucolor);
                                            }
                                        });

                                Intent intent;
                                // The setting from column 6 chooses between going back to the
                                // login screen, keeping the tendedera flag, and disconnecting
                                // Wi-Fi then opening MainActivity with a success message.
                                if (!openMainOnLogout) {
                                    intent = new Intent(NautaInfoActivity.this, LoginNautaPortal.class);
                                    if (tendederaMode) {
                                        intent.putExtra("tendedera", true);
                                    }
                                    NautaInfoActivity.this.startActivity(intent);
                                } else {
                                    // Unregistered before the Wi-Fi disconnect so
                                    // ConnectivityReceiver does not react to that disconnect by
                                    // opening MainActivity with a "no connection" message and
                                    // finishing a second time.
                                    NautaInfoActivity.this.unregisterReceiver(connectivityReceiver);
                                    connectivityReceiver = null;
                                    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    wifiMgr.disconnect();

                                    intent = new Intent(NautaInfoActivity.this, MainActivity.class);
                                    intent.putExtra("message", "Sesión cerrada con éxito.");
                                    NautaInfoActivity.this.startActivity(intent);
                                }
                                finish();
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage(rootLayout, "No se pudo cerrar la sesión, inténtelo de nuevo.",
                                                    R.color.cardviewerror);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Sends the same query as fetchRemainingTime but is used by the refresh button. On failure it
     * keeps the current time. A zero balance stops the countdown, and a valid time replaces the
     * displayed value.
     */
    private void refreshRemainingTime(final String url) {
        // get the form parameters for the request
        Map<String, String> verification = NautaHtmlParser.parse(url);
        // create and add the parameters for the post method
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : verification.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        // build the FormBody
        FormBody body = builder.build();
        OkHttpClient client = new OkHttpClient();
        // create the okhttpclient & request builder for POST
        Request.Builder request = new Request.Builder();
        request.url("https://secure.portal.example:8443/QueryServlet");
        request.post(body);

        // create the call and adds th Callback
        client.newCall(request.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // this code will be executed on failure
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(rootLayout, "No se pudo obtener el tiempo restante de la " +
                                                "cuenta, inténtelo de nuevo.", R.color.cardviewerror);
                                        loadingDialog.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // this code will be executed after retrieving a response
                        try {
                            loadingDialog.dismiss();
                            if (response != null) {
                                // get the response body
                                final String body = response.body().string();
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The reply body is compared literally: "00:00:00"
                                                // means no balance, "errorop" means the query
                                                // failed, and anything else is shown as the time.
                                                if (body.equals("00:00:00")) {
                                                    showMessage(rootLayout, "Su cuenta no tiene saldo no podrá navegar " +
                                                            "hasta que la recargue", R.color.cardviewerror);
                                                    accountData.setRemaining_time("00:00:00");
                                                    remainingTimeView.setText("00:00:00");
                                                    // Cleared so that a later successful refresh starts
                                                    // a new countdown.
                                                    timeFetched = false;
                                                    if (countdownTimer != null) {
                                                        countdownTimer.cancel();
                                                    }
                                                } else if (body.equals("errorop")) {
                                                    showMessage(rootLayout, "No se pudo obtener el tiempo restante de la " +
                                                            "cuenta, inténtelo de nuevo.", R.color.cardviewerror);
                                                } else {
                                                    showMessage(rootLayout, "Tiempo restante obtenido satisfactoriamente."
                                                            , R.color.menucolor);
                                                    remainingTimeView.setText(body);
                                                    accountData.setRemaining_time(body);
                                                    // Starts a timer only when none is counting;
                                                    // otherwise the running timer keeps decrementing
                                                    // from the new value. Example: if the counter shows
                                                    // 00:40:00 and the reply is 00:42:10, the display
                                                    // jumps to 00:42:10 and the existing timer continues
                                                    // from there.
                                                    if (!timeFetched) {
                                                        startCountdown();
                                                        timeFetched = true;
                                                    }
                                                }
                                            }
                                        });

                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage(rootLayout, "No se pudo obtener el tiempo restante de la " +
                                                    "cuenta, inténtelo de nuevo.", R.color.cardviewerror);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Order matters: the dialog and session store exist before the session is loaded, the URLs in
     * accountData exist before the query, and the dialog is shown just before the request whose
     * callbacks dismiss it.
     */
    private void initViews() {
        // register the time broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(timeReceiver, new IntentFilter("time"));
        // toolbar initialization
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Tiempo restante");
        connectivityReceiver = new ConnectivityReceiver();
        // initialize the alert objects
        rootLayout = findViewById(R.id.rootrelative);
        // initialize the error card views
        TextView alert_icon = findViewById(R.id.errorcardviewicon);
        TextView alert_text = findViewById(R.id.errorcardviewtext);
        // set the font typeface for the alert text
        FontHelper.applyFont(alert_icon, "fontawesome-webfont", this);
        FontHelper.applyFont(alert_text, "RobotoCondensed-Bold", this);
        // initialize the dialog object
        loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);
        Button button_logout = findViewById(R.id.logoutbtn);
        Button button_refresh = findViewById(R.id.refreshtimebtn);
        button_logout.setOnClickListener(this);
        button_refresh.setOnClickListener(this);
        // get the session store
        session = Session.getInstance(this);
        // populate the NautaInfoData object
        if (getIntent() != null && getIntent().getExtras() != null) {
            tendederaMode = getIntent().getExtras().getBoolean("tendedera");
            session.open();
            Cursor cursor = session.get_sessionsfake();
            fakeSessionId = cursor.getString(0);
            accountData = new NautaInfoData(cursor.getString(1), cursor.getString(2), "00:00:00");
            cursor.close();
        } else {
            session.open();
            Cursor cursor = session.get_sessions();
            sessionId = cursor.getString(0);
            accountData = new NautaInfoData(cursor.getString(1), cursor.getString(2), "00:00:00");
            cursor.close();
        }
        // Boolean.parseBoolean yields true only for "true" in any case; any other value, including
        // null, leaves the alert and main-screen logout off.
        Cursor settings = session.getSettings();
        alertEnabled = Boolean.parseBoolean(settings.getString(5));
        openMainOnLogout = Boolean.parseBoolean(settings.getString(6));
        settings.close();
        session.close();
        // initialize the TextView which contains the remaining time
        remainingTimeView = findViewById(R.id.remaining_time);
        // set the typeface for all components
        FontHelper.applyFont(button_logout, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(button_refresh, "RobotoCondensed-Bold", this);
        FontHelper.applyFont(remainingTimeView, "RobotoCondensed-Regular", this);
        FontHelper.applyFont(findViewById(R.id.remaining_time_label), "RobotoCondensed-Bold", this);
        // register the connectivity broadcast
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadingDialog.show(getSupportFragmentManager(), "custom");
        // get the remaining time
        fetchRemainingTime(accountData.getRemaining_time_url());
    }

    /**
     * True while a countdown started by a successful query is running; refreshRemainingTime checks
     * it to avoid a second timer that would decrement at double speed.
     */
    private boolean timeFetched = false;

    // get the remaining time for the account
    private void fetchRemainingTime(String url) {
        // get the form parameters for the request
        Map<String, String> verification = NautaHtmlParser.parse(url);
        // create and add the parameters for the post method
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : verification.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        // build the FormBody
        FormBody body = builder.build();

        OkHttpClient client = new OkHttpClient();
        // create the okhttpclient & request builder for POST
        Request.Builder request = new Request.Builder();
        request.url("https://secure.portal.example:8443/QueryServlet");
        request.post(body);

        // create the call and adds th Callback
        client.newCall(request.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // this code will be executed on failure
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(rootLayout, "No se pudo obtener el tiempo restante de la cuenta" +
                                                ", inténtelo de nuevo.", R.color.cardviewerror);
                                        accountData.setRemaining_time("00:00:00");
                                        remainingTimeView.setText("00:00:00");
                                        loadingDialog.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // this code will be executed after retrieving a response
                        try {
                            loadingDialog.dismiss();
                            if (response != null) {
                                // retrieve the body of the response
                                final String body = response.body().string();
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // A zero reply starts no countdown; both other
                                                // branches fall through to startCountdown and mark
                                                // the time as fetched.
                                                if (body.equals("00:00:00")) {
                                                    showMessage(rootLayout, "Su cuenta no tiene saldo no podrá navegar" +
                                                            " hasta que la recargue", R.color.cardviewerror);
                                                    accountData.setRemaining_time("00:00:00");
                                                    remainingTimeView.setText("00:00:00");
                                                } else {
                                                    if (body.equals("errorop")) {
                                                        showMessage(rootLayout, "Error al obtener tiempo intente nuevamente", R.color.cardviewerror);
                                                        accountData.setRemaining_time("--:--:--");
                                                        remainingTimeView.setText("--:--:--");
                                                    } else {
                                                        showMessage(rootLayout, "Datos obtenidos satisfactoriamente.",
                                                                R.color.menucolor);
                                                        remainingTimeView.setText(body);
                                                        accountData.setRemaining_time(body);
                                                    }
                                                    // Called for the "errorop" case too; startCountdown
                                                    // only refuses "00:00:00", so "--:--:--" also gets a
                                                    // timer.
                                                    startCountdown();
                                                    timeFetched = true;
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Any exception while handling the first reply abandons this screen
                            // for MainActivity.
                            loadingDialog.dismiss();
                            startActivity(new Intent(NautaInfoActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Shows a long Snackbar with the given color resource as background and applies the regular
     * condensed font to its text view.
     */
    private void showMessage(final View view, final String message, final int color) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        FontHelper.applyFont(textView, "RobotoCondensed-Regular", this);
        sbView.setBackgroundColor(getResources().getColor(color));
        snackbar.show();
    }

    /**
     * Static so it needs no activity instance; the channel is created only when missing, so
     * repeated calls do nothing extra, and below API 26 the method does nothing.
     */
    public static void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The timer task runs on the Timer's own thread: the first tick fires immediately, then every
     * 1000 ms, and each tick decrements accountData before posting the view update.
     */
    private void startCountdown() {
        // start a timer which subtracts time of the account every 1 second
        if (!accountData.getRemaining_time().equals("00:00:00")) {
            countdownTimer = new Timer();
            // create a timertask which subtracts time and modifies the remaining time TextView
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    accountData.Decrement_Time();
                    if (alertEnabled && !notified) {
                        try {
                            // Both strings are parsed as times of the same day, so before()
                            // compares durations. Example: "00:05:01" is before "00:05:02" and
                            // raises the alert, while "00:05:02" does not. An unparseable value
                            // such as "--:--:--" throws and is ignored, so no alert fires.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHHH:mm:ss");
                            if (simpleDateFormat.parse(accountData.GetTimeToString())
                                    .before(simpleDateFormat.parse("00:05:02"))) {
                                // notified makes this branch run only once, and lowTimeAlert tells
                                // the UI runnable below to show the notification.
                                lowTimeAlert = true;
                                notified = true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // as this code is executed in a background thread we need to do this
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            remainingTimeView.setText(accountData.GetTimeToString());
                            if (lowTimeAlert) {
                                // When the service is running, the notification is skipped, but
                                // lowTimeAlert is still cleared below.
                                if (!isTimeServiceRunning()) {
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    createNotificationChannel(notificationManager);
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(NautaInfoActivity.this, channelId)
                                                    .setContentTitle("Nauta")
                                                    .setContentText("A su cuenta le queda menos de 5 minutos")
                                                    .setSmallIcon(android.R.drawable.ic_menu_view);
                                    // Uses a fixed id of 1, so a later notification with the same
                                    // id replaces this one instead of stacking.
                                    notificationManager.notify(1, mBuilder.build());
                                    showMessage(rootLayout, "A su cuenta le queda menos de 5 minutos", R.color.cardviewerror);
                                }
                                lowTimeAlert = false;
                            }
                            // Stops the ticks at zero and clears timeFetched so a refresh can
                            // start a new countdown.
                            if (accountData.GetTimeToString().equals("00:00:00")) {
                                countdownTimer.cancel();
                                timeFetched = false;
                                showMessage(rootLayout, "El tiempo de su cuenta ha expirado", R.color.cardviewerror);
                            }
                        }
                    });

                }
            };
            // schedule the timertask every 1000 miliseconds
            countdownTimer.schedule(timerTask, 0, 1000);
        } else {
            // if the timer is on counting and timer finished
            if (countdownTimer != null) {
                countdownTimer.cancel();
                timeFetched = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button shows the blocking dialog before its request; the request callbacks dismiss
        // it.
        switch (v.getId()) {
            case R.id.logoutbtn:
                loadingDialog.show(getSupportFragmentManager(), "custom");
                logout(accountData.getLogout_url());
                break;
            case R.id.refreshtimebtn:
                loadingDialog.show(getSupportFragmentManager(), "custom");
                refreshRemainingTime(accountData.getRemaining_time_url());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nauta_info);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling is needed because the Timer thread would otherwise keep decrementing and
        // posting view updates after the activity is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timeReceiver);
        // the receiver is already unregistered when logging out to the main screen
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing it, so the countdown survives
        // and onPause hands the time to the service.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to MainActivity with "this_time" set and the tendedera flag kept, then finishes;
        // every other item is left unhandled by returning false.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("this_time", true);
            if (tendederaMode) {
                intent.putExtra("tendedera", true);
            }
            startActivity(intent);
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from reading settings or starting the service is swallowed so that pausing
        // never crashes the activity.
        try {
            startTimeService();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        // The service is stopped before super.onResume; the activity keeps its own countdown value
        // and reads nothing back from the service here.
        stopTimeService();
        super.onResume();
    }

    // this is the broadcast reciver which detects any change on connectivity
    private class ConnectivityReceiver
            extends BroadcastReceiver {

        /**
         * Reacts to connectivity broadcasts. An active Wi-Fi network returns early; no network,
         * mobile data or any other type closes this screen and opens MainActivity with a message.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // get the active connection information
            ConnectivityManager cm =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            Intent i = null;
            String message = null;
            if (activeNetwork == null) {//not connected
                loadingDialog.dismiss();
                i = new Intent(NautaInfoActivity.this, MainActivity.class);
                message = "No existe conexión con la Wi-fi de RedEjemplo";
            } else {
                // Network type names are compared case-insensitively, so "mobile" and "MOBILE"
                // both count as mobile data.
                if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) { // Data on
                    loadingDialog.dismiss();
                    i = new Intent(NautaInfoActivity.this, MainActivity.class);
                    message = "Se habilitaron los datos móviles";
                } else {
                    if (!activeNetwork.getTypeName().equalsIgnoreCase("WIFI")) { // neither mobile data nor wifi
                        loadingDialog.dismiss();
                        i = new Intent(NautaInfoActivity.this, MainActivity.class);
                        message = "No existe conexión con la Wi-fi de RedEjemplo";
                    } else {
                        return;
                    }
                }
            }
            i.putExtra("message", message);
            startActivity(i);
            finish();
        }
    }
}
