/*
 * Shows a paged list of trending movies, loading ten at a time from DBFunctions.getTrending in a
 * background AsyncTask. onCreateView sets up the views, requests the first page and adds a scroll
 * listener that requests the next page when the list rests at its bottom and isLast is not set.
 * Each finished request parses the "fav_movies" JSON array into list items and appends them to one
 * shared adapter. It marks the end of the data when a page comes back short and hides the loading
 * panel. Tapping a row opens ActivityMovie with that movie's ID, and the adapter binds each row
 * and loads its poster with Picasso.
 */
package com.valtevik.moviequotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.FavoriteMoviesListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrendingMovies extends Fragment {
    private ArrayList<FavoriteMoviesListItem> arrayOfFavoriteMovies;
    private FavoriteMoviesAdapter favoriteMoviesAdapter;
    private ListView listViewFavMovie;
    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoMovie;
    private TextView textViewNoMovie;
    private String deviceID;
    /**
     * Set once a page returns fewer items than requested; it stops further fetches when the user
     * scrolls and is never cleared in this class.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request. It advances by 10 as soon as a request starts, before
     * the result arrives, and is set back to that page's start offset if parsing fails.
     */
    private int lastFetched;
    private View footer;
    private DBFunctions dbFunctions = new DBFunctions();
    Activity titleChange;
    private String myJSON;
    View view;
    InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_movies, container, false);

        listViewFavMovie = (ListView) view.findViewById(R.id.listViewFavoriteMovies);

        loadingLayout= (RelativeLayout)view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie= (RelativeLayout)view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie=(TextView)view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as not selectable, so taps on it do not reach the item click
        // listener. It still counts in getCount, which the scroll check depends on.
        listViewFavMovie.addFooterView(footer, null, false);

        deviceID=Constants.getDeviceID(getContext());

        layoutNoMovie.setVisibility(View.GONE);

        lastFetched=0;
        // The first request passes _firstTry true, so its result creates and attaches the adapter.
        getTrendingMovies(lastFetched,10,true);

        lastFetched=lastFetched+10;

        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so with 10 rows the count is 11 and this is
                    // true once position 10, the footer, is visible.
                    if (listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {


                        if (!isLast) {
                            getTrendingMovies(lastFetched, 10, false);
                            lastFetched = lastFetched + 10;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        listViewFavMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ActivityMovie.class);
                // No header view is added, so the clicked position is the same as the adapter
                // index.
                intent.putExtra("MOVIE_ID", favoriteMoviesAdapter.getItem(position).movieID);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void getTrendingMovies(int _from, int _count, boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;

            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and returns raw JSON text; onPostExecute treats null or
                // an empty string as no data.
                return dbFunctions.getTrending(from, count, 1,deviceID);
            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the page was left has no screen to fill.
                if (getContext() == null) return;
                myJSON = result;

                // An empty reply shows the no-movie panel, and any rows already listed stay in
                // place.
                if (result == null || result.equals("")) {
                    layoutNoMovie.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray movie_data = jsonObj.getJSONArray("fav_movies");

                        // A fresh list is built on every parse, but only a newly created adapter
                        // keeps it as its backing list. On later pages it is not used, and rows go
                        // in through favoriteMoviesAdapter.add.
                        arrayOfFavoriteMovies = new ArrayList<FavoriteMoviesListItem>();

                        // For example, asking for 10 and getting 7 marks the end and hides the
                        // footer. A full page of 10 followed by an empty array, where 0 differs
                        // from 10, also marks the end.
                        if (movie_data.length() != count) {
                            isLast = true;

                            footer.setVisibility(View.GONE);

                        }

                        // Only the first load creates the adapter, or a later one when the first
                        // failed. Later pages are appended to that same adapter, so the list grows
                        // instead of being replaced.
                        if (_firstTry || favoriteMoviesAdapter == null) {
                            favoriteMoviesAdapter = new FavoriteMoviesAdapter(getContext(), arrayOfFavoriteMovies);
                            listViewFavMovie.setAdapter(favoriteMoviesAdapter);
                        }

                        layoutNoMovie.setVisibility(View.GONE);

                        for (int j = 0; j < movie_data.length(); j++) {


                            String name1 = movie_data.getJSONObject(j).getString("Name1");
                            // Only the first name is read from the reply, so name2 is always empty
                            // here and the adapter hides the second name line.
                            String name2 = "";
                            String name3 = "";

                            String ID = movie_data.getJSONObject(j).getString("MovieID");
                            String year = movie_data.getJSONObject(j).getString("Year");
                            String likeCount = movie_data.getJSONObject(j).getString("LikeCount");

                            boolean isLikedb;

                            // Only the exact string "0" counts as not liked; any other value,
                            // including an empty one, counts as liked.
                            if (movie_data.getJSONObject(j).getString("isLiked").equals("0")) {
                                isLikedb = false;
                            } else {
                                isLikedb = true;
                            }

                            FavoriteMoviesListItem favoriteMoviesListItem = new FavoriteMoviesListItem(ID, name1,name2,name3, year, likeCount, isLikedb);

                            favoriteMoviesAdapter.add(favoriteMoviesListItem);
                        }
                        favoriteMoviesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The next scroll to the end asks for this page again.
                        lastFetched = from;
                    }
                }
                // Hidden on every path on screen, whether the response was empty, parsed or failed
                // to parse.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }


    public class FavoriteMoviesAdapter extends ArrayAdapter<FavoriteMoviesListItem>{

        public FavoriteMoviesAdapter(Context context, ArrayList<FavoriteMoviesListItem> favoriteMoviesListItems) {
            // The resource ID is 0 because getView inflates its own row layout and does not use
            // ArrayAdapter's default view.
            super(context, 0, favoriteMoviesListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteMoviesListItem favoriteMoviesListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row is used as it is; only a new row is inflated.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_movies, parent, false);
            }

            TextView txtFavMovieName1 = (TextView) convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtFavMovieName2 = (TextView) convertView.findViewById(R.id.txtFavMovieName2);
            TextView txtFavMovieYear = (TextView) convertView.findViewById(R.id.txtFavMovieYear);
            TextView txtMovieFavCount = (TextView) convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgMovieFavorite = (ImageView) convertView.findViewById(R.id.imgMovieFavorite);
            ImageView imgFavMoviePoster = (ImageView) convertView.findViewById(R.id.imgFavMoviePoster);

            txtFavMovieName1.setText(favoriteMoviesListItem.name1);
            txtFavMovieName2.setText(favoriteMoviesListItem.name2);


            // The filled icon marks a liked movie and the other icon marks one that is not liked.
            if (favoriteMoviesListItem.isLiked) {
                imgMovieFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
            } else {
                imgMovieFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            }

            txtMovieFavCount.setText(favoriteMoviesListItem.likeCount);
            txtMovieFavCount.setVisibility(View.VISIBLE);
            imgMovieFavorite.setVisibility(View.VISIBLE);


            // The second name line is removed from the layout when that name is empty.
            if (favoriteMoviesListItem.name2.equals("")) {
                txtFavMovieName2.setVisibility(View.GONE);
            }


            txtFavMovieYear.setText(favoriteMoviesListItem.year);

            // The poster is looked up by movie ID, and the nomovie drawable shows while the image
            // loads.
            Picasso.with(getContext()).load("http://moviequotes.example/replikler/en/img/thumbnail/" + favoriteMoviesListItem.movieID + ".jpg").placeholder(R.drawable.nomovie).into(imgFavMoviePoster);


            return convertView;
        }


    }}
