/*
 * Shows the About screen: a title painted with a vertical colour gradient, the app version read
 * from the package manager, a link that composes an email to the developer, and a link that opens
 * a legal-information dialog. If no email app can take the link, the address is copied to the
 * clipboard with the API that fits the device's platform level, and a toast explains this. The
 * legal dialog is built on a posted UI-thread callback, so a progress dialog is visible until the
 * dialog is built and the progress dialog is dismissed.
 */
package ru.noties.wifive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView titleView = (TextView) findViewById(R.id.about_title);
        // The gradient runs from y 0 to y 100 in the text's pixel coordinates; CLAMP repeats the
        // end colour below 100, so a title taller than 100 px shows the end colour in its lower
        // part.
        final Shader titleShader = new LinearGradient(0, 0, 0, 100, getResources().getColor(R.color.gradient_start), getResources().getColor(R.color.gradient_end), Shader.TileMode.CLAMP);
        titleView.getPaint().setShader(titleShader);

        final TextView writeToDeveloperView = (TextView) findViewById(R.id.about_write_to_developer);
        writeToDeveloperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String email = getResources().getString(R.string.about_email);

                try {

                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // A mailto URI with ACTION_SENDTO matches only apps that handle email, so the
                    // catch below is reached when none is installed.
                    emailIntent.setData((Uri.fromParts("mailto", email, null)));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    startActivity (emailIntent);

                } catch (ActivityNotFoundException e) {

                    // Before Honeycomb only the text-based clipboard exists; from Honeycomb on,
                    // ClipData is used with a label from resources.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        final android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(email);
                    } else {
                        final android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        final ClipData clipData = ClipData.newPlainText(getResources().getString(R.string.about_email_label), email);
                        clipboardManager.setPrimaryClip(clipData);
                    }

                    Toast.makeText(AboutActivity.this, R.string.about_no_email_application, Toast.LENGTH_LONG).show();

                }

            }
        });

        final TextView legalInfoView = (TextView) findViewById(R.id.about_legal_info);
        legalInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLegalInformation();
            }
        });

        final TextView versionView = (TextView) findViewById(R.id.about_version);

        try {

            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName comes from the installed package, so the shown text follows the build's
            // manifest, e.g. "v. 1.2".
            versionView.setText("v. " + packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version view keeps whatever text the layout gave it.
            Log.e("METAG", "Error in " + this + ", error: " + e);
        }

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns false even after handling Up, so the item is not reported as consumed.
        return false;
    }

    private void showLegalInformation() {

        // The Handler binds to the looper of the thread calling this method (the UI thread, from
        // the click listener), so the posted work runs there later.
        final Handler handler = new Handler();
        final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.about_legal_info), "");

        dialog.show();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                        builder.setTitle(R.string.about_legal_info);
                        final View view = getLayoutInflater().inflate(R.layout.about_legal_dialog_layout, null);
                        builder.setView(view);
                        builder.setNeutralButton(R.string.prefs_ok, null);

                        dialog.dismiss();
                        builder.show();

                    }
                });
            }
        };

        // run() is called directly, not on a new thread, so it only posts the dialog-building
        // work; that work runs on a later pass of the UI message loop, after the progress dialog
        // has been shown.
        runnable.run();

    }

}
