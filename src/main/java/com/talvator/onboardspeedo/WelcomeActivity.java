/*
 * Opens the welcome screen by hosting a WelcomeFragment in the shared single-fragment layout.
 */
package com.talvator.onboardspeedo;

import android.support.v4.app.Fragment;

public class WelcomeActivity extends SingleFragmentActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @Override
    protected Fragment createFragment() {
        return new WelcomeFragment();
    }
}
