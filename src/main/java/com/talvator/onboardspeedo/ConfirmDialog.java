/*
 * Asks the user to confirm one reset or delete action, named by a key string, and reports the
 * answer to the target fragment. onCreateDialog maps the key to a message. Both buttons send the
 * same key back with a true or false flag, so the target can tell which action was approved or
 * declined.
 */
package com.talvator.onboardspeedo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.talvator.onboardspeedo_api22.R;

public class ConfirmDialog extends DialogFragment {
    public static ConfirmDialog newInstance(String select) {
        Bundle args = new Bundle();
        args.putSerializable("select", select);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Both outcomes go out as RESULT_OK; the boolean extra, not the result code, carries the
     * user's choice. Nothing is sent when no target fragment was set.
     */
    private void sendResult(String item, boolean result) {
        if (getTargetFragment() == null)
            return;
        Intent i = new Intent();
        i.putExtra("com.talvator.onboardspeedo.approve_item", item);
        i.putExtra("com.talvator.onboardspeedo.approve_result", result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the button listeners below can echo it back.
        final String select = (String) getArguments().getSerializable("select");
        int messageID;
        // select must not be null, since a switch on a null String throws NullPointerException.
        // Any key not listed here gets the generic approval message.
        switch(select){
            case "ResetTripA" :                 messageID = R.string.reset_trip_a_message;
                break;
            case "ResetTripB" :                 messageID = R.string.reset_trip_b_message;
                break;
            case "ResetTotalDistance" :         messageID = R.string.reset_total_distance_message;
                break;
            case "ResetMaxSpeed" :              messageID = R.string.reset_max_speed_message;
                break;
            case "ResetAveSpeed" :              messageID = R.string.reset_ave_speed_message;
                break;
            case "DeleteSpeedo" :               messageID = R.string.delete_speedometer_message;
                break;
            case "ResetMeasurementDistance" :   messageID = R.string.reset_measurement_distance_message;
                break;
            case "ResetSplitDistance" :         messageID = R.string.reset_split_distance_message;
                break;
            case "ResetElapsedTime" :           messageID = R.string.reset_elapsed_time_message;
                break;
            default:                            messageID = R.string.approve_message;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage(messageID);
        // Closing the dialog by back press or an outside touch calls neither listener, so the
        // target then receives no answer at all.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(select, true);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(select, false);
            }
        });
        return builder.create();
    }


}
