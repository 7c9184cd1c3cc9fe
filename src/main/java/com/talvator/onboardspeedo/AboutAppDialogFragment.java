/*
 * Builds an about dialog that shows the app's version name and the device's Android release. It
 * inflates a layout, fills in the two text views, and wraps the result in an AlertDialog whose
 * single OK button only closes it.
 */
package com.talvator.onboardspeedo;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvator.onboardspeedo_api22.R;

public class AboutAppDialogFragment extends DialogFragment {

    public static AboutAppDialogFragment newInstance() {
        return new AboutAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Null parent is passed because the AlertDialog supplies the container once setView
        // attaches this view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_app, null);
        TextView appVersionTextView = (TextView) view.findViewById(R.id.app_version_text_view);
        TextView osVersionTextView = (TextView) view.findViewById(R.id.os_version_text_view);
        // Stays empty if the package lookup fails, so the version field then shows blank text.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Version name not found - ignore
        }
        String osVersion = Build.VERSION.RELEASE;
        appVersionTextView.setText(versionName);
        osVersionTextView.setText(osVersion);
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.about_app);
        // A null listener means OK simply dismisses the dialog.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        return dialogBuilder.create();
    }
}
