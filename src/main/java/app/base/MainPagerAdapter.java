/*
 * Supplies up to four fragment pages and their titles to a ViewPager, with the layout chosen by a
 * premium flag fixed at construction. Premium users get MainFragment, ObservationFragment,
 * AlertSettingsFragment and AuroraFragment in that order; others get MainFragment,
 * AlertSettingsFragment and AuroraFragment. setPageCount limits how many positions are shown.
 * pages keeps the fragment most recently created for each position, so callers can reach it
 * through NavigableFragment methods.
 */
package app.base;

import android.content.Context;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravitro.auroranotifier.AlertSettingsFragment;
import com.dravitro.auroranotifier.AuroraFragment;
import com.dravitro.auroranotifier.MainFragment;
import com.dravitro.auroranotifier.ObservationFragment;
import com.dravitro.auroranotifier.R;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    int count;
    /**
     * Starts all null; an entry stays null until getItem has created a fragment for that position.
     */
    public NavigableFragment[] pages;
    boolean isPremium;

    public MainPagerAdapter (
        Context context,
        FragmentManager fragmentManager,
        int numPages,
        boolean isPremium
    ){
        super(fragmentManager);

        this.context = context;
        this.pages = new NavigableFragment[4];
        this.pages[0] = null;
        this.pages[1] = null;
        this.pages[2] = null;
        this.pages[3] = null;
        this.setPageCount(numPages);
        this.isPremium = isPremium;
    }

    @Override
    public int getCount () {
        return this.count;
    }

    /**
     * Returns null for any position outside 0 to 3.
     */
    @Override
    public CharSequence getPageTitle (
        int position
    ) {
        switch (position) {
            case 0:
                return this.context.getResources().getString(R.string.alert_layout);
            case 1:
                if (this.isPremium) {
                    return this.context.getResources().getString(R.string.observation_layout);
                } else {
                    return this.context.getResources().getString(R.string.aurora_layout);
                }
            case 2:
                if (this.isPremium) {
                    return this.context.getResources().getString(R.string.aurora_layout);
                } else {
                    return this.context.getResources().getString(R.string.settings_layout);
                }
            case 3:
                return this.context.getResources().getString(R.string.settings_layout);
        }
        return null;
    }

    /**
     * Creates a new fragment on every call and overwrites the matching pages entry. Positions of 3
     * and above, and negative ones, fall through to AuroraFragment stored at index 3.
     */
    @Override
    public Fragment getItem (int position) {

        if (position == 0) {
            this.pages[0] = new MainFragment();
            return this.pages[0];
        } else if (position == 1) {
            if (this.isPremium) {
                this.pages[1] = new ObservationFragment();
            } else {
                this.pages[1] = new AlertSettingsFragment();
            }
            return this.pages[1];
        } else if (position == 2) {
            if (this.isPremium) {
                this.pages[2] = new AlertSettingsFragment();
            } else {
                this.pages[2] = new AuroraFragment();
            }
            return this.pages[2];
        } else {
            this.pages[3] = new AuroraFragment();
            return this.pages[3];
        }
    }

    // page counts other than 2, 3 or 4 fall back to 2
    public void setPageCount (int count) {
        // For example, a non-premium adapter given 3 shows Main, AlertSettings and Aurora.
        if (count==2 ||
            count==3 ||
            count==4
        ) {
            this.count = count;
        } else {
            this.count = 2;
        }
    }
}
