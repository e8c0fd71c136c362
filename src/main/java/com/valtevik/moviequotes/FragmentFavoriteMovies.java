/*
 * Shows the device's favorite movies as a list that loads in pages from a server reply in JSON.
 * onCreateView builds the views, reads the device ID and asks for the first 10 rows from offset 0.
 * A scroll listener asks for the next 10 each time the list comes to rest at its end, until a
 * short page sets isLast. lastFetched moves forward as soon as a request is sent, and a task whose
 * JSON fails to parse sets it back to its own offset. Each background task parses its reply on the
 * main thread, creates the adapter for the first page, appends rows and hides the loading panel,
 * and tapping a row opens ActivityMovie for that movie.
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

public class FragmentFavoriteMovies extends Fragment {
    /**
     * Its getFavorites call is made only from doInBackground, off the main thread.
     */
    private DBFunctions dbFunctions = new DBFunctions();

    private String myJSON;
    /**
     * Set once a page comes back with a row count other than the one asked for; after that no
     * scroll asks for more, and nothing in this fragment clears it.
     */
    private boolean isLast;
    /**
     * Offset of the next page to ask for. After onCreateView it is 10; the first scroll to the end
     * asks for rows from 10 and moves it to 20.
     */
    private int lastFetched;
    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoMovie;
    private TextView textViewNoMovie;
    private ListView listViewFavMovie;
    /**
     * Hidden once the last page has arrived.
     */
    private View footer;

    InterstitialAd mInterstitialAd;
    View view;
    Activity titleChange;
    private String deviceID;
    private ArrayList<FavoriteMoviesListItem> arrayOfFavoriteMovies;
    private FavoriteMoviesAdapter favoriteMoviesAdapter;

    public FragmentFavoriteMovies() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_movies, container, false);
        listViewFavMovie = (ListView) view.findViewById(R.id.listViewFavoriteMovies);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie = (RelativeLayout) view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = (TextView) view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as not selectable, so it never takes a click, but getCount still
        // includes it.
        listViewFavMovie.addFooterView(footer, null, false);

        // Read before the first fetch, because every task sends it to the server.
        deviceID = Constants.getDeviceID(getContext());

        layoutNoMovie.setVisibility(View.GONE);

        lastFetched = 0;
        // _firstTry is true only here, so this reply creates and attaches the adapter.
        getFavoriteMovies(lastFetched, 10, true);
        // Moved forward before the reply comes back, so a scroll during the first request already
        // asks for the following page.
        lastFetched = lastFetched + 10;

        // Fetch next 10 on scroll down to bottom of list
        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // if scrolling is not active, check if we are at the last position of the list
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer. With 10 rows it is 11, so the test passes once
                    // index 10, the footer, is on screen.
                    if (listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {
                        if (!isLast) {
                            getFavoriteMovies(lastFetched, 10, false);
                            lastFetched = lastFetched + 10;
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        listViewFavMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ActivityMovie.class);
                // With no header view, list positions match adapter positions, and the footer
                // cannot be clicked.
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

    /**
     * Starts one background task per call for _count rows from offset _from. Calls can overlap,
     * and each reply is applied when it arrives.
     */
    public void getFavoriteMovies (int _from, int _count, boolean _firstTry)
    {
        // A local class, so onPostExecute can read _firstTry from the enclosing call.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON (int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // The third argument is 1 here and 2 in the quotes list.
                String result = dbFunctions.getFavorites(from, count, 1, deviceID);
                return result;
            }

            @Override
            protected void onPostExecute(String result){
                // A reply that arrives after the page was left has no screen to fill.
                if (getContext() == null) return;
                myJSON=result;

                // A null or empty reply shows the no-movie panel and leaves the rows already shown
                // in place.
                if(result != null && !result.equals(""))
                {
                    JSONArray movie_data = null;
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // A missing key throws JSONException, which is handled below.
                        movie_data = jsonObj.getJSONArray("fav_movies");

                        // A fresh list on each reply. It backs the adapter only when a new adapter
                        // is created below; otherwise rows go into the existing adapter's list.
                        arrayOfFavoriteMovies = new ArrayList<FavoriteMoviesListItem>();

                        // Example: asking for 10 and getting 4 marks the end and hides the footer.
                        // An empty array also marks the end.
                        if (movie_data.length() != count) { isLast = true; footer.setVisibility(View.GONE);}

                        // Attach the adapter to a ListView, later too if the first page failed:
                        if (_firstTry || favoriteMoviesAdapter == null) {
                            favoriteMoviesAdapter = new FavoriteMoviesAdapter(getContext(), arrayOfFavoriteMovies);
                            listViewFavMovie.setAdapter(favoriteMoviesAdapter);
                        }

                        // Hidden whenever the reply parses, even when it holds no rows.
                        layoutNoMovie.setVisibility(View.GONE);

                        for(int j=0;j<movie_data.length();j++){
                            String name1 = movie_data.getJSONObject(j).getString("Name1");
                            // Left empty for every row, so getView hides the second name line.
                            String name2 = "";
                            String name3 = "";
                            String ID = movie_data.getJSONObject(j).getString("MovieID");
                            String year = movie_data.getJSONObject(j).getString("Year");
                            FavoriteMoviesListItem favoriteMoviesListItem = new FavoriteMoviesListItem(ID, name1, name2, name3, year, "0", false);
                            favoriteMoviesAdapter.add(favoriteMoviesListItem);
                        }

                        favoriteMoviesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // On malformed JSON the page is skipped, but the loading panel below still
                        // hides, and the next scroll to the end asks for this page again.
                        e.printStackTrace();
                        lastFetched = from;
                    }

                } else {
                    // Shown only for a null or empty reply.
                    layoutNoMovie.setVisibility(View.VISIBLE);
                }

                // This runs on every outcome on screen, so the spinner never stays up after a
                // reply.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    public class FavoriteMoviesAdapter extends ArrayAdapter<FavoriteMoviesListItem> {
        public FavoriteMoviesAdapter(Context context, ArrayList<FavoriteMoviesListItem> favoriteMoviesListItems) {
            super(context, 0, favoriteMoviesListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteMoviesListItem favoriteMoviesListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflated only when no recycled row is offered.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_movies, parent, false);
            }

            // Lookup view for data population
            TextView txtFavMovieName1 = (TextView) convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtFavMovieName2 = (TextView) convertView.findViewById(R.id.txtFavMovieName2);
            TextView txtFavMovieYear = (TextView) convertView.findViewById(R.id.txtFavMovieYear);
            ImageView imgFavMoviePoster = (ImageView) convertView.findViewById(R.id.imgFavMoviePoster);

            // Populate the data into the template view using the data object
            txtFavMovieName1.setText(favoriteMoviesListItem.name1);
            txtFavMovieName2.setText(favoriteMoviesListItem.name2);

            // The like count and heart in the row layout are hidden on every row of this list.
            TextView txtMovieFavCount = (TextView) convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgMovieFavorite = (ImageView) convertView.findViewById(R.id.imgMovieFavorite);
            // this is to remove favorite image and its text on the right bottom
            txtMovieFavCount.setVisibility(View.GONE);
            imgMovieFavorite.setVisibility(View.GONE);

            // hide the second name line if name2 does not exist
            if (favoriteMoviesListItem.name2.equals("")) { txtFavMovieName2.setVisibility(View.GONE); }
            // The year is shown as the server sent it.
            txtFavMovieYear.setText(favoriteMoviesListItem.year);

            // The poster address is built from the movie ID, and the placeholder shows while the
            // image loads.
            Picasso.with(getContext())
                    .load("http://quotes-app.example/replikler/en/img/thumbnail/" + favoriteMoviesListItem.movieID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgFavMoviePoster);

            return convertView;
        }
    }
}
