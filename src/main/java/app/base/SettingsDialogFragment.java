/*
 * Shows a dialog with two checkboxes that edit the app's shared preferences directly.
 * onCreateDialog inflates the layout, sets each box from the stored values and registers click
 * listeners that write the new value back with apply. The night earth box works inverted. When the
 * dialog is cancelled, the listener set in onStart asks the attached mainFragment, if there is
 * one, to restart.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.dravitro.auroranotifier.AuroraApplication;
import com.dravitro.auroranotifier.MainFragment;
import com.dravitro.auroranotifier.R;

import java.io.File;

public class SettingsDialogFragment extends DialogFragment {

    CheckBox nightEarthCheck, detailTextCheck;
    View contentView = null;
    LocationManager locationManager = null;
    AuroraApplication app = null;
    boolean locationEnabled = false;
    String locationProvider = null;
    boolean hasLocation = false;
    boolean loaded = false;
    boolean sending = false;
    String statusText = null;
    int selectedIndex = -1;
    String message = "";
    boolean showDetails = false;
    /**
     * Set by the caller before the dialog is shown; if it is left null, cancelling restarts
     * nothing.
     */
    public MainFragment mainFragment;
    public boolean cancelled;
    File cacheFile = null;
    int retryCount = 0;

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    /**
     * The dialog already exists here because onCreateDialog runs before onStart, so requireDialog
     * can attach the cancel listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        requireDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = false;
                if (mainFragment != null)
                    mainFragment.restartIfRunning();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        this.contentView = inflater.inflate(R.layout.fragment_settings, null);
        // The application object must be an AuroraApplication, whose prefs hold both settings.
        this.app = (AuroraApplication)getActivity().getApplicationContext();

        this.nightEarthCheck = this.contentView.findViewById(R.id.settings_check_nightearth);
        this.detailTextCheck = this.contentView.findViewById(R.id.settings_check_detailed);
        builder.setView(this.contentView);

        this.nightEarthCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                SharedPreferences.Editor editor = app.prefs.edit();
                // the box is checked when the night earth setting is off
                editor.putBoolean("nightEarth", !checked);
                editor.apply();
            }
        });

        this.detailTextCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putBoolean("detailText", checked);
                editor.apply();
            }
        });

        // A missing nightEarth key reads as false, so a fresh install shows this box checked.
        // setChecked does not fire the click listeners above, so loading the state writes nothing
        // back.
        if (!this.app.prefs.getBoolean("nightEarth", false)) {
            this.nightEarthCheck.setChecked(true);
        }

        if (this.app.prefs.getBoolean("detailText", false)) {
            this.detailTextCheck.setChecked(true);
        }

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
