/*
 * Shows a static about screen: a toolbar with an up arrow and title, a fixed version label and a
 * second text view, both set in a condensed Roboto font. The up arrow and the back key both close
 * the screen with finish().
 */
package cu.etecsa.enp_oficial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import cu.etecsa.enp_oficial.utils.FontHelper;

public class About extends AppCompatActivity {
    private void setupViews() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before;
        // the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Acerca de");

        final TextView version = findViewById(R.id.appversion);
        version.setText("Versión 1.2.0.1");
        FontHelper.applyFont(version, "RobotoCondensed-Regular", this);

        final TextView etecsa = findViewById(R.id.etecsatext);
        FontHelper.applyFont(etecsa, "RobotoCondensed-Regular", this);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setupViews();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
