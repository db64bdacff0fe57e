/*
 * Checks the About screen: its version and body text, and that both the toolbar's home item and
 * the back key finish it.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTest {
    @Test
    public void showsVersionAndTextAndCloses() {
        About about = Robolectric.setupActivity(About.class);
        assertEquals("Versión 1.2.0.1", ((TextView) about.findViewById(R.id.appversion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.etecsatext)).getText().length() > 0);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        // Opens a fresh screen, because the first one is already finishing.
        About back = Robolectric.setupActivity(About.class);
        // onKeyDown must report the back key as handled, and not only finish.
        assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(back.isFinishing());
    }
}
