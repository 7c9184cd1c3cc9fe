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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * A set wheel diameter dialog where the owner can select the wheel diameter for a particular
 * speedometer
 */
public class WheelDiameterDialog extends DialogFragment {

  /**
   * The value stored under this key is the speedometer UUID, not a diameter.
   */
  private static final String ARG_WHEEL_DIAMETER = "wheel_diameter";

  /**
   * Index i is the diameter for child i of the radio group, so order must match the layout. The
   * last entry sits at the "other" position, which the selection loop never reaches.
   */
  private static final double[] inchDiameters = {28.0, 33.0, 36.0, 38.0, 1.0};
  private static final double[] mmDiameters = {610, 838, 914, 965, 1.00};

  // Used for when other wheel diameter is being edited
  private TextView otherDiameterLabel;
  private EditText otherDiameterEdit;
  private double wheelDiameter;
  private boolean useEnglish;
  private Button doneButton;

  public WheelDiameterDialog() { }

  /**
   * Creates a new WheelDiameterDialog from a uuid
   * @param uuid uuid of the speedometer
   * @return new WheelDiameterDialog
   */
  public static WheelDiameterDialog newInstance(UUID uuid) {
    Bundle args = new Bundle();
    // UUID is Serializable, so it can travel in the arguments Bundle.
    args.putSerializable(ARG_WHEEL_DIAMETER, uuid);

    WheelDiameterDialog fragment = new WheelDiameterDialog();
    fragment.setArguments(args);

    return fragment;
  }

  // Sends the resulting wheel diameter back to the target fragment.
  private void sendResult(double diameter) {
    // With no target fragment, the chosen diameter is silently dropped.
    if (getTargetFragment() == null) {
      return;
    }

    Intent i = new Intent();
    // The receiver must read this exact extra key.
    i.putExtra("com.talvator.onboardspeedo.wheel_diameter", diameter);

    getTargetFragment()
      .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Assumes the dialog was built by newInstance; without arguments, getArguments() is null and
    // this throws.
    UUID uuid = (UUID) getArguments().getSerializable(ARG_WHEEL_DIAMETER);

    SpeedometerDao dao = SpeedometerDao.getInstance(getActivity());
    final Speedometer speedometer = dao.getByUuid(uuid);
    wheelDiameter = speedometer.getWheelDiameter();

    // Whether English units are used
    useEnglish = PreferenceUtils.getBoolean(getActivity(), "pref_english");

    // Get Layout
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View v = inflater.inflate(R.layout.dialog_select_wheel_diameter, null);

    // Get parts from the layout
    RadioGroup wheelDiameterGroup = (RadioGroup) v.findViewById(R.id.wheel_diameter_group);

    // Get radio button for each diameter
    RadioButton inch28 = (RadioButton) v.findViewById(R.id.inch_28_button);
    RadioButton inch33 = (RadioButton) v.findViewById(R.id.inch_33_button);
    RadioButton inch36 = (RadioButton) v.findViewById(R.id.inch_36_button);
    RadioButton inch38 = (RadioButton) v.findViewById(R.id.inch_38_button);
    RadioButton other = (RadioButton) v.findViewById(R.id.other_wheel_diameter_button);

    // Find the bits needed for editing other wheel diameter
    otherDiameterLabel = (TextView) v.findViewById(R.id.other_wheel_diameter_label);
    otherDiameterEdit = (EditText) v.findViewById(R.id.other_wheel_diameter_edit_text);

    // Set up other edit diameter based on the current preferences.
    DecimalFormat df;
    // Inches keep one decimal (33.25 shows "33.3"); millimetres show whole numbers (965.4 shows
    // "965").
    if (useEnglish) {
      other.setText(R.string.item_other_inches);
      otherDiameterLabel.setText(R.string.item_other_units_inches);
      df = new DecimalFormat("0.0");
    } else {
      other.setText(R.string.item_other_mm);
      otherDiameterLabel.setText(R.string.item_other_units_mm);
      df = new DecimalFormat("#########");
    }

    // HALF_UP makes a half always round away from zero (12.5 mm shows "13"), unlike
    // DecimalFormat's default HALF_EVEN.
    df.setRoundingMode(RoundingMode.HALF_UP);
    otherDiameterEdit.setText(df.format(wheelDiameter));

    // Set listener to update wheel diameter every time it is changed
    otherDiameterEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s) {
        try {
          // Every valid edit updates the field immediately, so Done sends the last value that
          // parsed.
          wheelDiameter = Double.parseDouble(s.toString());
          // Prevent zero diameters from being entered
          if (wheelDiameter < 1.0) {
            // Anything below 1, including negatives, is briefly stored and then replaced. The
            // replace fires this watcher again with "1", which parses to 1.0 and stops the loop.
            // Empty or unparsable text throws and keeps the previous value.
            s.replace(0, s.length(), "1");
          }
        } catch (NumberFormatException e) {
          // Invalid text is ignored; the last valid diameter is kept.
        }
      }
    });

    // This button accepts the modified wheel diameter.
    doneButton = (Button) v.findViewById(R.id.other_wheel_diameter_edit_done_button);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Send the result back and dismiss the dialog
        sendResult(wheelDiameter);
        getDialog().dismiss();
      }
    });

    // Hide other diameter stuff until "other" is selected
    otherDiameterLabel.setVisibility(View.INVISIBLE);
    otherDiameterEdit.setVisibility(View.INVISIBLE);
    doneButton.setVisibility(View.INVISIBLE);

    // Make sure the check at the right diameter when first opened, in the set units
    double[] diameters = useEnglish ? inchDiameters : mmDiameters;
    if (wheelDiameter == diameters[0]) {
      inch28.setChecked(true);
    } else if (wheelDiameter == diameters[1]) {
      inch33.setChecked(true);
    } else if (wheelDiameter == diameters[2]) {
      inch36.setChecked(true);
    } else if (wheelDiameter == diameters[3]) {
      inch38.setChecked(true);
    } else {
      // Checking happens before the group listener is attached below, so the initial selection
      // does not send a result or dismiss.
      other.setChecked(true);

      otherDiameterLabel.setVisibility(View.VISIBLE);
      otherDiameterEdit.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.VISIBLE);
    }

    // Wheel diameter radio button group listener. Sends result and dismisses dialog here if
    // anything besides "other" is selected.
    wheelDiameterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int id) {
        int childCount = radioGroup.getChildCount();
        // The last child is treated as "other" and skipped; it sends nothing here and waits for
        // Done.
        for (int i = 0; i < (childCount - 1); i++) {
          RadioButton button = (RadioButton) radioGroup.getChildAt(i);
          if (button.getId() == id) {
            // Get the diameters based on the set units
            double diameter;
            if (useEnglish) {
              diameter = inchDiameters[i];
            } else {
              diameter = mmDiameters[i];
            }

            // Send result back to the target fragment and dismiss the dialog
            sendResult(diameter);
            getDialog().dismiss();
          }
        }

        otherDiameterLabel.setVisibility(View.VISIBLE);
        otherDiameterEdit.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
      }
    });

    // Set up the box and return the created dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(
        getActivity(), R.style.AppCompatAlertDialogStyle);
    builder.setView(v);
    builder.setTitle(R.string.select_wheel_diameter_title);
    builder.setNegativeButton(android.R.string.cancel, null);

    return builder.create();
  }
}
