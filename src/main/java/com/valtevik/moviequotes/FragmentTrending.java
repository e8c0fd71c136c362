package com.valtevik.moviequotes;

import android.support.v4.app.Fragment;

/**
 * Trending page: trending movies and trending quotes as two tabs.
 */
public class FragmentTrending extends FragmentFavType {

    @Override
    protected Fragment newTab(int position) {
        return position == 0 ? new FragmentTrendingMovies() : new FragmentTrendingQuotes();
    }
}
