/*
 * Backs the news pager with one tab per category string. A position indexes straight into
 * categories, both for the tab's fragment and for its title, so categories must not be null and
 * its size is the tab count.
 */
package com.veldaren.rocketl.customcontent.news;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The news page's tabs: one NewsTabFragment per category, titled with the category.
 */
public class NewsPagerAdapter extends FragmentPagerAdapter {
    public List<String> categories;

    public NewsPagerAdapter(FragmentManager fm, List<String> categories) {
        super(fm);
        this.categories = categories;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet.
        return NewsTabFragment.newInstance(categories.get(position));
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position);
    }
}
