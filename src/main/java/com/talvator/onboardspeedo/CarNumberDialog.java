/*
 * Lets the user edit a car number and hands the trimmed text back to the target fragment through
 * onActivityResult when Save is pressed. The starting text comes from the newInstance argument,
 * and the watcher keeps carNumber current on every edit. A typed line break is removed at once by
 * simulating a backspace key, so the number stays on one line. Cancel closes the dialog without
 * reporting anything.
 */
package com.talvator.onboardspeedo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import com.talvator.onboardspeedo_api22.R;

public class CarNumberDialog extends DialogFragment {
    private EditText carNumberEditText;
    /**
     * Latest trimmed text of the field; Save reports this value, not the field's contents.
     */
    private String carNumber;
    public static CarNumberDialog newInstance(String carNumber) {
        Bundle args = new Bundle();
        args.putSerializable("car_number", carNumber);
        CarNumberDialog dialog = new CarNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Injects a delete key press, which removes the character before the cursor. The field is
     * focused first so that the key event reaches this field.
     */
    private void sendBackspace() {
        BaseInputConnection inputConnection = new BaseInputConnection(carNumberEditText, true);
        if(!carNumberEditText.isFocused())
            carNumberEditText.requestFocus();
        inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Does nothing when no target fragment was set; otherwise the target receives RESULT_OK with
     * the text under the car_number extra key.
     */
    private void sendResult(String reportingText) {
        if (getTargetFragment() == null)
            return;
        Intent i = new Intent();
        i.putExtra("com.talvator.onboardspeedo.car_number", reportingText);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        carNumber = (String) getArguments().getSerializable("car_number");
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.dialog_enter_reporting, null);
        carNumberEditText = (EditText) v.findViewById(R.id.car_number);
        carNumberEditText.setText(carNumber);
        carNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String carNumberText = charSequence.toString();
                // handle the case where the user presses the soft ENTER key
                if(carNumberText.contains("\n")){
                    sendBackspace();
                }
                // trim also drops leading and trailing spaces, so " AB 12 " is reported as "AB
                // 12".
                carNumber = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(v);
        builder.setTitle(R.string.edittext_car_number_title);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendResult(carNumber);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CarNumberDialog.this.getDialog().cancel();
            }
        });
        return builder.create();
    }
}
