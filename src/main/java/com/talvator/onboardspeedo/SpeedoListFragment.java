/*
 * Shows every stored speedometer in a RecyclerView and keeps it current by re-reading
 * SpeedometerDao every 500 ms. The reads run from a main-thread Handler loop that onResume starts
 * and onPause cancels. Rows draw speed and odometer in the Segment7Standard font, using display
 * and blank colors restored from preferences. The options menu switches units, display color and
 * rotation lock, adds a demo speedometer, and opens help or about screens. A broadcast receiver
 * reports scanner failures, and each poll tick refreshes the scanning icon and, on Android M and
 * later, returns to MainActivity when location access is lost.
 */
package com.talvator.onboardspeedo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class SpeedoListFragment extends Fragment {

    private static final String TAG = SpeedoListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView noSpeedosTextView;
    private TextView listUnitsTextView;
    /**
     * Built once in onCreate, registered on the application context in onResume and unregistered
     * in onPause.
     */
    private BroadcastReceiver failureReceiver;
    /**
     * Created on the first refresh; later refreshes swap its list instead of replacing it.
     */
    private SpeedoAdapter adapter;
    /**
     * Restored from preferences in each onResume and flipped by the units menu item.
     */
    private boolean englishUnits;
    private boolean screenUnlocked;
    /**
     * Resolved ARGB values, not resource IDs; blankColor paints the all-segments background digits
     * of each row.
     */
    private int displayColor;
    private int blankColor;
    /**
     * Replaced in every startPolling call; onPause removes pollRunnable from whichever handler is
     * current.
     */
    private Handler handler;
    private Runnable pollRunnable;
    /**
     * The list polls twice a second.
     */
    private final long pollIntervalMs = 500;
    /**
     * Null until onCreateOptionsMenu runs, which is why checkLocationAndRestart returns early
     * before then.
     */
    private Menu optionsMenu;

    /**
     * Checks the secure location mode setting.
     *
     * @return true when location mode is turned off
     */
    private boolean isLocationModeOff() {
        try {
            // A missing setting is logged and rethrown as an unchecked RuntimeException.
            int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            return locationMode == Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Location Mode Setting Not Found.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The first run comes 500 ms after the call, and each run reposts itself, so the loop repeats
     * until onPause removes the callback.
     */
    private void startPolling() {
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Get a new list of speedos each time through.
                List<Speedometer> speedometers =
                        SpeedometerDao.getInstance(getActivity()).getAll();
                int numSpeedos = speedometers.size();

                if (adapter == null) {
                    adapter = new SpeedoAdapter(speedometers);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setSpeedometers(speedometers);
                    adapter.notifyDataSetChanged();
                }
                // Runs every tick so the scanning icon follows BleScannerService.blinkState and
                // the location checks are repeated.
                checkLocationAndRestart();
                if (numSpeedos == 0) {
                    noSpeedosTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    listUnitsTextView.setVisibility(View.INVISIBLE);
                } else {
                    noSpeedosTextView.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    listUnitsTextView.setVisibility(View.VISIBLE);
                }
                // Reposting from inside run keeps the loop alive; with no repost the list would
                // update only once.
                handler.postDelayed(this, pollIntervalMs);
            }
        };
        handler.postDelayed(pollRunnable, pollIntervalMs);
    }

    /**
     * Refreshes at once instead of waiting for the first poll tick, and invalidates the options
     * menu. Unlike the poll, it leaves the units label visibility unchanged.
     */
    public void refreshSpeedometers() {
        List<Speedometer> speedometers = SpeedometerDao.getInstance(getActivity()).getAll();
        int numSpeedos = speedometers.size();

        if (adapter == null) {
            adapter = new SpeedoAdapter(speedometers);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setSpeedometers(speedometers);
            adapter.notifyDataSetChanged();
        }
        getActivity().invalidateOptionsMenu();
        if (numSpeedos == 0) {
            noSpeedosTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            noSpeedosTextView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 2 matches the one set with setTargetFragment when the display color dialog
        // is shown.
        switch (requestCode) {
            case 2:
                // The extras carry color resource IDs. The IDs are saved to preferences so
                // onResume can resolve them again, while the resolved colors go into the fields.
                int selectedDisplayColor = (int) data
                        .getSerializableExtra("com.talvator.onboardspeedo.display_color");
                int selectedBlankColor = (int) data
                        .getSerializableExtra("com.talvator.onboardspeedo.blank_color");
                displayColor = ContextCompat.getColor(getActivity(), selectedDisplayColor);
                blankColor = ContextCompat.getColor(getActivity(), selectedBlankColor);
                PreferenceUtils.putInt(
                        getActivity(), "pref_display_color", selectedDisplayColor);
                PreferenceUtils.putInt(getActivity(), "pref_blank_color", selectedBlankColor);
                listUnitsTextView.setTextColor(displayColor);
                noSpeedosTextView.setTextColor(displayColor);
                // Rebinding every row makes onBindViewHolder apply the new colors to visible rows.
                adapter.notifyDataSetChanged();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // One receiver instance is reused across every register and unregister pair.
        failureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A missing extra gives -1, which falls through to the unknown-error message.
                int reason = intent.getIntExtra("failureCode", -1);
                String errorString;
                switch (reason) {
                    case 9:
                        errorString = getString(R.string.scanner_timedout);
                        break;
                    // Besides the message, code 170 returns to MainActivity with CLEAR_TOP and
                    // finishes this activity.
                    case 170:
                        errorString = getString(R.string.error_bt_turned_off);
                        Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        getActivity().finish();
                        break;
                    default:
                        errorString = getString(R.string.scanner_error_unknown);
                }
                Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_speedo_list, menu);
        inflater.inflate(R.menu.settings, menu);
        // Calls the menu's hidden setOptionalIconsVisible by reflection so overflow items show
        // icons. If the menu class lacks the method, icons stay hidden; any other reflective
        // failure is rethrown.
        try {
            Method m = menu.getClass().
                    getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (NoSuchMethodException ignored) {
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MenuItem menuItem =  menu.findItem(R.id.menu_item_english_metric);
        // Each title offers the opposite of the current state, e.g. with englishUnits true it
        // reads show metric.
        menuItem.setTitle(englishUnits ? R.string.show_metric : R.string.show_english);
        menuItem =  menu.findItem(R.id.menu_item_lock_screen_rotation);
        menuItem.setTitle(screenUnlocked ? R.string.show_lock_screen : R.string.show_unlock_screen);
        // Kept so the poll loop can reach the scanning item later.
        optionsMenu = menu;
        checkLocationAndRestart();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speedo_list, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The action bar can be absent depending on the theme, so it is only styled when present.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.speedo_list_title);

            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setIcon(R.drawable.logo);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.speedo_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        listUnitsTextView = (TextView) view.findViewById(R.id.list_units_text_view);
        noSpeedosTextView = (TextView) view.findViewById(R.id.no_speedos_text_view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        FragmentManager fm = getFragmentManager();
        switch (item.getItemId()) {
            case R.id.menu_heading_settings:
                item.getSubMenu().clearHeader();
                return true;
            case R.id.menu_item_display_color:
                DisplayColorDialog colorDialog = DisplayColorDialog.newInstance();
                colorDialog.setTargetFragment(this, 2);
                colorDialog.show(fm, "ListDialogDisplayColor");
                return true;

            // Stops the scanner service, flips the units, and after 500 ms converts stored values,
            // updates the label, saves the preference and invalidates the menu. It then restarts
            // the service 500 ms later, so the service is down for about one second.
            case R.id.menu_item_english_metric:
                final Activity activity = getActivity();
                activity.stopService(new Intent(activity, BleScannerService.class));
                englishUnits = !englishUnits;
                // A local Handler, separate from the poll handler field, so this sequence is not
                // affected when onPause removes pollRunnable.
                final Handler handler = new Handler();
                final Runnable startRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, BleScannerService.class);
                        activity.startService(intent);
                    }
                };
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UnitConverter.convertUnits(activity, englishUnits);
                        listUnitsTextView.setText(englishUnits
                                ? R.string.label_speed_miles : R.string.label_speed_kilometers);
                        activity.invalidateOptionsMenu();
                        PreferenceUtils.putBoolean(
                                activity, "pref_english", englishUnits);
                        handler.postDelayed(startRunnable, 500);
                    }
                }, 500);
                return true;


            // Inserts a new demo speedometer into the DAO, then opens the pager positioned on it
            // by UUID.
            case R.id.menu_item_demo_speedo:
                Speedometer demoSpeedo =
                        new Speedometer(getResources().getString(R.string.demo_speedometer_name));
                SpeedometerDao.getInstance(getActivity()).insert(demoSpeedo);
                Intent pagerIntent = SpeedoPagerActivity.newIntent(getActivity(), demoSpeedo.getUuid());
                startActivity(pagerIntent);
                return true;

            case R.id.menu_item_help:
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpIntent);
                return true;

            case R.id.menu_item_lock_screen_rotation:
                screenUnlocked = !screenUnlocked;
                ScreenOrientation.setOrientationLock(getActivity(), screenUnlocked);
                getActivity().invalidateOptionsMenu();
                PreferenceUtils.putBoolean(
                        getActivity(), "pref_screen_unlock", screenUnlocked);
                // Leaves the switch and reaches the return true after it, like the other handled
                // items.
                break;

            case R.id.menu_item_about_app:
                AboutAppDialogFragment dialog = AboutAppDialogFragment.newInstance();
                dialog.show(fm, "dialog_wheel_diameter");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same guard as registration in onResume, so unregistering matches a receiver that was
        // registered.
        if (failureReceiver != null && getActivity() != null) {
            getActivity().getApplicationContext().unregisterReceiver(failureReceiver);
        }
        // Stops the poll loop; onResume builds a fresh handler and runnable.
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Updates the scanning indicator and, on Android M and later, stops scanning and returns to
     * the main screen when the location permission is missing or location mode is off.
     */
    private void checkLocationAndRestart() {
        if (optionsMenu == null) return;
        MenuItem mi = optionsMenu.findItem(R.id.menu_item_scanning);
        // Called on every poll tick, so the icon appears and disappears as blinkState toggles.
        mi.setVisible(BleScannerService.blinkState);
        // On M and later, a missing fine-location permission or location mode off triggers the
        // exit. Thanks to the short-circuit ||, the location setting is only read when permission
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (isLocationModeOff()))) {
            Activity activity = getActivity();
            activity.stopService(new Intent(activity, BleScannerService.class));
            // The scanner service is stopped first, and 100 ms later MainActivity is started with
            // CLEAR_TOP and this activity finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter =
                new IntentFilter("com.talvator.onboardspeedo.scanning_failed");
        if (getActivity() != null) {
            getActivity().getApplicationContext().registerReceiver(failureReceiver, intentFilter);
        }
        // Read on every resume so values changed in other screens take effect here.
        englishUnits =
                PreferenceUtils.getBoolean(getActivity(), "pref_english");
        screenUnlocked =
                PreferenceUtils.getBoolean(getActivity(), "pref_screen_unlock");
        ScreenOrientation.setSavedOrientation(getActivity(), screenUnlocked);
        listUnitsTextView.setText(englishUnits
                ? R.string.label_speed_miles : R.string.label_speed_kilometers);
        // Preferences hold color resource IDs. If resolving either one throws, both colors fall
        // back to the two fixed resources below.
        try {
            displayColor = ContextCompat.getColor(getActivity(),
                    PreferenceUtils.getInt(getActivity(), "pref_display_color"));
            blankColor = ContextCompat.getColor(getActivity(),
                    PreferenceUtils.getInt(getActivity(), "pref_blank_color"));
        } catch (Exception e) {
            // Fallback colors
            displayColor = ContextCompat.getColor(getActivity(), R.color.white_100t);
            blankColor = ContextCompat.getColor(getActivity(), R.color.white_05t);
        }
        listUnitsTextView.setTextColor(displayColor);
        noSpeedosTextView.setTextColor(displayColor);
        // The poll loop starts first, then one immediate refresh fills the list without waiting
        // 500 ms.
        startPolling();
        refreshSpeedometers();
    }

    /**
     * Holds one row's views and the speedometer it shows; tapping the row opens the pager on that
     * speedometer.
     */
    private class SpeedoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Speedometer mSpeedometer;
        private final TextView mCarNumberTextView;
        private final TextView mSpeedTextView;
        private final TextView mSpeedTextViewBlank;
        private final TextView mTotalDistanceTextView;
        private final ImageView mLowBatteryImageView;

        public SpeedoHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mCarNumberTextView = (TextView) itemView
                    .findViewById(R.id.list_item_car_number_text_view);
            mSpeedTextView = (TextView) itemView.findViewById(R.id.list_item_speed_text_view);
            mSpeedTextViewBlank = (TextView) itemView
                    .findViewById(R.id.list_item_speed_text_view_blank);
            mTotalDistanceTextView = (TextView) itemView
                    .findViewById(R.id.list_item_total_distance_text_view);

            // The font is loaded from assets each time a holder is created.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Segment7Standard.otf");
            mSpeedTextView.setTypeface(font);
            mTotalDistanceTextView.setTypeface(font);
            mSpeedTextViewBlank.setTypeface(font);
            // 888 lights every segment of three digits and is painted in blankColor, while the
            // live speed goes in a separate view in displayColor.
            mSpeedTextViewBlank.setText("888");
            mLowBatteryImageView = (ImageView) itemView.findViewById(R.id.list_item_low_battery);
            mLowBatteryImageView.setImageResource(R.drawable.ic_low_battery);
            mLowBatteryImageView.setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            mLowBatteryImageView.setVisibility(View.INVISIBLE);
        }

        public void bindSpeedo(final Speedometer speedometer) {
            this.mSpeedometer = speedometer;
            mCarNumberTextView.setText(mSpeedometer.getName());
            // Speed is shown as a whole number with HALF_UP rounding, e.g. 42.5 gives 43 and
            // 1234.4 gives 1,234 with default-locale grouping.
            DecimalFormat formatter = new DecimalFormat("###,###,###");
            formatter.setRoundingMode(RoundingMode.HALF_UP);
            // Distance wraps at one million and is truncated to six zero-padded digits, e.g.
            // 1234567.9 becomes 234567.9 after the modulo and is shown as 234567, and 42.7 is
            // shown as 000042.
            DecimalFormat totalDistanceFormatter = new DecimalFormat("000000");
            totalDistanceFormatter.setRoundingMode(RoundingMode.DOWN);
            mSpeedTextView.setText(formatter.format(mSpeedometer.getSpeed()));
            mTotalDistanceTextView.setText(
                    totalDistanceFormatter.format(mSpeedometer.getTotalDistance() % 1e6));

            mLowBatteryImageView.setVisibility(mSpeedometer.isLowBattery()
                    ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(final View v) {
            Intent intent = SpeedoPagerActivity.newIntent(getActivity(), mSpeedometer.getUuid());
            startActivity(intent);
        }
    }

    /**
     * Binds the current speedometer list to rows, applying the fragment's current colors on each
     * bind.
     */
    private class SpeedoAdapter extends RecyclerView.Adapter<SpeedoHolder> {

        private List<Speedometer> mSpeedometers;

        public SpeedoAdapter(final List<Speedometer> speedometers) {
            mSpeedometers = speedometers;
        }

        @Override
        public int getItemCount() {
            return mSpeedometers.size();
        }

        @Override
        public void onBindViewHolder(final SpeedoHolder holder, final int position) {
            // Colors are set on every bind, so a notifyDataSetChanged after a color change
            // recolors all rows.
            Speedometer speedometer = mSpeedometers.get(position);
            holder.bindSpeedo(speedometer);
            holder.mCarNumberTextView.setTextColor(displayColor);
            holder.mSpeedTextView.setTextColor(displayColor);
            holder.mTotalDistanceTextView.setTextColor(displayColor);
            holder.mSpeedTextViewBlank.setTextColor(blankColor);
        }

        @Override
        public SpeedoHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_speedo, parent, false);
            return new SpeedoHolder(view);
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged afterwards for rows to
         * update.
         */
        public void setSpeedometers(final List<Speedometer> speedometers) {
            mSpeedometers = speedometers;
        }
    }
}
