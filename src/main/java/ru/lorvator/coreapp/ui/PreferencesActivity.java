/*
 * Settings screen that pages between two fragments, general settings and notification settings, in
 * a ViewPager backed by a FragmentPagerAdapter; leaving the screen plays a slide-out animation.
 */
package ru.lorvator.coreapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.fragments.PreferenceNotificationFragment;
import ru.lorvator.coreapp.ui.fragments.PreferencesFragment;

public class PreferencesActivity extends AppCompatActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;


    public ProgressBar getProgressBar() {
        return findViewById(R.id.title_progress);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super.onBackPressed so the transition applies to the finish that call
        // starts.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppApplication.sendActivityHit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = findViewById(R.id.vpPager);
        pagerAdapter = new PreferencesPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

    }
    public static class PreferencesPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Positions 0 and 1 are the only ones that getItem and getPageTitle map; any other
         * position gives null.
         */
        private static int NUM_ITEMS = 2;

        public PreferencesPagerAdapter(FragmentManager fragmentManager) {

            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter asks for a page only when the fragment manager does not already
            // hold that page's fragment.
            switch (position)
            {
                case 0:
                    return PreferencesFragment.newInstance();
                case 1:
                    return PreferenceNotificationFragment.newInstance();
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case 0:
                    // Titles come from the application context because this static adapter holds
                    // no reference to the activity.
                    return AppApplication.getAppContext().getString(R.string.settings_main);
                case 1:
                    return AppApplication.getAppContext().getString(R.string.settings_notifications);
                default:
                    return null;
            }

        }

    }

}
