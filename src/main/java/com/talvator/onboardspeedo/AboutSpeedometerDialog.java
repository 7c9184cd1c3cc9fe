/*
 * Builds a read-only dialog about one stored speedometer, which it looks up by the UUID passed to
 * newInstance. It shows the MAC address and a firmware version taken from the two low bytes of the
 * device's packed status word. The full status word stays hidden until the MAC address label has
 * been tapped eight times in one showing of the dialog.
 */
package com.talvator.onboardspeedo;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

import java.util.Locale;
import java.util.UUID;

public class AboutSpeedometerDialog extends DialogFragment {
    /**
     * Static, so every instance shares it; onCreateDialog zeroes it so each newly built dialog
     * starts counting from zero.
     */
    private static int tapCount;

    public static AboutSpeedometerDialog newInstance(UUID speedometerUUID) {
        Bundle args = new Bundle();
        args.putSerializable("about_speedometer", speedometerUUID);
        AboutSpeedometerDialog dialog = new AboutSpeedometerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        tapCount = 0;
        UUID speedometerUUID = (UUID) getArguments().getSerializable("about_speedometer");
        // The UUID must match a stored speedometer, because the result is used below without a
        // null check.
        Speedometer speedometer =
                SpeedometerDao.getInstance(getActivity()).getByUuid(speedometerUUID);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_about_speedometer, null);
        TextView aboutMacAddressLabel = (TextView) v.findViewById(R.id.mac_address_label);
        TextView aboutMacAddressTextView = (TextView) v.findViewById(R.id.mac_address_text_view);
        TextView aboutSpeedoVersionTextViewMajor = (TextView) v.findViewById(R.id.speedo_version_major_text_view);
        TextView aboutSpeedoVersionTextViewMinor = (TextView) v.findViewById(R.id.speedo_version_minor_text_view);
        final TextView aboutStatusLabel = (TextView) v.findViewById(R.id.status_label);
        final TextView aboutStatusTextView = (TextView) v.findViewById(R.id.status_text_view);
        aboutMacAddressTextView.setText(speedometer.getMacAddress());
        // INVISIBLE, unlike GONE, keeps the space of the hidden rows, so revealing them later does
        // not shift the layout.
        aboutStatusLabel.setVisibility(View.INVISIBLE);
        aboutStatusTextView.setVisibility(View.INVISIBLE);
        // status holds 4 bytes describing the device, the lowest two being the minor and major versions
        int status = speedometer.getStatusBytes();
        byte[] statusBytes = { 0, 0, 0, 0 };
        // now unpack these bytes into an array, so we can display the values
        final int NUM_STATUS_BYTES = 4;
        for (int i = 0; i < NUM_STATUS_BYTES; i++) {
            // Index 0 gets the lowest byte. A status of 0x01020304 yields {0x04, 0x03, 0x02,
            // 0x01}, which the code below shows as 01:02:03:04, with major " 3" (space-padded) and
            // minor "04" (zero-padded).
            statusBytes[i] = (byte) (status & 0xFF);
            status = status >> 8;
        }
        aboutStatusTextView.setText(String.format(Locale.US,"%02X:%02X:%02X:%02X", statusBytes[3], statusBytes[2],
                statusBytes[1], statusBytes[0]));
        aboutSpeedoVersionTextViewMajor.setText(String.format(Locale.US,"%2d",statusBytes[1]));
        aboutSpeedoVersionTextViewMinor.setText(String.format(Locale.US,"%02d",statusBytes[0]));
        aboutMacAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                tapCount++;
                // Only the exact counts matter: tap seven shows a hint toast, tap eight reveals
                // the status row, and later taps change nothing visible.
                if(tapCount == 7)
                    Toast.makeText(getActivity(), R.string.almost_toast, Toast.LENGTH_SHORT).show();
                if(tapCount == 8){
                    aboutStatusLabel.setVisibility(View.VISIBLE);
                    aboutStatusTextView.setVisibility(View.VISIBLE);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(v);
        builder.setTitle(R.string.about_title);
        // A null listener still lets OK close the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
