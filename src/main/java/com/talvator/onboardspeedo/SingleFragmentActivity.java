/*
 * Base for activities that show one fragment. onCreate sets the layout from getLayoutResId and
 * adds whatever the subclass's createFragment returns into R.id.fragment_container.
 */
package com.talvator.onboardspeedo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.talvator.onboardspeedo_api22.R;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment, so a new one is only created on first launch; adding again would stack a
        // duplicate.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
