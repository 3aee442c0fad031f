/*
 * Supplies the two task pages of a ViewPager. Position 0 is an UpcomingTasksFragment whose
 * arguments carry the constructor's fromWhere string, and position 1 is a HistoryTasksFragment
 * created without arguments.
 */
package com.minozo.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.minozo.fragments.HistoryTasksFragment;
import com.minozo.fragments.UpcomingTasksFragment;

/**
 * Adapter used to place Tasks Fragments in ViewPagers.
 */

public class TasksPagerAdapter extends FragmentStatePagerAdapter {

    String fromWhere;

    public TasksPagerAdapter(FragmentManager fm, String fromWhere) {
        super(fm);
        this.fromWhere = fromWhere;
    }

    /**
     * Positions other than 0 and 1 yield null; getCount's fixed 2 keeps the pager from requesting
     * them.
     */
    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new UpcomingTasksFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fromWhere", fromWhere);
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new HistoryTasksFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
