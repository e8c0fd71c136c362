/*
 * Runs a movie-and-quote search for the query delivered by a search intent and lists the results
 * ten at a time. handleIntent takes the query from either the launching intent or a later
 * onNewIntent, resets paging and starts getResult. The task fetches a JSON page on a worker
 * thread; its UI-thread callback builds the adapter or appends rows, and shows a no-result panel
 * when nothing comes back. Scrolling to the footer asks for the next page, and tapping a row opens
 * ActivityMovie with the movie ID and the query.
 */
package com.valtevik.moviequotes;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.moviequotes.Functions.AMLFunctions;
import com.valtevik.moviequotes.Functions.Analytics;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.SearchItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchable extends AppCompatActivity {

    private ImageView imgMoviePoster;
    private TextView txtTitle;
    /**
     * name1 to quote are scratch fields, overwritten for each row in the result loop.
     */
    private String name1;
    private String name2;
    private String name3;
    private String year;
    private String ID;
    private String quote;
    /**
     * Query set by handleIntent. It is read by the worker request, the analytics label, the row
     * click extra and the highlighting in getView.
     */
    String searchText;
    String myJSON;
    DBFunctions dbFunctions = new DBFunctions();
    SearchAdapter adapter;
    private ListView listResult;
    /**
     * Panel shown for an empty first page or an empty reply, and hidden again by the next query's
     * first page.
     */
    private RelativeLayout layoutNoResult;
    private TextView txtNoResult;
    private ArrayList<SearchItem> arrayOfSearchResult;
    /**
     * Offset of the next page. handleIntent resets it to 0 for each new query.
     */
    private int lastFetched = 0;
    private final int howMany = 10;
    /**
     * Set when a page comes back short. handleIntent clears it for each new query.
     */
    private boolean isLast;
    private View footer;
    /**
     * Used only by the adapter's getView. Rows exist only after a reply sets the adapter, so
     * creating it after handleIntent is in time.
     */
    private AMLFunctions AML;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));
        // The request starts before the views below are looked up. This works because
        // onPostExecute is posted to the UI thread and runs after onCreate returns, by which time
        // listResult, footer and the panel are set.
        handleIntent(getIntent());
        AML = new AMLFunctions();
        txtTitle = (TextView) findViewById(R.id.txtSearchMovieTitle);

        //***********ANALYTICS***************
        // Obtain the shared Tracker instance.
        Analytics application = (Analytics) getApplication();
        mTracker = application.getDefaultTracker();
        // The label is the query. It is null when the activity was not started by a search intent.
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("Search")
                .setCategory("Search")
                .setLabel(searchText)
                .build());
        //*********ANALYTICS***********

        listResult = (ListView) findViewById(R.id.resultListView);
        layoutNoResult = (RelativeLayout) findViewById(R.id.panel_no_search_result);
        txtNoResult = (TextView) findViewById(R.id.textview_no_search_result);
        footer = getLayoutInflater().inflate(R.layout.footer_main, null);
        listResult.addFooterView(footer, null, false);
        // Hidden at start. It is only shown by a reply.
        layoutNoResult.setVisibility(View.GONE);

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(ActivitySearchable.this, ActivityMovie.class);
                intent.putExtra("MOVIE_ID", adapter.getItem(position).movieID);
                // The query travels on to the movie screen along with the ID.
                intent.putExtra("SEARCH_TEXT", searchText);
                startActivity(intent);

            }
        });

        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Same end-of-list test as the category screen: getCount() includes the footer, so
                // this fires when the footer row is visible and scrolling has stopped.
                if (scrollState == SCROLL_STATE_IDLE && listResult.getLastVisiblePosition() >= listResult.getCount()-1 && !isLast) {
                    getResult(lastFetched, howMany, false);
                    lastFetched += howMany;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Both menus are inflated into the same menu, so it holds the items of each.
        getMenuInflater().inflate(R.menu.menu_search, menu);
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

            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }

            default:

                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls return the new search. handleIntent then
        // restarts the search in this same instance.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only search actions load results. Any other intent leaves searchText unchanged and
        // requests nothing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchText = query;
            // The title shows the query in double quotes.
            getSupportActionBar().setTitle("\"" + searchText + "\"");
            isLast = false;
            // A new search starts from the first result
            lastFetched = 0;
            getResult(lastFetched, howMany, true);
            // After the reset lastFetched is 10, so the next scroll asks for rows 10 to 19 of the
            // new query.
            lastFetched += howMany;
        }
    }

    public void getResult(int _from, int _howMany, boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;

            }

            @Override
            protected String doInBackground(String... params) {

                // Reads the searchText field when the task runs, not a copy taken when it was
                // created.
                return dbFunctions.getSearchResults(searchText, from, count);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;

                // A null or empty reply only shows the no-result panel. The adapter, footer and
                // paging state stay as they were.
                if (result != null && !result.equals("")) {

                        JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(myJSON);

                        JSONArray movie_data = jsonObj.getJSONArray("movie_data");

                        arrayOfSearchResult = new ArrayList<SearchItem>();

                        // Example: 10 asked for and 4 returned marks the last page and hides the
                        // footer.
                        if (movie_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // A later page makes the adapter too when the first failed.
                        if (_firstTry || adapter == null) {
                            // An empty first page shows the message naming the query, and any
                            // other hides a panel left by the previous query. The empty adapter is
                            // still attached below.
                            layoutNoResult.setVisibility(View.GONE);
                            if (movie_data.length() == 0) {
                                layoutNoResult.setVisibility(View.VISIBLE);
                                txtNoResult.setText("No movies or quotes containing \"" + searchText + "\"");
                            }

                            adapter = new SearchAdapter(ActivitySearchable.this, arrayOfSearchResult);
                            listResult.setAdapter(adapter);

                        }

                        for (int j = 0; j < movie_data.length(); j++) {

                            // Each entry must have Name1, Year, MovieID and Quote. A missing key
                            // throws JSONException, and rows already added stay in the list.
                            name1 = movie_data.getJSONObject(j).getString("Name1");
                            year = movie_data.getJSONObject(j).getString("Year");
                            ID = movie_data.getJSONObject(j).getString("MovieID");
                            quote = movie_data.getJSONObject(j).getString("Quote");
                            SearchItem searchItem = new SearchItem(name1, name2, name3, year, ID, quote);
                            adapter.add(searchItem);

                        }
                        // The loading panel is hidden only after the whole page parses.
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The next scroll to the end asks for this page again.
                        lastFetched = from;
                    }

                } else {
                    layoutNoResult.setVisibility(View.VISIBLE);
                }

            }


        }

        GetDataJSON g = new GetDataJSON(_from, _howMany);
        g.execute();

    }

    /**
     * One row per result, showing the poster, the highlighted title and the highlighted quote.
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
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_search_result, parent, false);
            }
            // Lookup view for data population
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtSearchMovieTitle);
            TextView txtQuote = (TextView) convertView.findViewById(R.id.txtSearchMovieQuote);
            ImageView imgSearchPoster = (ImageView) convertView.findViewById(R.id.imgSearchPoster);


            // Populate the data into the template view using the data object

            Picasso.with(getBaseContext()).load("http://moviequotes.example/replikler/en/img/thumbnail/" + searchItem.movieID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgSearchPoster);
            // Title and quote each go to AML.setHighLight together with the current query, and the
            // returned value is what the row shows.
            txtTitle.setText(AML.setHighLight(searchItem.name1, searchText));
            txtQuote.setText(AML.setHighLight(searchItem.quote, searchText));

            if (txtQuote.getLineCount() > 4){

            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
