/*
 * Shows a paged, endlessly scrolling list of daily quotes and lets the user open a quote's movie,
 * share a quote or like and unlike it. onCreateView requests the first page of howMany rows, and a
 * scroll listener requests the next page whenever scrolling stops on the footer, until isLast is
 * set. getDailyQuotes fetches each page on a background task and, on the UI thread, parses the
 * JSON into MainListItem rows and feeds them to MainAdapter. MainAdapter binds each row and, after
 * a short scale animation on the heart, starts a FavQuoteTask that sends the like to the server
 * and writes the returned count back into the row's item. The paging state (lastFetched, isLast),
 * the adapter and the device ID are fields shared by these steps.
 */
package com.valtevik.moviequotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.moviequotes.Functions.AMLFunctions;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.MainListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment{
    /**
     * Root view, kept so a page reply that arrives later can still find the loading panel inside
     * it.
     */
    View view;
    private RelativeLayout loadingLayout;
    private AMLFunctions amlFunctions = new AMLFunctions();
    /**
     * Replaced by a new list on every reply. The adapter keeps the list it was built with, so
     * later pages reach the screen only through mainAdapter.add.
     */
    private ArrayList<MainListItem> arrayOfDailyQuotes;
    private ListView listViewMain;
    String myJSON;
    MainAdapter mainAdapter;
    private View footer;
    /**
     * Offset of the next page. It is advanced by howMany as soon as a request is started, not when
     * the reply arrives, and is reset to that request's start if its reply cannot be parsed.
     */
    private int lastFetched;
    /**
     * Once true, reaching the footer starts no further requests.
     */
    private boolean isLast;
    private Activity mainActivity;
    private Drawable tempImage;
    Activity titleChange;
    private Drawable likeImage;
    DBFunctions dbFunctions = new DBFunctions();
    private Tracker mTracker;
    private String likeType = "0";
    /**
     * Sent with every quote and like request, so that each row's isLiked state is reported for
     * this device.
     */
    private String devID = "";
    /**
     * Page size: requests cover offsets 0–4, then 5–9, and so on.
     */
    private final int howMany = 5;
    private boolean showAd = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same fragment instance, so paging restarts from
        // offset 0 each time the view is rebuilt.
        lastFetched = 0;
        isLast = false;
        // titleChange is set in onAttach, which the fragment lifecycle always runs before
        // onCreateView.
        titleChange.setTitle("Movie Quotes");
        mainActivity = getActivity();
        devID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        view = inflater.inflate(R.layout.fragment_home, container,false);
        listViewMain = (ListView) view.findViewById(R.id.homeListView);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added before the adapter is set in onPostExecute, which older platform
        // versions require. Passing false makes it non-selectable.
        listViewMain.addFooterView(footer, null, false);
        isLast = false;
        getDailyQuotes(lastFetched, howMany, true);
        // Advanced right away, so a second stop at the bottom before the first reply arrives asks
        // for the following offset rather than the same one.
        lastFetched += howMany;
        listViewMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // When scroll stops and listview is at the bottom, load new entries
                if (i == SCROLL_STATE_IDLE && listViewMain.getLastVisiblePosition() >= listViewMain.getCount() - 1 && !isLast) {

                    if (showAd)
                    showAd = false;

                    // Get next rows and update adapter with new entries, but do not re-set the adapter
                    getDailyQuotes(lastFetched, howMany, false);
                    // For example, after the second request lastFetched goes from 5 to 10.
                    lastFetched += howMany;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleChange = (ActivityHome)activity;
    }

    /*
    * Get daily quotes from database. We also determine if this is the first try or not. If it is the first try
    *   get some rows and initialize the adapter. If not, update the existing adapter wit new entries.
     */
    public void getDailyQuotes(int _from, int _count, boolean _firstTry) {
        // Local task class: it reads _firstTry and the fragment's fields directly, and keeps from
        // and count so the reply can be checked against the request.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;

            public GetDataJSON (int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the UI thread and returns the raw reply text. Parsing is left to
                // onPostExecute, which runs on the UI thread.
                return dbFunctions.getDailyQuotes(from, count, devID);
            }

            @Override
            protected void onPostExecute(String result) {
                loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_home);
                // The loading panel is hidden on every reply, including one that then fails to
                // parse.
                loadingLayout.setVisibility(View.GONE);
                myJSON = result;
                try {

                    // Expects an object with a "daily_quotes" array. Unparsable replies and
                    // missing keys are logged and the page is asked for again; rows already added
                    // before the failure stay in the list.
                    JSONArray movie_data = new JSONObject(myJSON).getJSONArray("daily_quotes");
                    arrayOfDailyQuotes = new ArrayList<MainListItem>();
                    MainListItem mainListItem;

                    // Fewer rows than requested means this is last, do not fetch more entries when ListView attains its end
                    if (movie_data.length() != count) {
                        // Any row count other than the one requested ends paging, for example 3 of
                        // 5, or 0. A full page of 5 keeps paging open even if the table ends
                        // there; the next request then returns 0 rows and ends it.
                        isLast = true;
                        footer.setVisibility(View.GONE);
                    }

                    String Name1, ID, quote, qid, likeCount, URL;
                    boolean isLiked;

                    // The first page creates and sets the adapter, as does a later one when the
                    // first failed. Later pages append to it so the scroll position is kept.
                    if (_firstTry || mainAdapter == null) {
                        // The adapter is attached before any row is added. Each add then updates
                        // the list on screen.
                        mainAdapter = new MainAdapter(mainActivity, arrayOfDailyQuotes);
                        listViewMain.setAdapter(mainAdapter);

                        for (int j = 0; j < movie_data.length(); j++) {

                            Name1 = movie_data.getJSONObject(j).getString("Name1");
                            ID = movie_data.getJSONObject(j).getString("MovieID");
                            quote = movie_data.getJSONObject(j).getString("Text");
                            qid = movie_data.getJSONObject(j).getString("QID");
                            likeCount = movie_data.getJSONObject(j).getString("LikeCount");
                            URL = movie_data.getJSONObject(j).getString("URL");
                            // Only the string "1" marks a liked row; every other value, including
                            // "0", is shown as not liked.
                            if (movie_data.getJSONObject(j).getString("isLiked").equals("1"))
                                isLiked = true;
                            else
                                isLiked = false;

                            // The constructor takes the movie ID first and the quote ID third, an
                            // order that differs from the order the fields are read.
                            mainListItem = new MainListItem(ID, Name1, qid, quote, likeCount, URL, isLiked);

                            mainAdapter.add(mainListItem);
                        }
                    }
                    else
                    {
                        for (int j = 0; j < movie_data.length(); j++) {

                            Name1 = movie_data.getJSONObject(j).getString("Name1");
                            ID = movie_data.getJSONObject(j).getString("MovieID");
                            quote = movie_data.getJSONObject(j).getString("Text");
                            qid = movie_data.getJSONObject(j).getString("QID");
                            likeCount = movie_data.getJSONObject(j).getString("LikeCount");
                            URL = movie_data.getJSONObject(j).getString("URL");
                            if (movie_data.getJSONObject(j).getString("isLiked").equals("1"))
                                isLiked = true;
                            else
                                isLiked = false;

                            mainListItem = new MainListItem(ID, Name1, qid, quote, likeCount, URL, isLiked);

                            mainAdapter.add(mainListItem);
                            mainAdapter.notifyDataSetChanged();
                        }

                    }

                } catch (JSONException e) {
                    // Rows added before the failing one stay in the list.
                    e.printStackTrace();
                    // The next scroll to the end asks for this page again.
                    lastFetched = from;
                }

            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        // With execute, tasks run one after another on AsyncTask's default serial executor, so
        // page replies are handled in request order.
        g.execute();

    }

    /*
    Click listener for TextView and ImageView
     */
    private void startMovieIntent(View v) {
        // The clicked view's parent is taken as the row passed to getPositionForView. The list has
        // no header, so the result is also the adapter index.
        int clkPosition = listViewMain.getPositionForView((View)v.getParent());
        MainListItem tempListItem = mainAdapter.getItem(clkPosition);
        Intent intent = new Intent(getActivity(), ActivityMovie.class);
        // Only the movie ID is passed on; the movie screen reads it under the MOVIE_ID extra.
        intent.putExtra("MOVIE_ID", tempListItem.movieID);
        startActivity(intent);
    }

    /*
    Favorite task for adding/removing from favs
    Takes like or unlike operation as a parameter
     */
    private class  FavQuoteTask extends AsyncTask<String, Void, String> {

        /**
         * itemType is stored but not read in this task. likeType is the task's own, so overlapping
         * tasks keep their requests apart.
         */
        String result, itemType, likeType;
        /**
         * The item object itself, not a view. An update made in onPostExecute still reaches the
         * right row after the view has been recycled for another position.
         */
        MainListItem mainListItem;

        public FavQuoteTask(MainListItem _mainlistItem, String _itemType) {
            this.mainListItem = _mainlistItem;
            this.itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {

            // "1" sends a like and any other value sends an unlike. The choice is kept in the
            // task's likeType and read again in onPostExecute.
            try
            { if (like[0].equals("1"))
                likeType = "1";
            else
                likeType = "0";

                // The reply is expected to be the new like count as text. Newlines are stripped so
                // that it displays on one line.
                result  = dbFunctions.setLikeFav(devID,likeType, "2", mainListItem.quoteID);
                if (!result.equals("error"))
                    result = result.replace("\n", "");
            }
            catch (Exception e)
            {
                // After an exception, result stays null, and onPostExecute treats that as a failed
                // request.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request changes nothing; the redraw puts back the heart the tap changed.
            if (result == null || result.equals("error")) { mainAdapter.notifyDataSetChanged(); return; }
            // likeType was set in doInBackground. AsyncTask makes values written there visible in
            // onPostExecute.
            if (likeType.equals("1"))
                mainListItem.isLiked = true;
            else
                mainListItem.isLiked = false;

            // The server's count replaces the local one, so no local increment or decrement is
            // made.
            mainListItem.likeCount = result;
            mainAdapter.notifyDataSetChanged();
        }
    }

    public class MainAdapter extends ArrayAdapter<MainListItem> {
        public MainAdapter(Context context, ArrayList<MainListItem> mainListItems) {
            // The resource ID is 0 because getView inflates list_item_home itself instead of
            // relying on ArrayAdapter's default view.
            super(context, 0, mainListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MainListItem mainListItem = getItem(position);

            // A recycled row view is reused, so every field and listener below is set again on
            // every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_home, parent, false);
            }

            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtMainItemName1);
            TextView txtQuote = (TextView) convertView.findViewById(R.id.txtMainItemQuote);
            TextView txtLikeCount = (TextView) convertView.findViewById(R.id.txtMainItemLikeCount);
            ImageView imgMainItemPoster = (ImageView) convertView.findViewById(R.id.imgMainItemPoster);
            final ImageButton imgMainItemLike = (ImageButton) convertView.findViewById(R.id.imgMainItemLike);
            ImageButton imgMainItemShare = (ImageButton) convertView.findViewById(R.id.imgMainItemShare);
            // Loads the poster image named by the movie ID, with a placeholder until it arrives.
            // Picasso drops an earlier load into the same ImageView, so a recycled row does not
            // show the previous row's poster.
            Picasso.with(getActivity()).load("http://moviequotes.example/replikler/tr/img/big/"+mainListItem.movieID+".jpg").placeholder(R.drawable.nomovie).into(imgMainItemPoster);
            txtTitle.setText(mainListItem.name1);
            txtQuote.setText(mainListItem.text);
            txtLikeCount.setText(mainListItem.likeCount);

            // The heart is chosen from the item's stored state on every bind, which lets
            // notifyDataSetChanged restore it after a tap.
            if (mainListItem.isLiked)
                likeImage = getResources().getDrawable(R.drawable.heart);
            else
                likeImage = getResources().getDrawable(R.drawable.heartnot);

            imgMainItemLike.setImageDrawable(likeImage);

            // Listeners are attached again on every bind so that they capture the item now bound
            // to this view.
            txtTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startMovieIntent(v);
                }
            });

            imgMainItemPoster.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startMovieIntent(v);

                }
            });

            imgMainItemShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int clkPosition = listViewMain.getPositionForView((View)v.getParent());
                    MainListItem tempListItem = mainAdapter.getItem(clkPosition);
                    // The share text is the quote, " - ", the movie name and a fixed link.
                    String shareBody = tempListItem.text + " - " + tempListItem.name1 + " https://goo.gl/Bi2o4D";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });


            imgMainItemLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final ImageButton childAt = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);
                    // The like animation grows the heart from zero to full size around its centre.
                    // The request is started only when the animation ends.
                    ScaleAnimation likeAnimation  = new ScaleAnimation(
                            0, 1,  // start and end values for the X axis scaling
                            0, 1,  // start and end values for the Y axis scaling
                            Animation.RELATIVE_TO_SELF, 0.5f, // pivot point of X scaling
                            Animation.RELATIVE_TO_SELF, 0.5f); // pivot point of Y scaling
                    likeAnimation.setDuration(200);
                    // With fill-after off, the heart returns to its normal scale once the
                    // animation ends.
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FavQuoteTask f = new FavQuoteTask(mainListItem, "notheader");
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            f.execute("1");
                            // The filled heart is shown before the server answers. isLiked changes
                            // only in onPostExecute, once the request succeeds.
                            imgMainItemLike.setImageDrawable(tempImage);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    // The unlike animation is the reverse of the like one: the heart shrinks from
                    // full size to zero, then "0" is sent.
                    ScaleAnimation dislikeAnimation  = new ScaleAnimation(
                            1, 0,  // start and end values for the X axis scaling
                            1, 0,  // start and end values for the Y axis scaling
                            Animation.RELATIVE_TO_SELF, 0.5f, // pivot point of X scaling
                            Animation.RELATIVE_TO_SELF, 0.5f); // pivot point of Y scaling
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FavQuoteTask f = new FavQuoteTask(mainListItem, "notheader");
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            f.execute("0");
                            imgMainItemLike.setImageDrawable(tempImage);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    // The item's stored state picks the direction: a liked row shrinks and sends
                    // an unlike, and an unliked row grows and sends a like.
                    if (mainListItem.isLiked) imgMainItemLike.startAnimation(dislikeAnimation);
                    else imgMainItemLike.startAnimation(likeAnimation);
                }
            });

            return convertView;
        }
    }



}
