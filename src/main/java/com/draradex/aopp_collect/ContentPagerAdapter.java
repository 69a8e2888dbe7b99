package com.draradex.aopp_collect;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves the fragment list given at construction to the ViewPager, and takes tab titles from the
 * tab_titles string array, matched to fragments by position.
 */
public class ContentPagerAdapter extends FragmentPagerAdapter {
    List<Fragment> myfragments = null;
    Context mycontext = null;

    String[] titles;

    public ContentPagerAdapter(FragmentManager fm, List<Fragment> frags, Context context) {
        super(fm);
        this.myfragments = frags;
        mycontext = context;

        titles = mycontext.getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public Fragment getItem(int i) {
        return this.myfragments.get(i);
    }

    @Override
    public int getCount() {
        return this.myfragments.size();
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // titles is indexed by the same position as myfragments, so the array needs an entry for
        // each fragment or this throws ArrayIndexOutOfBoundsException.
        return titles[pos];
    }
}
