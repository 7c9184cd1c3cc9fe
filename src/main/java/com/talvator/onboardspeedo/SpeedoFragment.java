/*
 * Shows one speedometer record, looked up by the UUID in the fragment arguments, as a dashboard of
 * odometer, trip, speed, maximum and average readings plus a car photo. onCreate loads the record
 * and photo file and builds a receiver for scan-failure broadcasts, and onCreateView binds the
 * views and attaches long-press handlers that open dialogs aimed back at this fragment. Each
 * dialog reports through onActivityResult under its own request code: 0 confirm, 1 car number, 2
 * scale, 3 wheel diameter, 4 display colour, 5 camera; that method edits the record and saves it
 * through the repository. onResume registers the receiver, applies the saved colours and starts a
 * 100 ms loop that re-reads the record and redraws; onPause unregisters the receiver and stops the
 * loop.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

import java.io.File;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.UUID;

public class SpeedoFragment extends Fragment {
    private final static String TAG = SpeedoFragment.class.getSimpleName();

    private static final String ARG_SPEEDO_ID = "speedo_id";

    /**
     * Loaded from the "pref_screen_unlock" preference in onResume and flipped by the rotation menu
     * item; it picks that item's title.
     */
    private boolean screenUnlocked;

    /**
     * Mirrors the record's display flag: true shows trip A, false trip B. The trip long-press
     * handlers use it to pick which reset key to send.
     */
    private boolean showingTripA;
    /**
     * True means miles; read from the "pref_english" preference and flipped by the units menu
     * item.
     */
    private boolean english;

    /**
     * Replaced with a fresh copy from the repository on every poll tick and in refreshDisplay, so
     * the edits in onActivityResult apply to the latest copy before update() saves it.
     */
    private Speedometer speedo;

    /**
     * Stays null until onCreateOptionsMenu runs; refreshScanState does nothing until then.
     */
    private Menu menu;
    /**
     * Registered on the application context in onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver;
    private UUID speedoId;
    /**
     * Both are recreated by each startPolling call; removeCallbacks in onPause and before a delete
     * stops the loop.
     */
    private Runnable pollRunnable;
    private Handler handler;

    private SpeedometerDao speedoRepository;

    private Button tripButton;
    private TextView carNumberTitle;
    private TextView carNumberLabel;
    private TextView lifeTimeDistance;
    private TextView trip;
    private TextView speed;
    private TextView maxSpeed;
    private TextView aveSpeed;
    private TextView speedLabel;
    private TextView maxSpeedLabel;
    private TextView aveSpeedLabel;
    /**
     * These views sit behind the readings with all-eights placeholder text drawn in blankColor.
     */
    private TextView speedBlank;
    private TextView maxSpeedBlank;
    private TextView aveSpeedBlank;
    private TextView tripBlank;
    private ImageView carPhoto;
    private ImageView lowBatteryIcon;
    /**
     * Taken from the repository for this record in onCreate and may be null; the camera writes to
     * it and the photo view reads it.
     */
    private File photoFile;
    /**
     * Both hold resolved colour ints, while the preferences store the colour resource IDs they
     * came from.
     */
    private int blankColor;
    private int displayColor;

    /**
     * Puts the UUID in the argument bundle, which Android keeps when it recreates the fragment, so
     * onCreate can read it back.
     */
    public static SpeedoFragment newInstance(UUID speedoId) {

        Bundle args = new Bundle();
        args.putSerializable(ARG_SPEEDO_ID, speedoId);

        SpeedoFragment fragment = new SpeedoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the system-wide location mode; a missing setting is logged and rethrown unchecked.
     * Only refreshScanState calls it, and only on API 23 and up.
     */
    private boolean isLocationOff() {
        try {
            int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            return (mode == Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Location Mode Setting Not Found.", e);
            throw  new RuntimeException(e);
        }
    }

    /**
     * Each tick reloads the record, redraws the readings and rechecks scan and location state,
     * then posts itself again 100 ms later. The loop runs until pollRunnable is removed from
     * handler.
     */
    private void startPolling() {
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // refreshDisplay reloads the record as well, so the tick works from the latest
                // stored copy.
                speedo = speedoRepository.getByUuid(speedoId);
                refreshDisplay();
                refreshScanState();
                // Re-posting from inside run is what keeps the loop going; one removeCallbacks
                // call on the same handler ends it.
                handler.postDelayed(this, 100);
            }
        };
        handler.postDelayed(pollRunnable, 100);
    }

    /**
     * With no photo file, or a file path with nothing on disk, the image is cleared. Otherwise the
     * file is decoded through BitmapUtils with the activity as context, which keeps the photo
     * current after the camera returns.
     */
    private void updateCarPhoto() {
        if (photoFile == null || !photoFile.exists()) {
            carPhoto.setImageDrawable(null);
        } else {
            final Bitmap bitmap = BitmapUtils.decodeScaled(photoFile.getPath(), getActivity());
            carPhoto.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on every poll tick. The scanning icon's visibility follows the static
     * BleScannerService.blinkState flag as sampled at each tick.
     */
    private void refreshScanState() {
        if (menu != null) {
            menu.findItem(R.id.menu_item_scanning).setVisible(BleScannerService.blinkState);
            // Runtime permissions only exist from API 23. Below that the location checks are
            // skipped.
            if (Build.VERSION.SDK_INT >= 23) {
                final boolean locationPermissionDenied =
                        ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;

                // If fine location is not granted or location is switched off, the scanner service
                // is stopped and the activity returns to MainActivity after a 100 ms delay.
                if (locationPermissionDenied || isLocationOff()) {
                    final Activity activity = getActivity();
                    activity.stopService(new Intent(activity, BleScannerService.class));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Every poll tick posts one of these until onPause; only the first
                            // runs, the later ones find the activity already finishing.
                            if (activity.isFinishing()) return;
                            // Return to MainActivity when location access is unavailable.
                            final Intent i = new Intent(activity, MainActivity.class);
                            // CLEAR_TOP finishes any activities above an existing MainActivity in
                            // the task instead of stacking a new one on top.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(i);
                            activity.finish();
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Trip values are shown with one decimal, truncated, and wrapped at 100000 to fit the
     * five-digit field drawn as "88888.8". For example, a trip of 123456.78 becomes 23456.78 and
     * shows "23456.7". The button label tracks which trip is shown.
     */
    private void updateTripDisplay() {
        final DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.DOWN);
        if (showingTripA) {
            trip.setText(df.format(speedo.getTripA() % 100000.0));
            tripButton.setText(R.string.label_trip_a);
        } else {
            trip.setText(df.format(speedo.getTripB() % 100000.0));
            tripButton.setText(R.string.label_trip_b);
        }
    }

    /**
     * The cast requires the host to be an AppCompatActivity. The title is set only when that
     * activity has a support action bar.
     */
    public void updateActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(speedo.getName());
        }
    }

    /**
     * Reloads the record and redraws every reading. Speeds use grouped whole numbers rounded half
     * up, so 12.5 shows "13". Total distance is truncated, wrapped at one million and zero-padded
     * to six digits: 1234567.9 shows "234567", and 42.9 shows "000042".
     */
    public void refreshDisplay() {
        final DecimalFormat nf = new DecimalFormat("###,###,###");
        nf.setRoundingMode(RoundingMode.HALF_UP);
        final DecimalFormat df = new DecimalFormat("000000");
        df.setRoundingMode(RoundingMode.DOWN);

        speedo = speedoRepository.getByUuid(speedoId);
        lifeTimeDistance.setText(df.format(speedo.getTotalDistance() % 1000000));
        speed.setText(nf.format(speedo.getSpeed()));
        maxSpeed.setText(nf.format(speedo.getMaxSpeed()));
        aveSpeed.setText(nf.format(speedo.getAverageSpeed()));
        updateTripDisplay();

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the other views do
        // not shift when it appears.
        lowBatteryIcon.setVisibility(speedo.isLowBattery() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Any non-OK result is ignored. Branches that break out fall through to the save at the end;
     * branches that return either saved already or changed nothing in the record.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This default is what the scale toast shows when the returned button number is outside -1
        // to 2.
        String toastString = getResources().getString(R.string.item_ho_scale);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The dialog returns an action key and whether the user approved it. A refusal changes
        // nothing.
        if (requestCode == 0) {
            // Result of the approve dialog.
            String item = (String) data.getSerializableExtra("com.talvator.onboardspeedo.approve_item");
            final boolean approve = (boolean) data.getSerializableExtra("com.talvator.onboardspeedo.approve_result");
            if (!approve) {
                return;
            }
            switch (item) {
                case "ResetTotalDistance":
                    Toast.makeText(getActivity(), R.string.resetting_total_distance, Toast.LENGTH_SHORT).show();
                    // Stores the current total revolution count as the new base before zeroing the
                    // distance and both trips.
                    speedo.setBaseRevs(speedo.getTotalRevs());
                    speedo.setTotalDistance(0);
                    speedo.setTripA(0);
                    speedo.setTripB(0);
                    break;
                case "ResetTripA":
                    Toast.makeText(getActivity(), R.string.resetting_trip_a, Toast.LENGTH_SHORT).show();
                    speedo.setTripA(0);
                    break;
                case "ResetTripB":
                    Toast.makeText(getActivity(), R.string.resetting_trip_b, Toast.LENGTH_SHORT).show();
                    speedo.setTripB(0);
                    break;
                case "ResetMaxSpeed":
                    Toast.makeText(getActivity(), R.string.resetting_max_speed, Toast.LENGTH_SHORT).show();
                    speedo.setMaxSpeed(0.0);
                    break;
                case "ResetAveSpeed":
                    Toast.makeText(getActivity(), R.string.resetting_ave_speed, Toast.LENGTH_SHORT).show();
                    speedo.setAverageSpeed(0.0);
                    speedo.setSpeedSum(0.0);
                    speedo.setSpeedCount(0.0);
                    break;
                // The poll loop is stopped before the delete, so no tick reloads the record
                // afterwards. The activity then finishes and the method returns before the save at
                // the end.
                case "DeleteSpeedo":
                    handler.removeCallbacks(pollRunnable);
                    Toast.makeText(getActivity(), R.string.deleting_speedometer, Toast.LENGTH_SHORT).show();
                    speedoRepository.delete(speedo);
                    getActivity().finish();
                    return;
                // Unknown keys return without saving.
                default:
                    return;
            }
        } else if (requestCode == 1) {
            // Result of the car number dialog.
            final String s = (String) data.getSerializableExtra("com.talvator.onboardspeedo.car_number");
            // Saved at once, and the title on screen and in the action bar are updated to match.
            speedo.setName(s);
            speedoRepository.update(speedo);
            carNumberTitle.setText(s);
            updateActionBarTitle();
            return;
        } else if (requestCode == 2) {
            // Result of the scale dialog.
            double scale =
                    (double) data.getSerializableExtra("com.talvator.onboardspeedo.scale");
            int buttonNumber =
                    (int) data.getSerializableExtra("com.talvator.onboardspeedo.button_number");

            // -1 is a custom scale, so the toast adds the number. 0, 1 and 2 are the three preset
            // scales, each with its own label.
            switch (buttonNumber) {
                case -1:
                    toastString = getResources().getString(R.string.new_scale);
                    toastString += Double.toString(scale);
                    break;
                case 0:
                    toastString = getResources().getString(R.string.item_n_scale);
                    break;
                case 1:
                    toastString = getResources().getString(R.string.item_ho_scale);
                    break;
                case 2:
                    toastString = getResources().getString(R.string.item_o_scale);
                    break;
            }
            Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
            speedo.setScale(scale);
        } else if (requestCode == 3) {
            // Result of the wheel diameter dialog.
            double diameter =
                    (double) data.getSerializableExtra("com.talvator.onboardspeedo.wheel_diameter");
            String msg = getResources().getString(R.string.new_wheel_diameter) + " ";
            msg += Double.toString(diameter);
            msg += " ...";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), getResources().getString(R.string.new_wheel_clear_odometer), Toast.LENGTH_SHORT).show();
            // The toasts tell the user the odometer is affected. The diameter itself is saved by
            // the update at the end.
            speedo.setWheelDiameter(diameter);
        } else if (requestCode == 5) {
            // Returned from the camera.
            updateCarPhoto();
            // The camera writes straight to photoFile through EXTRA_OUTPUT, so only the image view
            // needs redrawing and the record is untouched.
            return;
        } else if (requestCode == 4) {
            // Result of the display color dialog.
            int display = (int) data.getSerializableExtra("com.talvator.onboardspeedo.display_color");
            int blank = (int) data.getSerializableExtra("com.talvator.onboardspeedo.blank_color");

            // The dialog returns colour resource IDs. They are resolved to colour ints for this
            // fragment, and the raw IDs are stored so onResume can resolve them again.
            displayColor = ContextCompat.getColor(getActivity(), display);
            blankColor = ContextCompat.getColor(getActivity(), blank);
            PreferenceUtils.putInt(getActivity(), "pref_display_color", display);
            PreferenceUtils.putInt(getActivity(), "pref_blank_color", blank);
            ((SpeedoPagerActivity) getActivity()).mViewPager.getAdapter().notifyDataSetChanged();
            return;
        } else {
            return;
        }
        // Saves the edits made by the reset, scale and wheel-diameter branches.
        speedoRepository.update(speedo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        speedoId = (UUID) getArguments().getSerializable(ARG_SPEEDO_ID);

        speedoRepository = SpeedometerDao.getInstance(getActivity());
        speedo = speedoRepository.getByUuid(speedoId);
        // The photo path comes from the repository, so the camera and the image view use the same
        // file for this record.
        photoFile = speedoRepository.getImageFile(speedo);

        boolean initialConfig = speedo.isNewSpeedo();
        // The record stores which trip was last shown, so the choice survives leaving the screen.
        showingTripA = speedo.isDisplay();

        // Handles the scanning_failed broadcast that onResume subscribes to. A missing failureCode
        // reads as -1 and falls to the unknown-error message.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int error = intent.getIntExtra("failureCode", -1);
                final String errorString;
                switch (error) {
                    case 9: {
                        // Scanner timed out.
                        errorString = getString(R.string.scanner_timedout);
                        break;
                    }
                    case 170: {
                        // Bluetooth was turned off.
                        errorString = getString(R.string.error_bt_turned_off);
                        // Bluetooth off also sends the user back to MainActivity, using the same
                        // clear-top return as the location check.
                        final Intent i = new Intent(getActivity(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().finish();
                        break;
                    }
                    default: {
                        errorString = getString(R.string.scanner_error_unknown);
                        break;
                    }
                }
                Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
            }
        };

        // The first open of a new record shows a hint once. The flag is then cleared and saved so
        // the hint does not return.
        if (initialConfig) {
            String toastString = getResources().getString(R.string.new_speedometer_toast);
            Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG).show();
            speedo.setNewSpeedo(false);
            speedoRepository.update(speedo);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Two menu resources are inflated into the same menu, adding the settings items after this
        // fragment's own.
        inflater.inflate(R.menu.fragment_speedo, menu);
        inflater.inflate(R.menu.settings, menu);
        // So we can set icons.
        try {
            // Calls the menu implementation's setOptionalIconsVisible through reflection so
            // overflow items show their icons. A missing method is only logged; any other failure
            // is rethrown unchecked.
            Method m = menu.getClass().getDeclaredMethod(
                    "setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "onMenuOpened", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        english = PreferenceUtils.getBoolean(getActivity(), "pref_english");
        // Each title names the action the item will take, so in English units it offers metric,
        // and the reverse.
        menu.findItem(R.id.menu_item_english_metric).setTitle(english ? R.string.show_metric : R.string.show_english);
        menu.findItem(R.id.menu_item_lock_screen_rotation).setTitle(screenUnlocked ? R.string.show_lock_screen : R.string.show_unlock_screen);

        // The menu is stored before refreshScanState, which does nothing while menu is null.
        this.menu = menu;
        refreshScanState();
        updateActionBarTitle();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speedometer, container, false);

        // The font is loaded from the app's assets and applied to every numeric reading and
        // placeholder below.
        final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Segment7Standard.otf");

        english = PreferenceUtils.getBoolean(getActivity(), "pref_english");
        carNumberTitle = (TextView) v.findViewById(R.id.car_number_title);
        carNumberTitle.setText(speedo.getName());
        // A long press opens the car number dialog with request code 1; its answer arrives in
        // onActivityResult.
        carNumberTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final FragmentManager manager = getFragmentManager();
                final String number = speedo.getName();
                final CarNumberDialog dialog = CarNumberDialog.newInstance(number);
                dialog.setTargetFragment(SpeedoFragment.this, 1);
                dialog.show(manager, "dialog_car_number");
                return true;
            }
        });
        carNumberLabel = (TextView) v.findViewById(R.id.car_number_label);
        lifeTimeDistance = (TextView) v.findViewById(R.id.life_time_distance);
        trip = (TextView) v.findViewById(R.id.trip);
        tripButton = (Button) v.findViewById(R.id.trip_button);
        // Called only after both trip and tripButton are bound, since it writes to both.
        updateTripDisplay();
        speed = (TextView) v.findViewById(R.id.speed);
        speedLabel = (TextView) v.findViewById(R.id.speed_label);
        maxSpeed = (TextView) v.findViewById(R.id.max_speed);
        maxSpeedLabel = (TextView) v.findViewById(R.id.max_speed_label);
        aveSpeed = (TextView) v.findViewById(R.id.ave_speed);
        aveSpeedLabel = (TextView) v.findViewById(R.id.ave_speed_label);
        speedBlank = (TextView) v.findViewById(R.id.speed_blank);
        maxSpeedBlank = (TextView) v.findViewById(R.id.max_speed_blank);
        aveSpeedBlank = (TextView) v.findViewById(R.id.ave_speed_blank);
        tripBlank = (TextView) v.findViewById(R.id.trip_blank);

        lifeTimeDistance.setTypeface(typeface);
        trip.setTypeface(typeface);
        speed.setTypeface(typeface);
        maxSpeed.setTypeface(typeface);
        aveSpeed.setTypeface(typeface);
        speedBlank.setTypeface(typeface);
        // Placeholders show every segment, matching the width of the reading drawn over them:
        // three digits for speeds, "88888.8" for the trip.
        speedBlank.setText("888");
        maxSpeedBlank.setTypeface(typeface);
        maxSpeedBlank.setText("888");
        aveSpeedBlank.setTypeface(typeface);
        aveSpeedBlank.setText("888");
        tripBlank.setTypeface(typeface);
        tripBlank.setText("88888.8");

        lowBatteryIcon = (ImageView) v.findViewById(R.id.low_battery);
        lowBatteryIcon.setImageResource(R.drawable.ic_low_battery);
        // SRC_IN tints every opaque pixel of the icon with the accent colour.
        lowBatteryIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // Hidden until refreshDisplay finds the record's low-battery flag set.
        lowBatteryIcon.setVisibility(View.INVISIBLE);

        final ImageView rulerButton = (ImageView) v.findViewById(R.id.ruler_button);

        speedLabel.setText(english ? R.string.label_speed_miles : R.string.label_speed_kilometers);
        rulerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the measurement screen for this record, identified by its UUID.
                final Intent intent = MeasurementActivity.newIntent(getActivity(), speedo.getUuid());
                startActivity(intent);
            }
        });
        // A long press on the odometer asks for confirmation with request code 0 and the key
        // "ResetTotalDistance".
        lifeTimeDistance.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final FragmentManager manager = getFragmentManager();
                final ConfirmDialog dialog = ConfirmDialog.newInstance("ResetTotalDistance");
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
        });
        tripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true toggles the flag. The choice is saved to the record straight away,
                // so the next poll reload does not undo it.
                showingTripA ^= true;
                speedo.setDisplay(showingTripA);
                speedoRepository.update(speedo);
                updateTripDisplay();
            }
        });
        // A long press on either the trip button or the trip value asks to reset whichever trip is
        // currently shown.
        tripButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String resetTrip = "ResetTripB";
                if (showingTripA) {
                    resetTrip = "ResetTripA";
                }
                final FragmentManager manager = getFragmentManager();
                final ConfirmDialog dialog = ConfirmDialog.newInstance(resetTrip);
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
        });
        trip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String resetTrip = "ResetTripB";
                if (showingTripA) {
                    resetTrip = "ResetTripA";
                }
                final FragmentManager manager = getFragmentManager();
                final ConfirmDialog dialog = ConfirmDialog.newInstance(resetTrip);
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
        });
        maxSpeed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final FragmentManager manager = getFragmentManager();
                final ConfirmDialog dialog = ConfirmDialog.newInstance("ResetMaxSpeed");
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
        });
        aveSpeed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final FragmentManager manager = getFragmentManager();
                final ConfirmDialog dialog = ConfirmDialog.newInstance("ResetAveSpeed");
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
        });
        carPhoto = (ImageView) v.findViewById(R.id.car_photo);
        updateCarPhoto();
        carPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photo on disk, tapping does nothing.
                if (photoFile == null || !photoFile.exists()) {
                    return;
                }
                final FragmentManager manager = getFragmentManager();
                final PhotoDetailDialog dialog = PhotoDetailDialog.newInstance(photoFile);
                dialog.show(manager, "DialogDetailPhoto");
            }
        });
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentManager manager = getFragmentManager();
        switch (item.getItemId()) {
            case R.id.menu_heading_settings: {
                // Clearing the header leaves the settings submenu without a title bar when it
                // opens.
                item.getSubMenu().clearHeader();
                return true;
            }
            case R.id.menu_item_lock_screen_rotation: {
                // Toggles the lock, applies it to the activity's orientation, rebuilds the menu so
                // its title flips, and saves the choice for onResume.
                screenUnlocked ^= true;
                ScreenOrientation.setOrientationLock(getActivity(), screenUnlocked);
                getActivity().invalidateOptionsMenu();
                PreferenceUtils.putBoolean(getActivity(), "pref_screen_unlock", screenUnlocked);
                return true;
            }
            case R.id.menu_item_select_scale: {
                final ScaleDialog dialog =
                        ScaleDialog.newInstance(speedo.getUuid());
                dialog.setTargetFragment(
                        SpeedoFragment.this, 2);
                dialog.show(manager, "dialog_scale");
                return true;
            }
            case R.id.menu_item_select_wheel_diameter: {
                final WheelDiameterDialog dialog =
                        WheelDiameterDialog.newInstance(speedo.getUuid());
                dialog.setTargetFragment(
                        SpeedoFragment.this, 3);
                dialog.show(manager, "dialog_wheel_diameter");
                return true;
            }
            // The scanner service is stopped first. After 500 ms the units are converted, the menu
            // rebuilt, the preference saved and the pager notified. After another 500 ms the
            // scanner is restarted, so it stays off for about a second in all.
            case R.id.menu_item_english_metric: {
                final Activity activity = getActivity();
                activity.stopService(new Intent(activity, BleScannerService.class));
                english ^= true;

                // This local handler is separate from the poll handler, so onPause, which removes
                // only pollRunnable, does not cancel the conversion.
                final Handler handler = new Handler();
                final Runnable restartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final Intent i = new Intent(activity, BleScannerService.class);
                        activity.startService(i);
                    }
                };
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UnitConverter.convertUnits(activity, english);
                        activity.invalidateOptionsMenu();
                        PreferenceUtils.putBoolean(activity, "pref_english", english);
                        ((SpeedoPagerActivity) activity).mViewPager.getAdapter().notifyDataSetChanged();
                        handler.postDelayed(restartRunnable, 500);
                    }
                }, 500);
                return true;
            }
            case R.id.menu_item_about_speedo: {
                final AboutSpeedometerDialog dialog = AboutSpeedometerDialog.newInstance(speedo.getUuid());
                dialog.show(manager, "dialog_wheel_diameter");
                return true;
            }
            case R.id.menu_item_about_app: {
                final AboutAppDialogFragment dialog = AboutAppDialogFragment.newInstance();
                dialog.show(manager, "dialog_wheel_diameter");
                return true;
            }
            case R.id.menu_item_delete_speedo: {
                final ConfirmDialog dialog = ConfirmDialog.newInstance("DeleteSpeedo");
                dialog.setTargetFragment(SpeedoFragment.this, 0);
                dialog.show(manager, "dialog_approve");
                return true;
            }
            case R.id.menu_item_help: {
                Intent help = new Intent(getActivity(), HelpActivity.class);
                startActivity(help);
                return true;
            }
            case R.id.menu_item_new_photo: {
                final PackageManager packageManager = getActivity().getPackageManager();
                final Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // A photo needs both a target file and an app that can handle the capture intent.
                // Otherwise an error toast is shown.
                boolean canTakePhoto = (photoFile != null) && (captureImage.resolveActivity(packageManager) != null);
                if (canTakePhoto) {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(getContext(), "com.talvator.onboardspeedo_api22.provider", photoFile);
                    } else {
                        uri = Uri.fromFile(photoFile);
                    }
                    captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // Request code 5 brings the result back to the camera branch of
                    // onActivityResult.
                    startActivityForResult(captureImage, 5);
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_camera, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.menu_item_display_color:{
                final DisplayColorDialog dialog = DisplayColorDialog.newInstance();
                dialog.setTargetFragment(SpeedoFragment.this, 4);
                dialog.show(manager, "DialogDisplayColor");
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered from the application context, because that is the context
        // onResume registered it on.
        if (receiver != null) {
            if (getActivity() != null) {
                getActivity().getApplicationContext()
                        .unregisterReceiver(receiver);
            }
        }

        // Stops the 100 ms loop while the fragment is not visible. onResume starts a new one.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter progIF =
                new IntentFilter("com.talvator.onboardspeedo.scanning_failed");
        if (getActivity() != null) {
            getActivity().getApplicationContext()
                    .registerReceiver(receiver, progIF);
        }
        screenUnlocked = PreferenceUtils.getBoolean(getActivity(), "pref_screen_unlock");
        // Re-applies the saved orientation lock each time the fragment returns.
        ScreenOrientation.setSavedOrientation(getActivity(), screenUnlocked);

        // If either colour lookup throws, both colours fall back to the default pair, full white
        // for readings and a faint white for placeholders.
        try {
            displayColor = ContextCompat.getColor(getActivity(), PreferenceUtils.getInt(getActivity(), "pref_display_color"));
            blankColor = ContextCompat.getColor(getActivity(), PreferenceUtils.getInt(getActivity(), "pref_blank_color"));
        }catch (Exception e) {
            displayColor = ContextCompat.getColor(getActivity(), R.color.white_100t);
            blankColor = ContextCompat.getColor(getActivity(), R.color.white_05t);
        }
        carNumberTitle.setTextColor(displayColor);
        carNumberLabel.setTextColor(displayColor);
        lifeTimeDistance.setTextColor(displayColor);
        trip.setTextColor(displayColor);
        // The trip button text is always full white, whatever display colour is chosen.
        tripButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_100t));
        speed.setTextColor(displayColor);
        maxSpeed.setTextColor(displayColor);
        aveSpeed.setTextColor(displayColor);
        speedLabel.setTextColor(displayColor);
        maxSpeedLabel.setTextColor(displayColor);
        aveSpeedLabel.setTextColor(displayColor);
        tripBlank.setTextColor(blankColor);
        speedBlank.setTextColor(blankColor);
        maxSpeedBlank.setTextColor(blankColor);
        aveSpeedBlank.setTextColor(blankColor);

        updateCarPhoto();

        // The units may have changed on another page or through the menu, so the preference is
        // read again and the speed label updated.
        english = PreferenceUtils.getBoolean(getActivity(), "pref_english");
        speedLabel.setText(english ? R.string.label_speed_miles : R.string.label_speed_kilometers);

        refreshDisplay();
        // The display is drawn once straight away, so the screen is filled before the first poll
        // tick, 100 ms later.
        startPolling();
    }
}
