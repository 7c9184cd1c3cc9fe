/*
 * Entry screen that gets the device's Bluetooth adapter, leads the user through location
 * permission, the location setting and Bluetooth enabling, and then starts BleScannerService. Each
 * step that needs the user leaves onCreate early. A granted permission or a return from a settings
 * screen restarts the activity with sBluetoothAdapter cleared, so onCreate runs the checks again.
 * Once the service runs, a receiver registered in onResume and unregistered in onPause turns its
 * failure broadcasts into toasts. onResume also opens the speedometer list whenever the service
 * reports it is running.
 */
package com.talvator.onboardspeedo;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.talvator.onboardspeedo_api22.R;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Shared with BleScannerService, which reads it in onCreate; it is set to null before each
     * restart so the next onCreate fetches it again.
     */
    static BluetoothAdapter sBluetoothAdapter;

    private static final int REQUEST_CODE_FINE_LOC = 3;
    private static final int REQUEST_ENABLE_LOC = 4;

    /**
     * When true, onCreate skips fetching the adapter and enabling Bluetooth, so no service is
     * started.
     */
    public static final boolean DEBUG_WITHOUT_BLUETOOTH = false;

    private Intent serviceIntent;

    /**
     * The channel is created in createNotificationChannel and used by both services' foreground
     * notifications.
     */
    public static final String CHANNEL_ID = "BleScannerServiceNotificationChannel";

    /**
     * Compares the installed versionCode with the one stored under pref_version_number. On a
     * change, it shows WelcomeActivity only when the stored value is 1, then stores the new code.
     * If the package lookup fails, versionCode stays 1.
     */
    private void checkFirstRun() {
        PackageInfo pInfo;
        int versionCode = 1;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int prevVersionCode = PreferenceUtils.getInt(this, "pref_version_number");

        if (versionCode == prevVersionCode) return;

       if (prevVersionCode == 1) {  //previous version install is earlier than initial welcome activity
           startActivity(new Intent(this, WelcomeActivity.class));
       }

       PreferenceUtils.putInt(this, "pref_version_number", versionCode);
    }

    private BroadcastReceiver scanningFailureReceiver;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Ble Scanner Service Channel", importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads the secure location mode; a missing setting is logged and rethrown as a
     * RuntimeException, which ends the caller.
     */
    private boolean isLocationDisabled() {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Location Mode Setting Not Found.", e);
            throw new RuntimeException(e);
        }

        return locationMode == Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, R.string.error_bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == REQUEST_ENABLE_LOC && isLocationDisabled()) {
            Toast.makeText(this, R.string.error_loc_not_enabled_leaving, Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
            return;
        } else if (requestCode == REQUEST_ENABLE_BT || requestCode == REQUEST_ENABLE_LOC) {
            MainActivity.sBluetoothAdapter = null;  //force getting a new Bluetooth Adapter
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();   //end this activity and start over with new service
        } else if (resultCode != Activity.RESULT_OK){
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createNotificationChannel();  // needed for notification of Oreo or more
        setContentView(R.layout.activity_main);

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!DEBUG_WITHOUT_BLUETOOTH) {
            sBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
            if (sBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_ble_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Runs on every onCreate that passes the adapter check, before any permission prompt.
        checkFirstRun();  //check if a new version is being installed

        // Without fine location permission, a dialog asks for it and onCreate stops;
        // onRequestPermissionsResult continues from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //request location permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.loc_need_title);
                builder.setMessage(R.string.loc_permission_need);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FINE_LOC);
                    }
                });
                builder.create().show();
                return;
            }
        }

        if (!DEBUG_WITHOUT_BLUETOOTH) {
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            Intent enableIntent;

            // The location setting is checked before Bluetooth state, so a device with both off
            // goes to location settings first; the restart after that return then reaches the
            // Bluetooth prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLocationDisabled()) {
                enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(enableIntent, REQUEST_ENABLE_LOC);
            } else if (!sBluetoothAdapter.isEnabled()) {
                enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                // Only this branch starts the service and creates the failure receiver, so both
                // stay null on every other path.
                serviceIntent = new Intent(this, BleScannerService.class);
                startService(serviceIntent); //call the BleScanService to continue after exiting the MainActivity screen

                scanningFailureReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        final int failureErrorCode = intent.getIntExtra("failureCode", -1);
                        String errorMessage;

                        // Code 9 gives the scanner time-out message. Code 170, sent by
                        // BleScannerService when Bluetooth turns off, also restarts this activity
                        // with a cleared adapter. Anything else, including a missing extra read as
                        // -1, gives the unknown-error message.
                        switch (failureErrorCode) {
                            case 9:
                                errorMessage = getString(R.string.scanner_timedout);
                                break;
                            case 170:
                                errorMessage = getString(R.string.error_bt_turned_off);
                                MainActivity.sBluetoothAdapter = null;  //force getting a new Bluetooth Adapter
                                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainIntent);
                                finish();   //end this activity and start over with new service
                                break;
                            default:
                                errorMessage =  getString(R.string.scanner_error_unknown);
                                break;
                        }
                        // Use the application context
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
            }
        }
    }

    @Override
    public void onDestroy() {
        // Any exception from stopService is ignored.
        try {
            stopService(serviceIntent);
        } catch (Exception e) {
            //nothing to do
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers the onCreate paths that return before the receiver is created.
        if (scanningFailureReceiver != null) unregisterReceiver(scanningFailureReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_CODE_FINE_LOC) {
                // A granted permission restarts the activity so onCreate continues past the
                // permission check; a refusal ends the task.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  //restart the activity from scratch if permission granted
                    MainActivity.sBluetoothAdapter = null;
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.error_loc_not_allowed_leaving, Toast.LENGTH_LONG).show();
                    finishAndRemoveTask();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers on every resume, matching the unregister in onPause.
        IntentFilter intentFilter = new IntentFilter("com.talvator.onboardspeedo.scanning_failed");
        registerReceiver(scanningFailureReceiver, intentFilter);

        // While the service is running, the speedometer list is opened on every resume.
        if (BleScannerService.isRunning) {
            Intent speedoListIntent = new Intent(this, SpeedoListActivity.class);
            startActivity(speedoListIntent);
        }
    }
}
