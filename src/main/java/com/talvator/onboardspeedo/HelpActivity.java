package com.talvator.onboardspeedo;

import android.support.v4.app.Fragment;

/**
 * Single-fragment activity whose only content is a HelpFragment.
 */
public class HelpActivity extends SingleFragmentActivity {

    private static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * Implement in subclasses to return the fragment subclass to load
     *
     * @return the Fragment to load.
     */
    @Override
    protected Fragment createFragment() {

        return new HelpFragment();
    }
}
