/*
 * Lists VK friends in two tabs titled "All" and "Playing". Each tab is a VkFriendsFragment in a
 * ViewPager linked to a TabLayout, and the header back button calls the same back handling as the
 * system key.
 */
package ru.lorvator.coreapp.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.ui.fragments.VkFriendsFragment;

public class VkFriendsActivity extends AppCompatActivity {

    private ImageButton iv_back;

    private ViewPager pager;
    private VkFriendsPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friends);

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The header button reuses the system back handling.
                onBackPressed();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        pager = findViewById(R.id.vpPager);
        pagerAdapter = new VkFriendsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from getCount and getPageTitle, so the titles below
        // become the tab labels.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private class VkFriendsPagerAdapter extends FragmentPagerAdapter {

        public VkFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 passes false and every other position passes true; with two pages, only
            // the second tab gets true.
            return VkFriendsFragment.newInstance(position != 0);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position)
            {
                case 0:
                    // Tab labels in Russian: "All" for position 0 and "Playing" for position 1.
                    return "Все";
                case 1:
                    return "Играющие";
                default:
                    return null;
            }
        }
    }
}
