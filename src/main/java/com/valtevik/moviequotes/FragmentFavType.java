/*
 * Builds a page of two swipeable tabs. The layout's ViewPager gets an adapter whose pages come
 * from newTab and whose titles are the movies string for position 0 and the quotes string for
 * position 1. FragmentTrending overrides only newTab, so it reuses this pager, tab count and
 * titles for other lists.
 */
package com.valtevik.moviequotes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Favorites page: favorite movies and favorite quotes as two tabs.
 */
public class FragmentFavType extends Fragment {

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tabs, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment rather than added to the activity directly.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return newTab(position);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_movies : R.string.tab_quotes);
            }
        });
        return view;
    }

    protected Fragment newTab(int position) {
        // Any position other than 0 gets the quotes tab; with getCount fixed at 2, only 0 and 1
        // occur.
        return position == 0 ? new FragmentFavoriteMovies() : new FragmentFavoriteQuotes();
    }
}
