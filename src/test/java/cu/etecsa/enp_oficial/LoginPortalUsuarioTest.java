/*
 * Tests the user-portal login activity under Robolectric by calling its WebViewClient callbacks by
 * hand instead of loading real pages. The first test reports a load error and then a finished
 * page, and expects the error card to replace the web view. A refresh then reloads the portal URL,
 * and a clean finish swaps the two views back. The second test checks that the home button starts
 * the main activity with the flags the activity was launched with, and that the activity finishes
 * itself. The third reads the private timeoutTimer field by reflection to prove that a refresh and
 * destroying the activity each cancel the timer running at that moment.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Timer;

public class LoginPortalUsuarioTest extends AppTest {
    private static final String PORTAL = "https://www.portal.example/user/login/es-es/";

    @Test
    public void loadsPortalShowsErrorCardAndRefreshes() throws Exception {
        LoginPortalUsuario activity = Robolectric.setupActivity(LoginPortalUsuario.class);
        WebView webView = activity.findViewById(R.id.webview);
        View errorCard = activity.findViewById(R.id.errorcardview);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // WebResourceRequest is an interface, so a dynamic proxy stands in for it. Every method
        // answers false, so the client may only call boolean-returning methods on it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onReceivedError(webView, request, null);
        client.onPageFinished(webView, PORTAL);
        untilShown(activity, "No se pudo cargar el portal de usuario");
        assertEquals(View.VISIBLE, errorCard.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Loading another URL first means the next check on the last loaded URL can only pass if
        // the refresh really reloads the portal.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, PORTAL);
        untilShown(activity, "Portal de usuario cargado con éxito");
        assertEquals(View.INVISIBLE, errorCard.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void homeReturnsToMainWithFlags() {
        // The launch uses the keys "tendedera" and "allow". The main activity must receive them as
        // "tendedera" and "allow_without_verified_internet", plus "this_time" set to true.
        LoginPortalUsuario activity = Robolectric.buildActivity(LoginPortalUsuario.class,
                new Intent().putExtra("tendedera", true).putExtra("allow", true)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PORTAL);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("this_time", false));
        assertTrue(main.getBooleanExtra("tendedera", false));
        assertTrue(main.getBooleanExtra("allow_without_verified_internet", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeoutStopsOnRefreshAndDestroy() {
        ActivityController<LoginPortalUsuario> controller = Robolectric.buildActivity(LoginPortalUsuario.class).setup();
        LoginPortalUsuario activity = controller.get();
        // The first timer is read before the refresh because the refresh puts a new Timer in the
        // same field, and that one is read afterwards.
        Timer first = ReflectionHelpers.getField(activity, "timeoutTimer");
        // The user cancels the loading dialog and refreshes while the timeout still counts.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("custom")).getDialog().cancel();
        // Idling the main looper runs the callbacks queued by the cancel before the refresh click
        // happens.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertCancelled(first);
        Timer second = ReflectionHelpers.getField(activity, "timeoutTimer");
        controller.pause().stop().destroy();
        assertCancelled(second);
    }
}
