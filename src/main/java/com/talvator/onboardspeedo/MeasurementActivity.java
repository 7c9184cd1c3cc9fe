/*
 * Hosts a MeasurementFragment for one speedometer. newIntent stores the UUID as a serializable
 * extra, and createFragment reads it back.
 */
package com.talvator.onboardspeedo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.UUID;

public class MeasurementActivity extends SingleFragmentActivity {

    private static final String TAG = MeasurementActivity.class.getSimpleName();

    private static final String EXTRA_SPEEDOMETER_ID =
            "com.talvator.onboardspeedo.speedometer_id";

    public static Intent newIntent(final Context packageContext, final UUID speedoId) {
        Intent intent = new Intent(packageContext, MeasurementActivity.class);
        intent.putExtra(EXTRA_SPEEDOMETER_ID, speedoId);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The cast holds for intents built by newIntent; if the extra is absent, null is passed on
        // to the fragment.
        final UUID uuid = (UUID) getIntent().getSerializableExtra(EXTRA_SPEEDOMETER_ID);
        return MeasurementFragment.newInstance(uuid);
    }
}
