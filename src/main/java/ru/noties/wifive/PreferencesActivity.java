/*
 * Settings screen for the display name and three on/off options, all persisted through
 * PreferencesManager. The name is saved from the OK button or the keyboard's Done action, and the
 * field is refilled with the value actually stored. Each checkbox starts from the stored value and
 * writes back on every change; tapping its whole row toggles the box, which runs the same change
 * listener.
 */
package ru.noties.wifive;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PreferencesActivity extends ActionBarActivity {

    private EditText mEditText;

    private PreferencesManager preferencesManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEditText = (EditText) findViewById(R.id.prefs_name);
        Button button = (Button) findViewById(R.id.prefs_name_ok);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the field's current text; setName then shows the normalised result.
                setName(mEditText.getText().toString());
            }
        });

        preferencesManager = new PreferencesManager(this);
        // Shows the stored name, or the device model if none has been saved yet.
        mEditText.setText(preferencesManager.getName());
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action saves; returning true consumes it, and other actions pass
                // through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setName(mEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // boolean settings

        final LinearLayout llStartWithWiFi = (LinearLayout) findViewById(R.id.prefs_start_with_wi_fi);
        final CheckBox cbStartWithWiFi = (CheckBox) findViewById(R.id.prefs_start_with_wi_fi_check_box);

        final LinearLayout llRunInBackground = (LinearLayout) findViewById(R.id.prefs_run_in_background);
        final CheckBox cbRunInBackground = (CheckBox) findViewById(R.id.prefs_run_in_background_check_box);

        final LinearLayout llClearChatOnExit = (LinearLayout) findViewById(R.id.prefs_clear_on_exit);
        final CheckBox cbClearOnExit = (CheckBox) findViewById(R.id.prefs_clear_on_exit_check_box);

        // Checked states are set before the change listeners exist, so filling the screen does not
        // write preferences.
        cbStartWithWiFi.setChecked(preferencesManager.getAutostart());
        cbRunInBackground.setChecked(preferencesManager.getRunInBackground());
        cbClearOnExit.setChecked(preferencesManager.getClearOnExit());

        // Toggling the checkbox fires its OnCheckedChangeListener, so a row tap saves the new
        // value too.
        llStartWithWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbStartWithWiFi.toggle();
            }
        });

        llRunInBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbRunInBackground.toggle();
            }
        });

        llClearChatOnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbClearOnExit.toggle();
            }
        });

        cbStartWithWiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferencesManager.setAutostart(b);
            }
        });

        cbRunInBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferencesManager.setRunInBackground(b);
            }
        });

        cbClearOnExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferencesManager.setClearOnExit(b);
            }
        });

    }

    /**
     * The stored name can differ from the input, e.g. "  Bob " becomes "Bob" and blank input
     * becomes the device model, so the field is refilled with the saved value.
     */
    private void setName(final String name) {
        mEditText.setText(preferencesManager.setName(name));
        showToast(R.string.prefs_name_saved);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // After Up has been handled, the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

}
