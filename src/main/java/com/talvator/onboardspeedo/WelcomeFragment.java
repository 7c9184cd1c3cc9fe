/*
 * Supplies the welcome screen's content by inflating one layout; it keeps no state and reads no
 * arguments.
 */
package com.talvator.onboardspeedo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvator.onboardspeedo_api22.R;

/**
 * Shows the welcome text that the first run opens.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // False leaves attaching to the fragment manager, which adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }
}
