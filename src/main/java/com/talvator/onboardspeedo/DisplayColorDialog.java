/*
 * Offers six colour buttons. A tap sends the target fragment a pair of colour resource IDs, one
 * for the display text and one for the blank colour, and then closes the dialog. The dialog takes
 * no arguments, and Cancel closes it without sending a result.
 */
package com.talvator.onboardspeedo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.talvator.onboardspeedo_api22.R;

public class DisplayColorDialog extends DialogFragment {

    public static DisplayColorDialog newInstance() {
        return new DisplayColorDialog();
    }

    /**
     * The extras carry R.color resource IDs, not ARGB values, so the receiver has to resolve them
     * (for example with ContextCompat.getColor) before drawing. Nothing is sent when no target
     * fragment was set.
     */
    private void sendResult(int textColor, int blankColor) {
        if (getTargetFragment() == null)
            return;
        Intent i = new Intent();
        i.putExtra("com.talvator.onboardspeedo.display_color", textColor);
        i.putExtra("com.talvator.onboardspeedo.blank_color", blankColor);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int displayColor = PreferenceUtils.getInt(getActivity(), "pref_display_color");
        int blankColor = PreferenceUtils.getInt(getActivity(), "pref_blank_color");
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_display_color_buttons, null);
        final Button whiteButton = (Button) v.findViewById(R.id.white_button);
        final Button redButton = (Button) v.findViewById(R.id.red_button);
        final Button yellowButton = (Button) v.findViewById(R.id.yellow_button);
        final Button greenButton = (Button) v.findViewById(R.id.green_button);
        final Button cyanButton = (Button) v.findViewById(R.id.cyan_button);
        final Button magentaButton = (Button) v.findViewById(R.id.magenta_button);
        // Each listener hard-codes its own colour pair, so adding a colour needs a new button in
        // the layout and a new listener of this shape.
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The result is delivered before dismiss, so the target already has the colours by
                // the time the dialog goes away.
                sendResult(R.color.white_100t, R.color.white_05t);
                getDialog().dismiss();
            }
        });
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendResult(R.color.red_100t, R.color.red_05t);
                getDialog().dismiss();
            }
        });
        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendResult(R.color.green_100t, R.color.green_05t);
                getDialog().dismiss();
            }
        });
        yellowButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendResult(R.color.yellow_100t, R.color.yellow_05t);
                getDialog().dismiss();
            }
        });
        cyanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendResult(R.color.cyan_100t, R.color.cyan_05t);
                getDialog().dismiss();
            }
        });
        magentaButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendResult(R.color.magenta_100t, R.color.magenta_10t);
                getDialog().dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(v);
        builder.setTitle(R.string.display_color_title);
        // Cancel has no listener, so it just closes the dialog and the target receives nothing.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
