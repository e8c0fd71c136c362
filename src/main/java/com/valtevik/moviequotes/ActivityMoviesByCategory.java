/*
 * Shows the movies of one category as a list that loads ten at a time as the user scrolls.
 * onCreate reads the category from the launching intent, records a screen view, requests the first
 * page, and sets the scroll and click listeners. Each getResult call runs a GetDataJSON task that
 * fetches a JSON page off the UI thread and appends its rows to the SearchAdapter on the UI
 * thread. The fields lastFetched, isLast and footer carry the paging state between calls. Tapping
 * a row opens ActivityMovie for that movie.
 */
package com.valtevik.moviequotes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.moviequotes.Functions.Analytics;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.SearchItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMoviesByCategory extends AppCompatActivity {

    /**
     * Category key taken from the "category_ID" extra. Every page request sends it to
     * getMoviesByCategory, so it must be set before the first getResult call in onCreate.
     */
    private String categoryID;
    private String categoryName;
    private ListView listResult;
    String myJSON;
    DBFunctions dbFunctions = new DBFunctions();
    SearchAdapter adapter;
    /**
     * Replaced by a new list on every reply. Only the list made when the adapter is created backs
     * the ListView; later pages reach that list through adapter.add.
     */
    private ArrayList<SearchItem> arrayOfSearchResult;
    /**
     * Offset of the next page to request. It is advanced by howMany as soon as a request starts,
     * not when the reply comes back, so a second scroll to the end before the reply asks for the
     * page after it.
     */
    private int lastFetched = 0;
    /**
     * Page size, passed as the count of every request and compared with the length of each reply.
     */
    private final int howMany = 10;
    /**
     * Set once a reply holds fewer rows than asked for. After that the scroll listener stops
     * asking for pages.
     */
    private boolean isLast;
    /**
     * Loading row at the end of the list. It is hidden when the last page arrives, but it still
     * counts in getCount().
     */
    private View footer;

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_by_category);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));

        // Both keys match the extras that FragmentCategory puts on the intent. getExtras() returns
        // null for an intent with no extras, so starting this screen without them fails here.
        categoryID = getIntent().getExtras().getString("category_ID");
        categoryName = getIntent().getExtras().getString("category_name");
        getSupportActionBar().setTitle(categoryName);

        listResult = (ListView) findViewById(R.id.moviesListView);
        footer = getLayoutInflater().inflate(R.layout.footer_main, null);
        // isSelectable false means taps on the footer never reach the item click listener, so
        // every reported position is a real movie row.
        listResult.addFooterView(footer, null, false);

        //***********ANALYTICS***************
        // Obtain the shared Tracker instance.
        Analytics application = (Analytics) getApplication();
        mTracker = application.getDefaultTracker();

        Log.i("1", "Setting screen name: Category");
        // The category name is prefixed with "Cat~", so each category reports as its own screen.
        mTracker.setScreenName("Cat~" + categoryName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        //*********ANALYTICS***********

        getResult(lastFetched, howMany, true);
        lastFetched += howMany;

        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount() includes the footer: with 10 movies loaded the count is 11, and the
                // test passes once position 10, the footer row, is on screen and scrolling has
                // stopped.
                if (scrollState == SCROLL_STATE_IDLE && listResult.getLastVisiblePosition() >= listResult.getCount()-1 && !isLast) {
                    getResult(lastFetched, howMany, false);
                    lastFetched += howMany;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(ActivityMoviesByCategory.this, ActivityMovie.class);
                // With no header and a non-selectable footer, the list position is also the
                // adapter position.
                intent.putExtra("MOVIE_ID", adapter.getItem(position).movieID);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId())
        {
            case R.id.search:
            {
                onSearchRequested();
                return true;
            }

            // The action bar's home button behaves like the back key.
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }

            default:

                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Fetches _howMany movies starting at _from on a background thread, then parses them on the UI
     * thread. With _firstTry, or while there is no adapter yet, the callback installs a new adapter;
     * otherwise it appends rows to the existing one.
     */
    public void getResult(int _from, int _howMany, boolean _firstTry) {
        // The local class reads _firstTry from the enclosing call and the activity's fields
        // directly. Each task serves one page.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;

            }

            @Override
            protected String doInBackground(String... params) {

                // Runs on a worker thread and returns the raw JSON reply for rows
                // from..from+count-1 of the category.
                return dbFunctions.getMoviesByCategory(from, count, categoryID);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray movie_data = jsonObj.getJSONArray("movie_data");

                    arrayOfSearchResult = new ArrayList<SearchItem>();

                    // Example: 10 asked for and 7 returned marks the last page and hides the
                    // footer. If exactly 10 remain, the next request returns 0, which ends paging
                    // then.
                    if(movie_data.length() != count) {
                        isLast = true;
                        footer.setVisibility(View.GONE);
                    }

                    // The adapter must exist before the loop below adds to it, so the first page,
                    // or a later one when the first failed, makes it.
                    if(_firstTry || adapter == null) {
                        // The adapter wraps the current arrayOfSearchResult. ArrayAdapter.add in
                        // the loop below appends to it and refreshes the list.
                        adapter = new SearchAdapter(ActivityMoviesByCategory.this, arrayOfSearchResult);
                        listResult.setAdapter(adapter);
                    }

                        for (int j = 0; j < movie_data.length(); j++) {

                            // Each entry must have Name1, Year and MovieID. A missing key throws
                            // JSONException, and rows added before it stay in the list.
                            String name1 = movie_data.getJSONObject(j).getString("Name1");
                            String name2 = "";
                            String name3 = "";
                            String year = movie_data.getJSONObject(j).getString("Year");
                            String movieID = movie_data.getJSONObject(j).getString("MovieID");
                            // Rows here carry only a title, a year and an ID. The second and third
                            // names and the quote are empty.
                            SearchItem searchItem = new SearchItem(name1, name2, name3, year, movieID, "");
                            adapter.add(searchItem);

                        }
                    // Reached only when the whole page parses. A JSONException prints the trace,
                    // leaves the loading panel showing and lets the next scroll ask for the page
                    // again.
                    findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    lastFetched = from;
                }

            }


        }

        GetDataJSON g = new GetDataJSON(_from, _howMany);
        g.execute();

    }

    /**
     * One row per SearchItem. Resource 0 is passed to the superclass because getView inflates its
     * own layout.
     */
    public class SearchAdapter extends ArrayAdapter<SearchItem> {
        public SearchAdapter(Context context, ArrayList<SearchItem> searchItems) {
            super(context, 0, searchItems);
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            SearchItem searchItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // attachToRoot is false because the ListView adds the row itself. The parent is
                // still passed so the row gets the parent's layout params.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_movies_by_category, parent, false);
            }
            // Lookup view for data population
            TextView txtMovieName1 = (TextView) convertView.findViewById(R.id.txtCatMovieName1);
            TextView txtMovieName2 = (TextView) convertView.findViewById(R.id.txtCatMovieName2);
            TextView txtMovieYear = (TextView) convertView.findViewById(R.id.txtCatMovieYear);
            ImageView imgSearchPoster = (ImageView) convertView.findViewById(R.id.imgPoster);

            // Populate the data into the template view using the data object

            Picasso.with(getBaseContext()).load("http://moviequotes.example/replikler/en/img/thumbnail/" + searchItem.movieID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgSearchPoster);
            txtMovieName1.setText(searchItem.name1);
            txtMovieName2.setText(searchItem.name2);
            // Every row built by getResult has an empty name2, so this hides the second title
            // line.
            if (searchItem.name2.equals(""))
                txtMovieName2.setVisibility(View.GONE);

            txtMovieYear.setText(searchItem.year);

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
