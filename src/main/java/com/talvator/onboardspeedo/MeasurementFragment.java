/*
 * Shows one stored speedometer's elapsed time, split and measurement distances, accuracy, photo
 * and low-battery state, and lets the user reset, toggle and reconfigure it. onCreate loads the
 * record by UUID from SpeedometerDao, onCreateView binds the views and their listeners, and
 * onResume loads colors and modes, draws once, then starts a loop that re-reads the record from
 * the store every 100 ms and redraws it. onPause unregisters the scan-failure receiver and stops
 * that loop. Dialogs report back through onActivityResult by request code, and each change is
 * written to the store before redrawing, because every redraw reloads the record from the store.
 */
package com.talvator.onboardspeedo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Fragment class which displays elapsed time, distance, and other measurement data.
 */

public class MeasurementFragment extends Fragment {

    /**
     * Tag for the Log calls in isLocationOff and onCreateOptionsMenu.
     */
    private static final String LOG_TAG = MeasurementFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the speedometer UUID and onCreate reads it back.
     */
    private static final String ARG_SPEEDOMETER_ID = "sp_id";

    // Decimal format objects to round the unit decimal places when displayed.
    private static DecimalFormat formatWide;
    /**
     * Pattern "#0" prints a number with no leading zeros and no decimals, so 7.0 prints as "7".
     * All four formats are static and only assigned in onCreate, so updateReadings relies on
     * onCreate having run first.
     */
    private static DecimalFormat formatShort;
    /**
     * Pattern "00" pads to two digits, so 5 prints as "05". updateReadings also builds a fresh one
     * on every call.
     */
    private static DecimalFormat formatTwoDigits;
    /**
     * Pattern "###0.00" always prints two decimals, so 1.5 prints as "1.50".
     */
    private static DecimalFormat formatDecimal;

    // Color constants applied to blank display labels and blank display items.
    private int blankColor;
    /**
     * Both hold resolved color ints, not resource ids. They are set in onResume and after a
     * DisplayColorDialog result. blankColor tints the "8888" background views.
     */
    private int displayColor;

    // Receives scanning failure broadcasts from the scanner service.
    private BroadcastReceiver scanFailureReceiver;

    // Looping Handler and Runnable objects set to refresh the displayed data.
    private Handler handler;
    /**
     * Posted to handler by startRefresh. onPause and the digits button remove it, which is the
     * only way the loop stops.
     */
    private Runnable refreshTask;

    /**
     * Read from the "pref_english" preference in onCreateView and onCreateOptionsMenu, and flipped
     * by the English/metric menu item.
     */
    private boolean englishUnits;
    /**
     * Loaded from "pref_screen_unlock" in onResume. It picks the lock menu title and is passed to
     * ScreenOrientation.
     */
    private boolean screenUnlocked;

    /**
     * realMeasurement keeps its default of true only until onResume loads it from the
     * speedometer.
     */
    private boolean running = false;
    /**
     * Chooses between the real readout (feet/inches or meters) and the scale readout (miles or
     * km). The swapScale button toggles it and saves it with setReal.
     */
    private boolean realMeasurement = true;

    // Options menu is assigned a pointer so it can edited later.
    private Menu optionsMenu;

    // Speedometer attributed are passed and bound to the Fragment and annotated as Member fields.
    private Speedometer speedometer;
    /**
     * Taken from store.getImageFile in onCreate and may be null. The camera writes into this file,
     * and loadPhoto reads it.
     */
    private File photoFile;
    /**
     * Shared singleton store. Every redraw re-reads the speedometer from it, so any change made
     * here must go through store.update to survive.
     */
    private SpeedometerDao store;
    /**
     * Key used to reload the speedometer on every refresh tick.
     */
    private UUID spId;

    // Fields representing the numerous Views which appear within the measurement screen.
    private Button holdButton;

    private ImageView carPhoto;

    /**
     * Shown only while speedometer.isLowBattery() is true. updateReadings checks this on every
     * refresh.
     */
    private ImageView lowBattery;

    private TextView carNumberLabel;
    private TextView carNumberTitle;
    private TextView elapsedHours;
    private TextView elapsedMinutes;
    private TextView elapsedSeconds;
    private TextView elapsedH2mLabel;
    private TextView elapsedM2hLabel;

    /**
     * accuracy/accuracyLabel form the English row and accuracyCm/accuracyCmLabel the metric row.
     * applyUnitVisibility shows at most one of them and hides both in scale mode.
     */
    private TextView accuracy;
    private TextView accuracyLabel;
    private TextView accuracyCm;
    private TextView accuracyCmLabel;

    /**
     * Feet and inch views hold the English real split. splitMeter holds the metric real split and
     * both scale-mode splits. Each *Blank view sits behind its digits in blankColor.
     */
    private TextView splitFeet;
    private TextView splitFeetBlank;
    private TextView splitFeetLabel;
    private TextView splitInch;
    private TextView splitInchBlank;
    private TextView splitInchLabel;
    private TextView splitMeter;
    private TextView splitMeterBlank;
    private TextView splitMeterLabel;

