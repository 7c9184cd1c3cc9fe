/*
 * Shows every speedometer as a swipeable page, each backed by a SpeedoFragment built from its
 * UUID. The list is read from SpeedometerDao once in onCreate. The pager then opens on the page
 * whose UUID arrived in the intent extra set by newIntent.
 */
package com.talvator.onboardspeedo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.talvator.onboardspeedo_api22.R;

import java.util.List;
import java.util.UUID;

public class SpeedoPagerActivity extends AppCompatActivity {

    private static final String TAG = SpeedoPagerActivity.class.getSimpleName();

    private static final String EXTRA_SPEEDO_ID =
            "com.talvator.onboardspeedo.speedo_id";

    ViewPager mViewPager;
    private List<Speedometer> mSpeedometers;

    public static Intent newIntent(final Context packageContext, final UUID speedoId) {
        Intent intent = new Intent(packageContext, SpeedoPagerActivity.class);
        intent.putExtra(EXTRA_SPEEDO_ID, speedoId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedo_pager);
        UUID uuid = (UUID) getIntent().getSerializableExtra(EXTRA_SPEEDO_ID);
        mViewPager = (ViewPager) findViewById(R.id.activity_speedo_pager_view_pager);
        // A one-time snapshot; getCount and getItem use only this list, so speedometers added
        // later appear only after the activity is recreated.
        mSpeedometers = SpeedometerDao.getInstance(this).getAll();
        FragmentManager fragmentManager = getSupportFragmentManager();
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                return mSpeedometers.size();
            }

            @Override
            public int getItemPosition(final Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter's
                // data set changes, instead of keeping existing fragments.
                return FragmentStatePagerAdapter.POSITION_NONE;
            }

            @Override
            public Fragment getItem(final int position) {
                UUID speedoId = mSpeedometers.get(position).getUuid();
                return SpeedoFragment.newInstance(speedoId);
            }
        });

        // A linear search over the list. If no UUID matches, including when the extra is null, the
        // pager stays on page 0.
        for (int i = 0; i < mSpeedometers.size(); i++) {
            if (mSpeedometers.get(i).getUuid().equals(uuid)) {
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
