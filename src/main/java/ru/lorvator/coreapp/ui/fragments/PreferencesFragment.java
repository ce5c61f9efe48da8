/*
 * Shows three on/off preferences (game menu, cache on, cache clear) plus a button that clears
 * cached data at once. On view creation each switch is filled from PreferenceHelper, and a tap on
 * its surrounding row flips it. Nothing is saved while the user toggles; onStop writes all three
 * switch states back, so a change is persisted only once the fragment stops. The clear button acts
 * directly and does not depend on any switch.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class PreferencesFragment extends Fragment {

    private SwitchCompat swt_game_menu;
    private SwitchCompat swt_cache_on;
    private SwitchCompat swt_cache_clear;

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static PreferencesFragment newInstance() {
        PreferencesFragment preferenceFragment = new PreferencesFragment();
        Bundle args = new Bundle();
        preferenceFragment.setArguments(args);
        return preferenceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);

        swt_game_menu  = view.findViewById(R.id.swt_game_menu);
        if (swt_game_menu != null) {
            // If the preference has never been saved, the switch shows whatever
            // PreferenceHelper.getBoolean returns for a missing key.
            swt_game_menu.setChecked(PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU));
        }

        LinearLayout ll_game_menu = view.findViewById(R.id.ll_game_menu);
        // Tapping anywhere on the row has the same effect as tapping the switch; the same pattern
        // is used for the other two rows.
        ll_game_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                swt_game_menu.setChecked(!swt_game_menu.isChecked());
            }
        });

        swt_cache_on  = view.findViewById(R.id.swt_cache_on);
        if (swt_cache_on != null) {
            swt_cache_on.setChecked(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_ON));
        }

        LinearLayout ll_cache_on = view.findViewById(R.id.ll_cache_on);
        ll_cache_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                swt_cache_on.setChecked(!swt_cache_on.isChecked());
            }
        });

        swt_cache_clear  = view.findViewById(R.id.swt_cache_clear);
        if (swt_cache_clear != null) {
            swt_cache_clear.setChecked(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_CLEAR));
        }

        LinearLayout ll_cache_clear = view.findViewById(R.id.ll_cache_clear);
        ll_cache_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                swt_cache_clear.setChecked(!swt_cache_clear.isChecked());
            }
        });

        Button btn_clear_cache_now = view.findViewById(R.id.btn_clear_cache_now);
        if(btn_clear_cache_now != null){
            btn_clear_cache_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs immediately on tap, whatever the cache switches say. Game data is
                    // cleared first, then the application's cached data, and a toast confirms it.
                    GameUtil.clearAll();
                    CacheUtils.clearApplicationData();
                    Toast.makeText(AppApplication.getAppContext(), R.string.cache_cleaned, Toast.LENGTH_LONG).show();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // All three values are saved together on each stop, overwriting what was stored before,
        // and the order of the writes does not matter because each uses its own key.
        PreferenceHelper.savePrefer(PreferenceHelper.GAME_MENU, swt_game_menu.isChecked());
        PreferenceHelper.savePrefer(PreferenceHelper.CACHE_ON, swt_cache_on.isChecked());
        PreferenceHelper.savePrefer(PreferenceHelper.CACHE_CLEAR, swt_cache_clear.isChecked());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
