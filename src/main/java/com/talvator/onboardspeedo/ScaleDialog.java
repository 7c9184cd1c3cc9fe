/*
 * Lets the user pick a model scale for one speedometer, either from three preset radio buttons or
 * as a typed value, and reports the choice to the target fragment. The stored scale decides which
 * button starts checked; any other value checks the last button and shows the text field and Done
 * button. Picking a preset sends its index and factor at once and closes the dialog. A typed value
 * is sent by Done with index -1.
 */
package com.talvator.onboardspeedo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvator.onboardspeedo_api22.R;

import java.util.UUID;

public class ScaleDialog extends DialogFragment {
    private TextView otherScaleLabel;
    private EditText otherScaleEditText;
    private Button otherScaleDoneButton;
    /**
     * Current scale: it starts as the stored value and then follows every parseable edit of the
     * text field.
     */
    private double scale;
    /**
     * Indexed by a radio button's child position in scaleGroup, so the layout has to keep the
     * preset buttons in this order.
     */
    private static final double[] scaleFactors = { 160, 87.1, 48.0, 1.0 };

    public static ScaleDialog newInstance(UUID speedoUuid) {
        // will use the UUID of the speedometer to look up the speedometer entity in order to get the loco scale
        Bundle args = new Bundle();
        args.putSerializable("scale", speedoUuid);
        ScaleDialog dialog = new ScaleDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private void sendResult(int buttonNumber, double scale) {
        if (getTargetFragment() == null)
            return;
        Intent i = new Intent();
        i.putExtra("com.talvator.onboardspeedo.button_number", buttonNumber);
        i.putExtra("com.talvator.onboardspeedo.scale", scale);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The UUID must match a stored speedometer, because getByUuid's result is used without a
        // null check.
        UUID speedoUuid = (UUID) getArguments().getSerializable("scale");
        // look up the speedometer to get its current scale
        scale = SpeedometerDao.getInstance(getActivity()).getByUuid(speedoUuid).getScale();
        // create the UI
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_select_scale, null);
        RadioGroup scaleGroup = (RadioGroup) v.findViewById(R.id.scale_group);
        RadioButton nScale = (RadioButton) v.findViewById(R.id.n_scale_button);
        RadioButton hoScale = (RadioButton) v.findViewById(R.id.ho_scale_button);
        RadioButton oScale = (RadioButton) v.findViewById(R.id.o_scale_button);
        RadioButton otherScale = (RadioButton) v.findViewById(R.id.other_button);
        otherScaleLabel = (TextView) v.findViewById(R.id.other_scale_label);
        otherScaleEditText = (EditText) v.findViewById(R.id.other_scale_edit_text);
        // initialize the edit text with the current locomotive scale
        otherScaleEditText.setText(Double.toString(scale));
        // Attached after setText, so the initial text is neither parsed nor clamped.
        otherScaleEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override public void afterTextChanged(Editable editable) {
                try {
                    scale = Double.parseDouble(editable.toString());
                    // Values below 1 are replaced by "1", and that replacement re-enters
                    // afterTextChanged, which then sets scale to 1.0. Typing 0.5, for example,
                    // leaves the field showing 1 and scale at 1.0. Text that does not parse, such
                    // as an empty field, keeps the last parsed scale.
                    if (scale < 1.0)
                        editable.replace(0, editable.length(), "1");
                }
                catch (NumberFormatException ignored) { }
            }
        });
        otherScaleDoneButton = (Button) v.findViewById(R.id.other_scale_edit_done_button);
        otherScaleDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1: no preset button, the scale was entered by hand
                sendResult(-1, scale);
                getDialog().dismiss();
            }
        });
        otherScaleLabel.setVisibility(View.INVISIBLE);
        otherScaleEditText.setVisibility(View.INVISIBLE);
        otherScaleDoneButton.setVisibility(View.INVISIBLE);
        // The comparison is exact, so only these literal values select a preset; 87.0, for
        // example, falls through to the custom row.
        if(scale == 160.0)
            nScale.setChecked(true);
        else if(scale == 87.1)
            hoScale.setChecked(true);
        else if(scale == 48.0)
            oScale.setChecked(true);
        else {
            otherScale.setChecked(true);
            otherScaleLabel.setVisibility(View.VISIBLE);
            otherScaleEditText.setVisibility(View.VISIBLE);
            otherScaleDoneButton.setVisibility(View.VISIBLE);
        }
        // Attached after the initial setChecked calls, so setting up the starting state neither
        // sends a result nor closes the dialog.
        scaleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // this will find out which of the radio buttons was just pressed
                int n = group.getChildCount();
                // The search leaves out the last child, the other button, so choosing it sends
                // nothing here and only shows the custom row. For a preset, a match at index i
                // sends i and scaleFactors[i]; the second button, for example, sends 1 and 87.1.
                for (int i = 0; i < n - 1; i++) {
                    RadioButton btn = (RadioButton) group.getChildAt(i);
                    if (btn.getId() == checkedId) {
                        // use the sendResult handler to return the button number (zero-based), and the scale value
                        // if the user hits "other", sendResult is called by the Done button
                        sendResult(i, scaleFactors[i]);
                        getDialog().dismiss();
                    }
                }
                otherScaleLabel.setVisibility(View.VISIBLE);
                otherScaleEditText.setVisibility(View.VISIBLE);
                otherScaleDoneButton.setVisibility(View.VISIBLE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(v);
        builder.setTitle(R.string.select_scale_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