    /**
     * measurementFeet holds the whole part and measurementInch the remainder in every mode.
     * measurementDotLabel separates them when the remainder is a two-digit fraction.
     */
    private TextView measurementFeet;
    private TextView measurementFeetBlank;
    private TextView measurementFeetLabel;
    private TextView measurementInch;
    private TextView measurementInchBlank;
    private TextView measurementInchLabel;
    private TextView measurementDotLabel;
    private TextView measurementTitleLabel;

    /**
     * Creates an Instance of the new Fragment, passing in the Bundle argument.
     */
    public static MeasurementFragment newInstance(UUID speedometerId) {
        // onCreate casts this Serializable back to UUID, so a fragment not built through this
        // method has no arguments to read.
        Bundle args = new Bundle();
        args.putSerializable(ARG_SPEEDOMETER_ID, speedometerId);
        MeasurementFragment fragment = new MeasurementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Checks whether the device's "Location Access" is turned off.
    private boolean isLocationOff() {
        // Called only on API 23 and later from refreshScanState. A missing LOCATION_MODE setting
        // is logged and rethrown unchecked, which ends the refresh tick that called it.
        try {
            int locationMode = Settings.Secure.getInt(
                    getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode == Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOG_TAG, "Location Mode Setting Not Found.", e);
            throw new RuntimeException(e);
        }
    }

    // Started within the the onResume method, the refreshTask Runnable creates and starts the
    // handler which loops every 100 milliseconds to refresh the displayed measurement data.
    private void startRefresh() {
        // Created on the main thread from onResume, so every posted tick runs on the UI thread.
        // Each resume replaces both handler and refreshTask, and onPause removes only the current
        // pair.
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Reloaded on every tick, so values written to the store elsewhere appear within
                // about 100 ms.
                speedometer = store.getByUuid(spId);
                updateReadings();
                refreshScanState();
                // The task reposts itself, so the loop keeps running until
                // removeCallbacks(refreshTask) is called.
                handler.postDelayed(this, 100);
            }
        };
        handler.postDelayed(refreshTask, 100);
    }

    // Certain units and labels are hidden and shown based on metric and english unit settings.
    private void applyUnitVisibility() {
        // There are three layouts. English real shows feet/inch splits with inch accuracy. Metric
        // real shows the meter split with cm accuracy. Scale mode, in either unit, shows the
        // meter-style split with no accuracy.
        if (englishUnits && realMeasurement) {
            accuracy.setVisibility(View.VISIBLE);
            accuracyLabel.setVisibility(View.VISIBLE);
            accuracyCm.setVisibility(View.INVISIBLE);
            accuracyCmLabel.setVisibility(View.INVISIBLE);
            splitFeet.setVisibility(View.VISIBLE);
            splitFeetBlank.setVisibility(View.VISIBLE);
            splitFeetLabel.setVisibility(View.VISIBLE);
            splitInch.setVisibility(View.VISIBLE);
            splitInchBlank.setVisibility(View.VISIBLE);
            splitInchLabel.setVisibility(View.VISIBLE);
            splitMeter.setVisibility(View.INVISIBLE);
            splitMeterBlank.setVisibility(View.INVISIBLE);
            splitMeterLabel.setVisibility(View.INVISIBLE);
            measurementFeetLabel.setVisibility(View.VISIBLE);
            // measurementInchLabel is reused as the unit label for the measurement line, so its
            // text changes with the mode.
            measurementInchLabel.setText(R.string.label_inches_abbrv);
            measurementDotLabel.setVisibility(View.INVISIBLE);
        } else {
            accuracy.setVisibility(View.INVISIBLE);
            accuracyLabel.setVisibility(View.INVISIBLE);

            // Scale mode hides the metric accuracy row as well, so no accuracy is shown at all.
            if (realMeasurement) {
                accuracyCm.setVisibility(View.VISIBLE);
                accuracyCmLabel.setVisibility(View.VISIBLE);
            } else {
                accuracyCm.setVisibility(View.INVISIBLE);
                accuracyCmLabel.setVisibility(View.INVISIBLE);
            }

            splitFeet.setVisibility(View.INVISIBLE);
            splitFeetBlank.setVisibility(View.INVISIBLE);
            splitFeetLabel.setVisibility(View.INVISIBLE);
            splitInch.setVisibility(View.INVISIBLE);
            splitInchBlank.setVisibility(View.INVISIBLE);
            splitInchLabel.setVisibility(View.INVISIBLE);
            splitMeter.setVisibility(View.VISIBLE);
            splitMeterBlank.setVisibility(View.VISIBLE);
            splitMeterLabel.setVisibility(View.VISIBLE);
            measurementFeetLabel.setVisibility(View.INVISIBLE);

            // The label follows the mode. Real gives meters, scale metric gives km, and scale
            // English gives miles. For example, englishUnits true with realMeasurement false skips
            // the first two branches and lands on miles.
            if (realMeasurement) {
                splitMeterLabel.setText(R.string.label_meters_abbrv);
                measurementInchLabel.setText(R.string.label_meters_abbrv);
            } else if (!englishUnits) {
                splitMeterLabel.setText(R.string.label_km_abbrv);
                measurementInchLabel.setText(R.string.label_km_abbrv);
            } else {
                splitMeterLabel.setText(R.string.label_miles_abbrv);
                measurementInchLabel.setText(R.string.label_miles_abbrv);
            }
            // The dot separates the whole part from the two-digit fraction printed by
            // updateReadings in these modes.
            measurementDotLabel.setVisibility(View.VISIBLE);
        }
    }

    // Accuracy labeling depends on the Wheel-Diameter that is set.
    private void updateAccuracy() {
        // Reloaded so that a wheel diameter or scale just saved to the store is used.
        speedometer = store.getByUuid(spId);
        // Only real measurement rewrites the accuracy views, so in the other state they keep
        // their last text. The two label texts set here are overwritten by applyUnitVisibility,
        // which every caller runs after this method.
        if (realMeasurement) {
            // The value is wheel circumference divided by scale, rounded up once for the inch view
            // and once after dividing by 10 for the cm view. For example, diameter 10 and scale 2
            // give 15.70795, which shows 16 and 2. A scale of 0 yields Infinity, and the int cast
            // turns that into Integer.MAX_VALUE.
            double accuracyMm = (speedometer.getWheelDiameter() * 3.14159) / speedometer.getScale();
            int accuracyInches = (int) Math.ceil(accuracyMm);
            int accuracyCmValue = (int) Math.ceil(accuracyMm / 10.0);
            accuracy.setText(Integer.toString(accuracyInches));
            accuracyLabel.setText(R.string.label_inches_abbrv);
            accuracyCm.setText(Integer.toString(accuracyCmValue));
            accuracyCmLabel.setText(R.string.label_cm_abbrv);
            splitMeterLabel.setText(R.string.label_meters_abbrv);
            measurementInchLabel.setText(R.string.label_meters_abbrv);
        }
    }

    // View element colors set based on the user preferences.
    private void applyTextColors() {
        // Needs the views bound by onCreateView. onResume and the color dialog result both call
        // it.
        carNumberTitle.setTextColor(displayColor);
        carNumberLabel.setTextColor(displayColor);

        elapsedHours.setTextColor(displayColor);
        elapsedH2mLabel.setTextColor(displayColor);
        elapsedMinutes.setTextColor(displayColor);
        elapsedM2hLabel.setTextColor(displayColor);
        elapsedSeconds.setTextColor(displayColor);

        splitFeet.setTextColor(displayColor);
        splitFeetLabel.setTextColor(displayColor);
        splitInch.setTextColor(displayColor);
        splitInchLabel.setTextColor(displayColor);
        splitMeter.setTextColor(displayColor);
        splitMeterLabel.setTextColor(displayColor);

        measurementFeet.setTextColor(displayColor);
        measurementFeetLabel.setTextColor(displayColor);
        measurementInch.setTextColor(displayColor);
        measurementInchLabel.setTextColor(displayColor);
        measurementDotLabel.setTextColor(displayColor);
        measurementTitleLabel.setTextColor(displayColor);

        accuracy.setTextColor(displayColor);
        accuracyLabel.setTextColor(displayColor);
        accuracyCm.setTextColor(displayColor);
        accuracyCmLabel.setTextColor(displayColor);

        // The hold button text stays white whatever display color is chosen.
        holdButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_100t));

        // Blank backgrounds take blankColor so the unlit segments stay faint behind the digits.
        splitFeetBlank.setTextColor(blankColor);
        splitInchBlank.setTextColor(blankColor);
        splitMeterBlank.setTextColor(blankColor);
        measurementFeetBlank.setTextColor(blankColor);
        measurementInchBlank.setTextColor(blankColor);
    }

    // The hold button is labeled based on the current running state.
    private void updateHoldButton() {
        // The hold click handler flips running and saves it before calling this, so the label
        // always follows the saved state.
        if (running)
            holdButton.setText(R.string.label_run);
        else
            holdButton.setText(R.string.label_hold);
    }

    // Loads the photo from the file saved on user device to the screen.
    private void loadPhoto() {
        // A null or missing file clears the image. Otherwise BitmapUtils decodes a scaled bitmap
        // for the activity.
        if (photoFile == null || !photoFile.exists()) {
            carPhoto.setImageDrawable(null);
        } else {
            Bitmap bitmap = BitmapUtils.decodeScaled(photoFile.getPath(), getActivity());
            carPhoto.setImageBitmap(bitmap);
        }
    }

    // The measurement screen title is changed to reflect the Real or Scale measurement scale.
    private void updateTitleLabel() {
        if (realMeasurement)
            measurementTitleLabel.setText(R.string.real_measurement_title_text);
        else
            measurementTitleLabel.setText(R.string.scale_measurement_title_text);
    }

    // Shows the scanning indicator and returns to MainActivity when location access is lost.
    private void refreshScanState() {
        // optionsMenu stays null until onCreateOptionsMenu runs, so early ticks skip all of this.
        // The scanning item copies the static BleScannerService.blinkState on every 100 ms tick.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_item_scanning).setVisible(BleScannerService.blinkState);

            // Runtime location permission exists only from API 23, so older devices skip both
            // checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // fineLoc is true when the fine-location permission is not granted.
                boolean fineLoc = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

                // Stop the scanning service in case location permissions are changed.
                if (fineLoc || isLocationOff()) {
                    // The service stops at once. The return to MainActivity is posted 100 ms
                    // later, with CLEAR_TOP, and this activity is finished. Each tick until
                    // onPause posts one; only the first runs, the later ones find it finishing.
                    final Activity activity = getActivity();
                    activity.stopService(new Intent(activity, BleScannerService.class));

                    Handler restartHandler = new Handler();
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) return;
                            Intent i = new Intent(activity, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(i);
                            activity.finish();
                        }
                    }, 100);
                }
            }
        }
    }

    // Create the class and all member variables which are to be preserved during hardware changes.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        spId = (UUID) getArguments().getSerializable(ARG_SPEEDOMETER_ID);

        store = SpeedometerDao.getInstance(getActivity());
        // Loaded here because onCreateView uses getName before the first refresh tick.
        speedometer = store.getByUuid(spId);
        photoFile = store.getImageFile(speedometer);

        // The static formats are rebuilt each time a fragment of this class is created.
        formatWide = new DecimalFormat("###0");
        formatShort = new DecimalFormat("#0");
        formatTwoDigits = new DecimalFormat("00");
        formatDecimal = new DecimalFormat("###0.00");

        // Built here but registered only in onResume and unregistered in onPause, so failures are
        // reported only while the screen is in front.
        scanFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1 and falls into the default branch. Code 9 picks the
                // timeout text. Code 170 returns to MainActivity with CLEAR_TOP and finishes this
                // activity.
                int failureCode = intent.getIntExtra("failureCode", -1);
                String error;
                switch (failureCode) {
                    case 9:
                        error = getString(R.string.scanner_timedout);
                        break;
                    case 170:
                        error = getString(R.string.error_bt_turned_off);
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().finish();
                        break;
                    default:
                        error = getString(R.string.scanner_error_unknown);
                        break;
                }
                // In the 170 case this toast is still shown after finish() has been requested.
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menu resources inflate into the same menu, so onOptionsItemSelected handles items
        // from either one.
        inflater.inflate(R.menu.fragment_measurement, menu);
        inflater.inflate(R.menu.settings, menu);

        // Manually enable the display of optional icons.
        try {
            // Reflection reaches a hidden method of the menu's class. If it is absent, the error
            // is logged and icons stay hidden. Any other failure is rethrown unchecked.
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "onMenuOpened", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Retrieves and applies the user preferences for English-Metric and Lock-Screen options.
        englishUnits = PreferenceUtils.getBoolean(getActivity(), "pref_english");
        MenuItem unitsItem = menu.findItem(R.id.menu_item_english_metric);
        // Each title names the opposite of the current state. With englishUnits true, the item
        // offers show_metric.
        unitsItem.setTitle(englishUnits ? R.string.show_metric : R.string.show_english);
        MenuItem lockItem = menu.findItem(R.id.menu_item_lock_screen_rotation);
        lockItem.setTitle(screenUnlocked ? R.string.show_lock_screen : R.string.show_unlock_screen);

        // Kept so refreshScanState can toggle the scanning item on later ticks. It is then run
        // once at once so the item is right from the start.
        optionsMenu = menu;
        refreshScanState();
        // Requires an AppCompatActivity host. See updateActionBarTitle.
        updateActionBarTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_measurement, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Segment7Standard.otf");
        // Read here too so that the first updateReadings in onResume has the unit setting before
        // the menu exists.
        englishUnits = PreferenceUtils.getBoolean(getActivity(), "pref_english");

        // View objects cast to their respective view-id types and saved locally to member fields.
        carNumberLabel = (TextView) v.findViewById(R.id.car_number_label);
        carNumberTitle = (TextView) v.findViewById(R.id.car_number_title);
        // speedometer is already loaded by onCreate, which runs before this.
        carNumberTitle.setText(speedometer.getName());
        elapsedHours = (TextView) v.findViewById(R.id.elapsed_hours);
        elapsedH2mLabel = (TextView) v.findViewById(R.id.elapsed_h2m_label);
        elapsedMinutes = (TextView) v.findViewById(R.id.elapsed_minutes);
        elapsedM2hLabel = (TextView) v.findViewById(R.id.elapsed_m2h_label);
        elapsedSeconds = (TextView) v.findViewById(R.id.elapsed_seconds);
        ImageView swapScale = (ImageView) v.findViewById(R.id.swap_scale);

        measurementTitleLabel = (TextView) v.findViewById(R.id.measurement_title_label);

        accuracy = (TextView) v.findViewById(R.id.accuracy);
        accuracyLabel = (TextView) v.findViewById(R.id.accuracy_label);
        accuracyCm = (TextView) v.findViewById(R.id.accuracy_cm);
        accuracyCmLabel = (TextView) v.findViewById(R.id.accuracy_cm_label);

        splitFeet = (TextView) v.findViewById(R.id.split_feet);
        splitFeetLabel = (TextView) v.findViewById(R.id.split_feet_label);
        splitInch = (TextView) v.findViewById(R.id.split_inch);
        splitInchLabel = (TextView) v.findViewById(R.id.split_inch_label);
        splitMeter = (TextView) v.findViewById(R.id.split_meter);
        splitMeterLabel = (TextView) v.findViewById(R.id.split_meter_label);

        measurementFeet = (TextView) v.findViewById(R.id.measurement_feet);
        measurementFeetLabel = (TextView) v.findViewById(R.id.measurement_feet_label);
        measurementInch = (TextView) v.findViewById(R.id.measurement_inch);
        measurementInchLabel = (TextView) v.findViewById(R.id.measurement_inch_label);
        measurementDotLabel = (TextView) v.findViewById(R.id.measurement_dot_label);

        holdButton = (Button) v.findViewById(R.id.hold_button);

        splitFeetBlank = (TextView) v.findViewById(R.id.split_feet_blank);
        splitInchBlank = (TextView) v.findViewById(R.id.split_inch_blank);
        splitMeterBlank = (TextView) v.findViewById(R.id.split_meter_blank);
        measurementFeetBlank = (TextView) v.findViewById(R.id.measurement_feet_blank);
        measurementInchBlank = (TextView) v.findViewById(R.id.measurement_inch_blank);

        // The Segment7Standard font is applied to the digit TextViews.
        elapsedHours.setTypeface(font);
        elapsedMinutes.setTypeface(font);
        elapsedSeconds.setTypeface(font);
        splitFeet.setTypeface(font);
        splitInch.setTypeface(font);
        splitMeter.setTypeface(font);
        measurementFeet.setTypeface(font);
        measurementInch.setTypeface(font);

        splitFeetBlank.setTypeface(font);
        // The blank strings match the widest values updateReadings can print. Feet and meters are
        // taken modulo 10000, so they have at most four whole digits. Inches are at most 11, and
        // two-digit fields reach at most 99.
        splitFeetBlank.setText("8888");
        splitInchBlank.setTypeface(font);
        splitInchBlank.setText("88");
        splitMeterBlank.setTypeface(font);
        splitMeterBlank.setText("8888.88");
        measurementFeetBlank.setTypeface(font);
        measurementFeetBlank.setText("8888");
        measurementInchBlank.setTypeface(font);
        measurementInchBlank.setText("88");

        lowBattery = (ImageView) v.findViewById(R.id.low_battery);
        lowBattery.setImageResource(R.drawable.ic_low_battery);
        // The icon is tinted with the accent color and stays hidden until updateReadings finds a
        // low battery.
        lowBattery.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        lowBattery.setVisibility(View.INVISIBLE);

        Button digitsButton = (Button) v.findViewById(R.id.digits_button);
        digitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh loop is stopped before the activity finishes. onPause would also
                // remove it.
                handler.removeCallbacks(refreshTask);
                getActivity().finish();
            }
        });

        // Applies LONG-CLICK listeners to top and bottom digits responsible for resetting values.
        elapsedHours.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // All the long-click listeners open ConfirmDialog with request code 6 and the same
                // tag. Only the item string differs, and onActivityResult matches it exactly, so
                // the strings here and there must stay in step.
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetElapsedTime");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        elapsedMinutes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetElapsedTime");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        elapsedSeconds.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetElapsedTime");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        splitFeet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                // The split-distance views share the "ResetSplitDistance" item.
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetSplitDistance");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        splitInch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetSplitDistance");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        splitMeter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetSplitDistance");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        measurementFeet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                // The measurement reset also zeros the split in onActivityResult.
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetMeasurementDistance");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        measurementInch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentManager fm = getFragmentManager();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance("ResetMeasurementDistance");
                confirmDialog.setTargetFragment(MeasurementFragment.this, 6);
                confirmDialog.show(fm, "dialog_approve");
                return true;
            }
        });

        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before redrawing because updateReadings reloads the
                // speedometer from the store.
                running = !running;
                speedometer.setHold(running);
                store.update(speedometer);
                updateHoldButton();
                updateReadings();
            }
        });

        swapScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters. updateAccuracy writes the accuracy text, applyUnitVisibility then
                // sets the final labels and visibility, and updateReadings draws the values for
                // the new mode.
                realMeasurement = !realMeasurement;
                speedometer.setReal(realMeasurement);
                store.update(speedometer);
                updateTitleLabel();
                updateAccuracy();
                applyUnitVisibility();
                updateReadings();
            }
        });

        carPhoto = (ImageView) v.findViewById(R.id.car_photo);
        loadPhoto();

        carPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail dialog opens only when a photo file exists, so a tap on an empty
                // photo does nothing.
                if (photoFile != null && photoFile.exists()) {
                    FragmentManager fm = getFragmentManager();
                    PhotoDetailDialog photoDetailDialog = PhotoDetailDialog.newInstance(photoFile);
                    photoDetailDialog.show(fm, "DialogDetailPhoto");
                }
            }
        });

        return v;
    }

    // On Clicks for options menu items defined below.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getFragmentManager();
        switch (item.getItemId()) {
            case R.id.menu_heading_settings: {
                SubMenu subMenu = item.getSubMenu();
                // Clearing the submenu header and returning true consumes the click on the
                // settings heading.
                subMenu.clearHeader();
                return true;
            }
            case R.id.menu_item_new_photo: {
                PackageManager packageManager = getActivity().getPackageManager();
                final Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A photo is possible only with a target file and an app that answers
                // ACTION_IMAGE_CAPTURE. Otherwise the no-camera toast is shown.
                boolean canTakePhoto = photoFile != null &&
                        captureImage.resolveActivity(packageManager) != null;
                if (canTakePhoto) {
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(getContext(), "com.talvator.onboardspeedo_api22.provider", photoFile)
                            : Uri.fromFile(photoFile);
                    captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // Request code 8 makes onActivityResult reload the photo once the camera
                    // returns.
                    startActivityForResult(captureImage, 8);
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_camera,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.menu_item_select_wheel_diameter: {
                WheelDiameterDialog wheelDiameterDialog =
                        WheelDiameterDialog.newInstance(speedometer.getUuid());
                // Codes 10, 9 and 7 route the wheel diameter, scale and display color results in
                // onActivityResult.
                wheelDiameterDialog.setTargetFragment(MeasurementFragment.this, 10);
                wheelDiameterDialog.show(fm, "dialog_wheel_diameter");
                return true;
            }
            case R.id.menu_item_select_scale: {
                ScaleDialog scaleDialog =
                        ScaleDialog.newInstance(speedometer.getUuid());
                scaleDialog.setTargetFragment(MeasurementFragment.this, 9);
                scaleDialog.show(fm, "dialog_scale");
                return true;
            }
            case R.id.menu_item_display_color: {
                DisplayColorDialog displayColorDialog = DisplayColorDialog.newInstance();
                displayColorDialog.setTargetFragment(MeasurementFragment.this, 7);
                displayColorDialog.show(fm, "DialogDisplayColor");
                return true;
            }
            case R.id.menu_item_english_metric: {
                final Activity activity = getActivity();

                // The scanner service stops at once and the flag flips. After 500 ms the stored
                // values are converted, the menu rebuilt, the preference saved and the accuracy
                // views redrawn. After another 500 ms the service starts again, so it is not
                // running while UnitConverter rewrites the stored values.
                activity.stopService(new Intent(activity, BleScannerService.class));
                englishUnits = !englishUnits;
                final Handler englishMetricHandler = new Handler();

                final Runnable englishStartService = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, BleScannerService.class);
                        activity.startService(intent);
                    }
                };

                Runnable englishExecuteSettings = new Runnable() {
                    @Override
                    public void run() {
                        UnitConverter.convertUnits(activity, englishUnits);
                        activity.invalidateOptionsMenu();
                        PreferenceUtils.putBoolean(activity, "pref_english", englishUnits);
                        updateAccuracy();
                        applyUnitVisibility();
                        englishMetricHandler.postDelayed(englishStartService, 500);
                    }
                };
                englishMetricHandler.postDelayed(englishExecuteSettings, 500);
                return true;
            }
            case R.id.menu_item_lock_screen_rotation: {
                // The flag is flipped, applied to the activity, reflected in the rebuilt menu
                // title and saved for the next onResume.
                screenUnlocked = !screenUnlocked;
                ScreenOrientation.setOrientationLock(getActivity(), screenUnlocked);

                getActivity().invalidateOptionsMenu();
                PreferenceUtils.putBoolean(getActivity(), "pref_screen_unlock", screenUnlocked);

                return true;
            }
            case R.id.menu_item_about_speedo: {
                AboutSpeedometerDialog aboutSpeedometerDialog =
                        AboutSpeedometerDialog.newInstance(speedometer.getUuid());
                aboutSpeedometerDialog.show(fm, "dialog_wheel_diameter");

                return true;
            }
            case R.id.menu_item_about_app: {
                AboutAppDialogFragment aboutAppDialogFragment = AboutAppDialogFragment.newInstance();
                aboutAppDialogFragment.show(fm, "dialog_wheel_diameter");
                return true;
            }
            case R.id.menu_item_help: {
                Intent helpActivityIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpActivityIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Used to check received broadcasts from the Scanner Service.
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from the application context, matching the context used to register in
        // onResume.
        if (scanFailureReceiver != null && getActivity() != null) {
            getActivity().getApplicationContext().unregisterReceiver(scanFailureReceiver);
        }
        // handler comes from startRefresh in onResume, which always runs before onPause.
        handler.removeCallbacks(refreshTask);
    }

    // Reestablish all preferences, options, and settings which are preserved during Pauses.
    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this action string reach scanFailureReceiver.
        IntentFilter failureFilter = new IntentFilter("com.talvator.onboardspeedo.scanning_failed");
        if (getActivity() != null) {
            getActivity().getApplicationContext().registerReceiver(scanFailureReceiver, failureFilter);
        }
        try {
            // The preferences store color resource ids, which getColor resolves. If either lookup
            // throws, both colors fall back together to white_100t and white_05t.
            displayColor = ContextCompat.getColor(getActivity(), PreferenceUtils.getInt(getActivity(), "pref_display_color"));
            blankColor = ContextCompat.getColor(getActivity(), PreferenceUtils.getInt(getActivity(), "pref_blank_color"));
        } catch (Exception e) {
            displayColor = ContextCompat.getColor(getActivity(), R.color.white_100t);
            blankColor = ContextCompat.getColor(getActivity(), R.color.white_05t);
        }

        screenUnlocked = PreferenceUtils.getBoolean(getActivity(), "pref_screen_unlock");
        ScreenOrientation.setSavedOrientation(getActivity(), screenUnlocked);

        // The mode is loaded from the stored record before any drawing, overriding the field's
        // default of true.
        realMeasurement = speedometer.isReal();

        // updateAccuracy runs before applyUnitVisibility, which sets the final labels.
        // updateReadings draws once at once so the screen does not wait 100 ms for the first tick.
        updateTitleLabel();
        updateAccuracy();
        applyUnitVisibility();

        running = speedometer.isHold();
        updateHoldButton();
        applyTextColors();
        updateReadings();

        // A new loop starts on every resume. The previous one was removed in onPause.
        startRefresh();
    }

    /**
     * Actions triggered by the returned results from child dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 7) {        // Value returned from DisplayColorDialog
            // Extras are read as Serializable and unboxed by the cast, so a missing extra would
            // throw NullPointerException here.
            int display = (int) data.getSerializableExtra("com.talvator.onboardspeedo.display_color");
            int blank = (int) data.getSerializableExtra("com.talvator.onboardspeedo.blank_color");

            PreferenceUtils.putInt(getActivity(), "pref_display_color", display);
            PreferenceUtils.putInt(getActivity(), "pref_blank_color", blank);

            // The resource ids are saved for later resumes, and the resolved colors are applied at
            // once.
            displayColor = ContextCompat.getColor(getActivity(), display);
            blankColor = ContextCompat.getColor(getActivity(), blank);
            applyTextColors();
        } else if (requestCode == 6) {      // Value returned from ConfirmDialog
            String item = (String) data.getSerializableExtra("com.talvator.onboardspeedo.approve_item");
            boolean confirmed = (boolean) data.getSerializableExtra("com.talvator.onboardspeedo.approve_result");
            // Only a confirmed reset changes anything. An unknown item string returns before
            // saving.
            if (confirmed) {
                switch (item) {
                    case "ResetSplitDistance":
                        Toast.makeText(getActivity(), R.string.resetting_split_distance,
                                Toast.LENGTH_SHORT).show();
                        speedometer.setSplit(0.0);
                        break;
                    case "ResetElapsedTime":
                        Toast.makeText(getActivity(), R.string.resetting_elapsed_time,
                                Toast.LENGTH_SHORT).show();
                        // Elapsed time is total minus base, so moving the base to the current
                        // total restarts it at zero. For example, total 5000 and base 1000 become
                        // base 5000, which shows 00 00 00.
                        speedometer.setBaseRunningTime(speedometer.getTotalRunningTime());
                        break;
                    case "ResetMeasurementDistance":
                        Toast.makeText(getActivity(), R.string.resetting_measurement_distance,
                                Toast.LENGTH_SHORT).show();
                        speedometer.setMeasurement(0.0);
                        speedometer.setSplit(0.0);
                        break;
                    default:
                        return;
                }
                // The record must be saved first because updateReadings reloads it from the store.
                // Without the save, the reset would be overwritten on redraw.
                store.update(speedometer);
                updateReadings();
            }
        } else if (requestCode == 10) {     // Value returned from WheelDiameterDialog
            double diameter = (double) data.getSerializableExtra("com.talvator.onboardspeedo.wheel_diameter");
            String message = getResources().getString(R.string.new_wheel_diameter) + " " + Double.toString(diameter) + " ...";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            message = getResources().getString(R.string.new_wheel_clear_measurement);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            speedometer.setWheelDiameter(diameter);
            store.update(speedometer);
            // The diameter is saved before updateAccuracy, which reads it back from the store.
            updateAccuracy();
            applyUnitVisibility();
        } else if (requestCode == 9) {      // Value returned from ScaleDialog
            int btnNum = (int) data.getSerializableExtra("com.talvator.onboardspeedo.button_number");
            double scale = (double) data.getSerializableExtra("com.talvator.onboardspeedo.scale");
            String name = getResources().getString(R.string.item_ho_scale);   // Default is the HO scale name
            // Button 0, 1 and 2 name the N, HO and O scales. Button -1 appends the custom value,
            // so scale 87.0 shows new_scale followed by "87.0". Any other number keeps the HO
            // default name.
            switch (btnNum) {
                case 0:
                    name = getResources().getString(R.string.item_n_scale);
                    break;
                case 1:
                    name = getResources().getString(R.string.item_ho_scale);
                    break;
                case 2:
                    name = getResources().getString(R.string.item_o_scale);
                    break;
                case -1:
                    name = getResources().getString(R.string.new_scale) + Double.toString(scale);
                    break;
                default:
                    break;
            }
            Toast.makeText(getActivity(), name, Toast.LENGTH_SHORT).show();
            speedometer.setScale(scale);
            store.update(speedometer);
            updateAccuracy();
            applyUnitVisibility();
        } else if (requestCode == 8) {  // when the picture from the camera intent is taken, it just shows the preview
            // The camera wrote into photoFile, so reloading it shows the new picture.
            loadPhoto();
        }
    }

    // The updateReadings method is the most important method in the Fragment. It retrieves fresh
    // data from the SpeedometerDao speedometer instance and applies the new data to the display.
    public void updateReadings() {
        // Called from the refresh loop, resume and most handlers. Every call rebuilds the
        // two-digit format and reloads the record first.
        formatTwoDigits = new DecimalFormat("00");
        speedometer = store.getByUuid(spId);

        // The difference is cut to int. For example, 3725 shows hours 3725/3600 = 1 as "01",
        // minutes 125/60 = 2 as "02" and seconds 3725%60 = 5 as "05". Hours wrap at 100, so 360000
        // shows "00".
        int duration = (int) (speedometer.getTotalRunningTime() - speedometer.getBaseRunningTime());

        int durs;

        durs = duration / 3600 % 100;
        elapsedHours.setText(formatTwoDigits.format(durs));
        durs = (duration % 3600) / 60;
        elapsedMinutes.setText(formatTwoDigits.format(durs));
        durs = duration % 60;
        elapsedSeconds.setText(formatTwoDigits.format(durs));

        if (realMeasurement) {
            // Both split readouts are computed from one rounded value, and applyUnitVisibility
            // shows only one. For example, 150.4 rounds to 150, giving feet 12 and inch 6, and
            // meters 150/100 = 1.5, shown as "1.50".
            double distance = Math.round(speedometer.getSplit());

            // The cast applies to distance before the division, so this is integer division by 12.
            int feet = (int) distance / 12 % 10000;
            splitFeet.setText(formatWide.format(feet));
            splitInch.setText(formatShort.format(distance % 12.0));

            double meters = distance / 100.0 % 10000.0;
            splitMeter.setText(formatDecimal.format(meters));

            distance = Math.round(speedometer.getMeasurement());

            if (englishUnits) {
                feet = (int) distance / 12 % 10000;
                measurementFeet.setText(formatWide.format(feet));
                distance = distance % 12.0;
                measurementInch.setText(formatShort.format(distance));
            } else {
                // In metric, the whole part is the value divided by 100 and the two-digit part is
                // the remainder. For example, 1234 shows "12" and "34".
                feet = (int) distance / 100 % 10000;
                measurementFeet.setText(formatWide.format(feet));
                distance = distance % 100.0;
                measurementInch.setText(formatTwoDigits.format(distance));
            }
        } else {
            // The scale readout multiplies the rounded value by the scale. For example, split 1000
            // at scale 87 gives 87000, which shows "1.37" in English (87000/63360) and "0.87" in
            // metric (87000/100000).
            double distance = Math.round(speedometer.getSplit());
            double scale = speedometer.getScale();
            double scaledDistance = distance * scale;
            if (englishUnits)
                splitMeter.setText(formatDecimal.format(scaledDistance / 63360.0 % 10000.0));
            else
                splitMeter.setText(formatDecimal.format(scaledDistance / 100000.0 % 10000.0));

            distance = Math.round(speedometer.getMeasurement());
            scale = speedometer.getScale();
            scaledDistance = distance * scale;
            if (englishUnits) {
                // English scale readout: the whole part comes from integer division by 63360, and
                // the remainder divided by 633 is printed as two digits, at most 99. For example,
                // 95040 shows 1 and 50, because 31680 / 633 is about 50.05.
                int feet = (int) scaledDistance / 63360 % 10000;
                measurementFeet.setText(formatWide.format(feet));
                scaledDistance = scaledDistance % 63360.0;
                measurementInch.setText(formatTwoDigits.format(Math.min(99, scaledDistance / 633)));
            } else {
                // For example, 250000 shows 2 on the feet view and 50 on the inch view, because
                // 50000 / 1000 is 50. The two digits stop at 99, so 99999 shows 0 and 99.
                int feet = (int) scaledDistance / 100000 % 10000;
                measurementFeet.setText(formatWide.format(feet));
                scaledDistance = scaledDistance % 100000.0;
                measurementInch.setText(formatTwoDigits.format(Math.min(99, scaledDistance / 1000)));
            }
        }

        // Checked on every refresh, so the icon follows the stored flag within about 100 ms.
        if (speedometer.isLowBattery())
            lowBattery.setVisibility(View.VISIBLE);
        else
            lowBattery.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates the action bar title with the speedometer's car number.
     */
    public void updateActionBarTitle() {
        // The cast requires an AppCompatActivity host. With no support action bar, the title is
        // left unchanged.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(speedometer.getName());
        }
    }
}
