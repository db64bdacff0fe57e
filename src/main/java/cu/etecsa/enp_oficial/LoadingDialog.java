/*
 * A dialog whose whole content is an indeterminate ProgressBar; LoginNautaPortal shows it, not
 * cancelable, for as long as each portal request runs.
 */
package cu.etecsa.enp_oficial;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * The loading dialog shown while a request to the portal runs.
 */
public class LoadingDialog extends DialogFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new ProgressBar(getActivity());
    }
}
