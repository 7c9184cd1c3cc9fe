/*
 * Shows the speedometer list by hosting a SpeedoListFragment.
 */
package com.talvator.onboardspeedo;

import android.support.v4.app.Fragment;

public class SpeedoListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SpeedoListFragment();
    }

}
