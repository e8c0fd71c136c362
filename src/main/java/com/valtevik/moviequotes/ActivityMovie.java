package com.valtevik.moviequotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.moviequotes.Functions.AMLFunctions;
import com.valtevik.moviequotes.Functions.Analytics;
import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.Functions.JSONParser;
import com.valtevik.moviequotes.ListItems.QuoteItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMovie extends AppCompatActivity {

    String myJSON;
    private Tracker mTracker;

    /* GLOBALS - BEGIN */
    JSONParser jParser = new JSONParser();
    QuoteAdapter quoteAdapter;
    private ListView listViewQuotes;
    DBFunctions dbFunctions = new DBFunctions();

    private ImageView imageViewMovieFavoriteIcon;
    private ImageView imageViewMoviePoster;
    private TextView txtViewName2, txtViewName3, txtViewYear, txtViewMovieFavoriteCount;

    private Integer listIndex = -1; //index of the like & share menu
    private Integer lastClicked = -1; //index of the last clicked, while its menu is open
    /**
     * isFav and likeType hold string flags such as "1" and "0", not numbers.
     */
    private String devID,movieID,type,name1,name2,name3,year,url,isFav,favCount,searchText,likeType="0";
    private AMLFunctions amlFunctions;
    /* GLOBALS - END*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        //setting the ActionBar color
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));
        // The launching intent must carry extras with MOVIE_ID; the value is replaced by the
        // server's MovieID once the data arrives.
        movieID = getIntent().getExtras().getString("MOVIE_ID"); //movie id
        searchText = getIntent().getExtras().getString("SEARCH_TEXT"); //text to highlight in quotes

        amlFunctions = new AMLFunctions();

        // Movie header - BEGIN
        listViewQuotes = (ListView)findViewById(R.id.lstMovieQuotes);
        //Initialize headerView
        final View header = LayoutInflater.from(this).inflate(R.layout.header_movie, null);

        //then add header to ListView
        listViewQuotes.addHeaderView(header,null,false);

        //INIT - Header objects
        imageViewMovieFavoriteIcon = (ImageView)header.findViewById(R.id.imgMovieFavorite);

        txtViewName2 = (TextView)header.findViewById(R.id.txtMovieName2);
        txtViewName3 = (TextView)header.findViewById(R.id.txtMovieName3);
        txtViewYear = (TextView)header.findViewById(R.id.txtMovieYear);

        txtViewMovieFavoriteCount = (TextView)header.findViewById(R.id.txtMovieFavCount);
        imageViewMoviePoster = (ImageView)header.findViewById(R.id.imgMoviePoster);

        //get device id
        devID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // This only starts the background fetch; the header and list are filled later, after
        // onCreate has returned.
        getMovieData();
        //get movie header - END

        //INIT - Banner ad
        AdView mAdView = (AdView)findViewById(R.id.adViewMovie);
        if(Constants.isPurchased){
            mAdView.setVisibility(View.GONE);
        } else {
            amlFunctions.showBannerAd(mAdView);
            // The interstitial shows at most once until Constants.showIntersitial is set true
            // again elsewhere.
            if(Constants.showIntersitial){
                amlFunctions.showInterstitialAd(this);
                Constants.showIntersitial = false;
            }
        }
        //END - Banner ad

        listViewQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header was added as non-selectable, so it delivers no clicks and listIndex
                // is at least 0 here.
                listIndex = position-1; //if there is no header then there won't be '-1'
                // A second tap on the same row closes its menu again.
                lastClicked = lastClicked.equals(listIndex) ? -1 : listIndex;
                quoteAdapter.notifyDataSetChanged();
            }
        });

        // Set click event - MoviePoster
        imageViewMoviePoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap on the poster switches it between cropped and whole-image fit.
                if(imageViewMoviePoster.getScaleType()== ImageView.ScaleType.CENTER_CROP) {
                    imageViewMoviePoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }else{
                    imageViewMoviePoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

            }
        });

        //Set click event - MovieFavoriteIcon
        imageViewMovieFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the movie data has loaded there is no favourite state to change.
                if(isFav == null) return;

                //Update ImageButton - Favorit icon
                Drawable tempImage;

                // The icon is picked from isFav as read at click time, and "0" shows the filled
                // favourite icon.
                if(isFav.equals("0")){
                    tempImage = getResources().getDrawable(R.drawable.favorite);
                }else{
                    tempImage = getResources().getDrawable(R.drawable.favoritenot);
                }

                imageViewMovieFavoriteIcon.setImageDrawable(tempImage);

                //mark movie as favorite
                new favMovieTask(txtViewMovieFavoriteCount).execute();
            }
        });
    }

       /**
        * This fetches the quotes for movieID off the UI thread, then parses the JSON and fills the
        * header, list and analytics on the UI thread in onPostExecute.
        */
       public void getMovieData(){

        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                return dbFunctions.getMovieQuotes(movieID, devID);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;

                /* Begin JSON */
                try {

                    //get the movie poster
                    Picasso.with(getBaseContext())
                            .load("http://quotes-server.example/replikler/tr/img/big/" + movieID + ".jpg")
                            .placeholder(R.drawable.nomovie)
                            .into(imageViewMoviePoster);

                    //jsonobject to hold the whole result
                    JSONObject jsonObj = new JSONObject(myJSON);

                    //jsonarray to hold movie_data field
                    JSONArray movie_data = jsonObj.getJSONArray("movie_data");

                    //Quote Adapter
                    ArrayList<QuoteItem> arrayOfQuotes = new ArrayList<QuoteItem>();
                    // The adapter is attached while still empty; each add() below updates the
                    // list.
                    quoteAdapter = new QuoteAdapter(ActivityMovie.this,arrayOfQuotes);
                    listViewQuotes.setAdapter(quoteAdapter);

                    //creating movie header
                    for (int j = 0; j < movie_data.length(); j++) {

                        // Header and quotes are always read from the first element of movie_data,
                        // whose shape is
                        // {"movie_header":{...},"quotes":[...],"quotes_liked":[...]}.
                        JSONObject movie_header = movie_data.getJSONObject(0).getJSONObject("movie_header");

                        //Movie header
                        movieID = movie_header.getString("MovieID");
                        name1 = movie_header.getString("Name1");
                        type = movie_header.getString("Type");
                        url =  movie_header.getString("URL");
                        year =  movie_header.getString("Year");
                        favCount = movie_header.getString("FavCount");
                        //a missing count comes as the text "null"
                        if(favCount.equals("null")){
                            favCount = "0";
                        }
                        isFav = movie_header.getString("IsFav");

                        /* Populating quotes */

                        JSONArray quotes = movie_data.getJSONObject(0).getJSONArray("quotes"); // all quotes
                        JSONArray quotes_liked = movie_data.getJSONObject(0).getJSONArray("quotes_liked"); // quotes that are liked

                        //save all liked quotes to a list
                        List<String> lstQuotesLiked = new ArrayList<String>();

                        for(int i=0;i<quotes_liked.length();i++) {
                            lstQuotesLiked.add(quotes_liked.getJSONObject(i).getString("QuoteID"));
                        }

                        //create quote items
                        for (int i = 0; i < quotes.length(); i++) {
                            JSONObject jsonobject = quotes.getJSONObject(i);
                            QuoteItem quoteItem;

                            // A quote counts as liked when its QuoteID string appears in
                            // quotes_liked.
                            if(lstQuotesLiked.contains(jsonobject.getString("QuoteID"))) {
                                quoteItem = new QuoteItem(jsonobject.getString("QuoteID"),jsonobject.getString("Text"),jsonobject.getString("Count"),true);
                            } else {
                                quoteItem = new QuoteItem(jsonobject.getString("QuoteID"),jsonobject.getString("Text"),jsonobject.getString("Count"),false);
                            }

                            quoteAdapter.add(quoteItem);
                        }
                    }

                    //Google Analytics - BEGIN
                    Analytics application = (Analytics) getApplication();
                    mTracker = application.getDefaultTracker();
                    Log.i("1", "Setting screen name: Movie");
                    // This gives a screen name like "Movie~Alien~42", using name1 and movieID as
                    // just parsed.
                    mTracker.setScreenName("Movie~" + name1 + "~" + movieID);
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    //Google Analytics - END

                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    getSupportActionBar().setTitle(name1);
                    txtViewName2.setText(name2);
                    txtViewName3.setText(name3);
                    txtViewName2.setVisibility(View.GONE);
                    txtViewName3.setVisibility(View.GONE);
                    txtViewYear.setText(year);
                    txtViewMovieFavoriteCount.setText(favCount);

                    // Only "1" means favourite; any other value shows the empty icon.
                    if(isFav.equals("1")){
                        imageViewMovieFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
                    } else {
                        imageViewMovieFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
                    }

                } catch (JSONException e) {
                    // On a parse error the loading panel stays visible and the header fields keep
                    // their old values.
                    e.printStackTrace();
                }
                /* End JSON */
            }
        }

        //Execute myAsynTask
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    //custom head menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        return true;
    }

    //custom head menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        switch (item.getItemId()){
            case R.id.search:
                onSearchRequested();
                return true;
            // The Up arrow behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* QUOTE ADAPTER - BEGIN*/
    public class QuoteAdapter extends ArrayAdapter<QuoteItem> {

        public QuoteAdapter(Context context, ArrayList<QuoteItem> quotes) {
            // Resource id 0 is passed because getView inflates list_item itself.
            super(context, 0, quotes);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Get the data item for this position
            final QuoteItem quoteItem = getItem(position);

            // Row views are recycled, so every visible state set below can come from an earlier
            // quote.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
            }

            //layout that have like and share buttons
            final LinearLayout lytShareLike = (LinearLayout)convertView.findViewById(R.id.lytShareLike);

            //txtQuote
            TextView txtQuote = (TextView)convertView.findViewById(R.id.list_item_quote);
            txtQuote.setText(amlFunctions.setHighLight(quoteItem.text,searchText));

            //like count
            TextView txtQuoteLikeCount = (TextView)convertView.findViewById(R.id.imgLikeCount);
            txtQuoteLikeCount.setText(quoteItem.likeCount);

            //like buttonn
            final ImageButton btnLike = (ImageButton)convertView.findViewById(R.id.btnLike);

            //Share button
            final ImageButton btnShare = (ImageButton)convertView.findViewById(R.id.btnShare);

            //update like icon
            if(quoteItem.isLiked){
                Drawable likeImage = getResources().getDrawable(R.drawable.heart);
                btnLike.setImageDrawable(likeImage);
            } else {
                Drawable likeImage = getResources().getDrawable(R.drawable.heartnot);
                btnLike.setImageDrawable(likeImage);
            }

            // -1 means no row has been tapped yet, so rows keep their inflated look. After a tap,
            // the tapped row shows the like/share bar while its menu is open, and every other row
            // is reset.
            if(listIndex != -1) { //an item was clicked

                if(listIndex == position) { //show buttons

                    // The menu follows the taps alone, so a redraw or a recycled view keeps it.
                    if(lastClicked != position){
                        lytShareLike.setVisibility(View.GONE);

                        convertView.setBackgroundColor(Color.TRANSPARENT);
                        txtQuote.setVisibility(View.VISIBLE);

                    } else {
                        lytShareLike.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the quote's space in the layout, so the
                        // row height stays the same while the buttons are shown over it.
                        txtQuote.setVisibility(View.INVISIBLE);
                    }
                } else { //hide buttons

                    lytShareLike.setVisibility(View.GONE);

                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    txtQuote.setVisibility(View.VISIBLE);
                }
            }

            //set click event for like button
            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final ListView listQuotes = (ListView) findViewById(R.id.lstMovieQuotes); //listview

                    //linear layout which contains the like & share button (light blue)
                    final LinearLayout vwParentRow = (LinearLayout) v.getParent(); // this is light blue
                    //Relative layout which contains txtquote how likebutton and sharebutton (amber)
                    RelativeLayout vwParentParent = (RelativeLayout) v.getParent().getParent(); // this is the layout which contains quote  (amber)

                    // The position is taken from the button row's parent row, so it counts the
                    // movie header as position 0 in the list.
                    int clkPosition = listQuotes.getPositionForView((View)v.getParent()); //get the position of the text container (light blue)

                    final int clickPosition = clkPosition - 1; //turns into subtract 1 since listview has a header movie name
                    // This relies on the layout's child order: child 1 of the button row is taken
                    // as the like button.
                    final ImageButton btnChild = (ImageButton) vwParentRow.getChildAt(1); //amber
                    // Child 0 of the row's RelativeLayout is taken as the quote TextView;
                    // list_item must keep that order.
                    final TextView childAt = (TextView) vwParentParent.getChildAt(0); //amber

                    final QuoteItem quoteItem = quoteAdapter.getItem(clickPosition); // get quote item from the listview

                    //Like animation - BEGIN
                    ScaleAnimation likeAnimation = new ScaleAnimation(0f, 1f,0f, 1f,Animation.RELATIVE_TO_SELF, .5f,Animation.RELATIVE_TO_SELF, .5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //remove animation
                            btnChild.clearAnimation();

                            // The server call and the icon swap happen only after the 200 ms
                            // animation ends, not on the tap itself.
                            FavQuoteTask favQuoteTask = new FavQuoteTask(quoteItem);
                            Drawable tempImage = getResources().getDrawable(R.drawable.heart);

                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    //Like animation - END

                    //Dislike animation - BEGIN
                    ScaleAnimation dislikeAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            btnChild.clearAnimation();

                            //remove quote from favorites
                            FavQuoteTask favQuoteTask = new FavQuoteTask(quoteItem);
                            Drawable tempImage = getResources().getDrawable(R.drawable.heartnot);

                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    //Dislike animation - END

                    //Starting the animation - BEGIN
                    if (quoteItem.isLiked) {
                        btnChild.startAnimation(dislikeAnimation);
                    } else {
                        btnChild.startAnimation(likeAnimation);
                    }
                    //Starting the animation - END

                    //root layout of the buttons
                    vwParentRow.refreshDrawableState();
                }
            });

            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RelativeLayout vwParentParent = (RelativeLayout) v.getParent().getParent();
                    // Same child-order rule as the like button: child 0 is the quote text that
                    // gets shared.
                    TextView clickedQuote = (TextView) vwParentParent.getChildAt(0);

                    String shareBody = clickedQuote.getText().toString() + " - " + name1 + " https://goo.gl/Bi2o4D";

                    //create sharing intent
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);

                    //start sharing the app
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }
    /* QUOTE ADAPTER - END*/

    /* ASYNC TASKS - BEGIN */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result, likeType;
        QuoteItem quoteItem;

        public FavQuoteTask(QuoteItem quoteItem){
            this.quoteItem = quoteItem;
        }

        @Override
        protected String doInBackground(String... like) {

            try {
                if(like[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                // The "2" argument marks the item as a quote; favMovieTask sends "1" for a movie.
                result = dbFunctions.setLikeFav(devID,likeType,"2",quoteItem.quoteID);

                // The reply "error" is kept as it is; any other reply has its newlines stripped
                // and is used as the new like count.
                if(!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request changes nothing; the redraw puts back the heart the tap changed.
            if(result == null || result.equals("error")) {
                quoteAdapter.notifyDataSetChanged();
                return;
            }
            // The liked flag follows the request that was sent ("1" like, "0" unlike), read from
            // the task's own likeType field.
            if(likeType.equals("1")) {
                quoteItem.isLiked = true;
            } else {
                quoteItem.isLiked = false;
            }

            // The server reply replaces the displayed like count, and notifyDataSetChanged redraws
            // the row with the new heart and count.
            quoteItem.likeCount = result;

            quoteAdapter.notifyDataSetChanged();
        }
    }

    private class favMovieTask extends AsyncTask<String, Void, String> {

        String result;
        TextView txtFav;

        public favMovieTask(TextView viewFAv){
            this.txtFav = viewFAv;
        }

        @Override
        protected String doInBackground(String... urls) {

            try {

                // This is a toggle: a favourite movie ("1") sends "2" to remove it, and anything
                // else sends "1" to add it.
                if(isFav.equals("1")){
                    likeType = "2";
                }else{
                    likeType = "1";
                }

                result = dbFunctions.setLikeFav(devID,likeType,"1",movieID);

                // isFav flips only when the server did not answer "error", so a failed call leaves
                // the stored state as it was.
                if(!result.equals("error"))
                {
                    if(isFav.equals("1")){
                        isFav = "0";
                    }else{
                        isFav = "1";
                    }
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The icon shows the state kept once the request is done, so a failed request or an
            // overlapping tap can't leave it wrong. A failed request leaves the count; otherwise
            // the new favourite count, without newlines, is written into the header.
            imageViewMovieFavoriteIcon.setImageDrawable(getResources().getDrawable(isFav.equals("1") ? R.drawable.favorite : R.drawable.favoritenot));
            if(result == null || result.equals("error")) return;
            txtFav.setText(result);
        }
    }

    /* ASYNC TASKS - END*/
}
