/*
 * Shows the device's favorite quotes as a paged list, with the same offset, isLast and footer
 * paging as the movie list. Each row shows a poster, the movie name, the quote text, a like count
 * and a heart. Tapping the name or poster opens ActivityMovie, the share button opens a share
 * chooser, and the quote text opens a dialog with the full quote. Tapping the heart plays a grow
 * or shrink animation; when it ends, a FavQuoteTask sends a like or unlike, and its reply replaces
 * the row's like count. The fields tempImage and likeImage are shared by all rows and are
 * reassigned before each use.
 */
package com.valtevik.moviequotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.google.android.gms.ads.InterstitialAd;
import com.valtevik.moviequotes.Functions.AMLFunctions;
import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.FavoriteQuotesListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteQuotes extends Fragment {
    /**
     * Builds the share intent used by the share button.
     */
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    private String myJSON;
    /**
     * Set by a page whose row count differs from the one asked for, and it stops further scroll
     * fetches.
     */
    private boolean isLast;
    /**
     * Offset of the next page. It is 10 after onCreateView and grows by 10 with each scroll fetch.
     */
    private int lastFetched;
    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoQuote;
    private TextView textViewNoQuote;
    private ListView listViewFavQuotes;
    private View footer;

    InterstitialAd mInterstitialAd;
    View view;
    Activity titleChange;
    private String deviceID;
    private ArrayList<FavoriteQuotesListItem> arrayOfFavoriteQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    private String likeType = "0";
    /**
     * Assigned at the end of each like animation, just before it is put on the button.
     */
    private Drawable tempImage;
    /**
     * Reassigned in every getView call from the row's isLiked flag.
     */
    private Drawable likeImage;

    public FragmentFavoriteQuotes() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);
        listViewFavQuotes = (ListView) view.findViewById(R.id.listViewFavoriteQuotes);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = (RelativeLayout) view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = (TextView) view.findViewById(R.id.textview_no_fav_quote);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is not selectable, but getCount still includes it.
        listViewFavQuotes.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());

        layoutNoQuote.setVisibility(View.GONE);

        lastFetched = 0;
        // The only call with _firstTry true, so its reply creates the adapter.
        getFavorites(lastFetched, 10, true);
        lastFetched = lastFetched + 10;

        // Fetch next 10 on scroll down to bottom of list
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // if scrolling is not active, check if we are at the last position of the list
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: 10 rows plus the footer give a count of 11, so the test needs index
                    // 10 to be visible.
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                        if (!isLast) {
                            getFavorites(lastFetched, 10, false);
                            lastFetched = lastFetched + 10;
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs one background task for _count quotes from offset _from. Overlapping calls are applied
     * in the order their replies arrive.
     */
    public void getFavorites (int _from, int _count, boolean _firstTry)
    {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON (int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Asks for quote favorites with the same type code that FavQuoteTask sends to
                // setLikeFav.
                return dbFunctions.getFavorites(from, count, 2, deviceID);
            }

            @Override
            protected void onPostExecute(String result){
                // A reply that arrives after the page was left has no screen to fill.
                if (getContext() == null) return;
                myJSON=result;

                if(result != null && !result.equals(""))
                {
                    JSONArray movie_data = null;
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // The quotes arrive under their own key, and a missing key throws
                        // JSONException.
                        movie_data = jsonObj.getJSONArray("fav_quotes");

                        // Backs the adapter only when a new adapter is created just below;
                        // otherwise rows are added to the existing one.
                        arrayOfFavoriteQuotes = new ArrayList<FavoriteQuotesListItem>();

                        // Example: 10 asked and 7 returned sets isLast and hides the footer.
                        if (movie_data.length() != count) { isLast = true; footer.setVisibility(View.GONE);}

                        // Attach the adapter to a ListView, later too if the first page failed:
                        if (_firstTry || favoriteQuotesAdapter == null) {
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }

                        // Hidden on any parsed reply, even one with zero rows.
                        layoutNoQuote.setVisibility(View.GONE);

                        for(int j=0;j<movie_data.length();j++){
                            String name1 = movie_data.getJSONObject(j).getString("Name1");
                            String ID = movie_data.getJSONObject(j).getString("MovieID");
                            String quote = movie_data.getJSONObject(j).getString("Text");
                            String qid = movie_data.getJSONObject(j).getString("QID");
                            String URL = movie_data.getJSONObject(j).getString("URL");
                            String likeCount = movie_data.getJSONObject(j).getString("LikeCount");

                            // The last constructor argument is true for every row in this list.
                            FavoriteQuotesListItem favoriteQuotesListItem = new FavoriteQuotesListItem(ID, name1, qid, quote, likeCount, URL, true);
                            favoriteQuotesAdapter.add(favoriteQuotesListItem);
                            // Redraws after each row, so rows parsed before a failing one stay on
                            // screen.
                            favoriteQuotesAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        // On malformed JSON the remaining rows are skipped, but the loading panel
                        // still hides, and the next scroll to the end asks for this page again.
                        e.printStackTrace();
                        lastFetched = from;
                    }

                } else {
                    // Shown only for a null or empty reply.
                    layoutNoQuote.setVisibility(View.VISIBLE);
                }

                // Runs on every outcome, so the spinner is hidden after any reply.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    /**
     * The tapped view's parent is taken as the row, so this works only for views whose direct
     * parent is in a list row.
     */
    private void startMovieIntent(View v)
    {
        int clkPosition = listViewFavQuotes.getPositionForView((View)v.getParent ());
        FavoriteQuotesListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
        Intent intent = new Intent(getContext(), ActivityMovie.class);
        intent.putExtra("MOVIE_ID", tempListItem.movieID);
        startActivity(intent);
    }

    /**
     * Sends a like ("1") or unlike ("0") for one quote, then shows the server's reply as its like
     * count unless the request failed. Each instance can be executed only once.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        /**
         * The row this request changes once its reply arrives.
         */
        FavoriteQuotesListItem favoriteQuotesListItem;
        String itemType;
        /**
         * Stays null if the call throws, and onPostExecute treats null as a failure.
         */
        String result;
        String likeType;

        /**
         * The task starts only with execute, whose first argument is "1" or "0".
         */
        public FavQuoteTask(FavoriteQuotesListItem _favoriteQuotesListItem, String _itemType) {
            this.favoriteQuotesListItem = _favoriteQuotesListItem;
            this.itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {
            try {
                // likeType is the task's own, so onPostExecute reads this request's value even
                // while another task runs.
                likeType = like[0];
                // item type 2 stands for a quote
                result = dbFunctions.setLikeFav(deviceID, likeType, String.valueOf(2), favoriteQuotesListItem.quoteID);
                // "error" is the failure reply. Any other reply has its newlines removed so it
                // fits the like count line.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) { Log.e("Error", e.getMessage()); e.printStackTrace(); }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request changes nothing; the redraw puts back the heart the tap changed.
            if (result == null || result.equals("error")) { favoriteQuotesAdapter.notifyDataSetChanged(); return; }

            // Only "1" and "0" change the flag, and the heart listener sends only these.
            if (likeType.equals("1")) { favoriteQuotesListItem.isLiked = true; }
            else if (likeType.equals("0")) { favoriteQuotesListItem.isLiked = false; }

            // The cleaned reply is shown as the like count exactly as received.
            favoriteQuotesListItem.likeCount = result;
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses resource 0 because getView inflates the row layout itself.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoriteQuotesListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoriteQuotesListItem> favoriteQuotesListItems) {
            super(context, 0, favoriteQuotesListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoriteQuotesListItem favoriteQuotesListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflated only when no recycled row is offered.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_quotes, parent, false);
            }

            // Lookup view for data population
            TextView txtFavTitle = (TextView) convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtFavQuote = (TextView) convertView.findViewById(R.id.txtFavQuote);
            TextView txtFavLikeCount = (TextView) convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imgFavQuotePoster = (ImageView) convertView.findViewById(R.id.imageViewFavQuotePoster);
            final ImageButton imgFavItemLike = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteShare);

            // Loaded by movie ID, with a placeholder shown while it loads.
            Picasso.with(getContext())
                    .load("http://quotes-app.example/replikler/en/img/thumbnail/" + favoriteQuotesListItem.movieID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgFavQuotePoster);

            // Populate the data into the template view using the data object
            txtFavTitle.setText(favoriteQuotesListItem.name1);
            txtFavQuote.setText(favoriteQuotesListItem.text);
            // The like count is kept as a string and shown as it is.
            txtFavLikeCount.setText(favoriteQuotesListItem.likeCount);

            // Set the like button image according to stored data
            if (favoriteQuotesListItem.isLiked) { likeImage = getResources().getDrawable(R.drawable.heart); }
            else { likeImage = getResources().getDrawable(R.drawable.heartnot); }

            // The heart is drawn from isLiked on every redraw, so notifyDataSetChanged puts it
            // back in line with the stored state.
            imgFavItemLike.setImageDrawable(likeImage);

            // Opens the movie screen through the row lookup in startMovieIntent.
            txtFavTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v);
                }
            });

            // Same as a tap on the name.
            imgFavQuotePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v);
                }
            });

            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is found from the button's parent, as in startMovieIntent.
                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoriteQuotesListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);

                    // The shared text is the quote, a dash, the movie name and then a fixed link.
                    String shareBody = tempListItem.text + " - " + tempListItem.name1 + " https://goo.gl/Bi2o4D";

                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                    // The chooser is titled with the shareVia string.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the heart's parent to be a LinearLayout. Its child at index 1 gets
                    // the new heart image when the animation ends.
                    final ImageButton btnChild=((ImageButton) ((LinearLayout) v.getParent()).getChildAt(1));
                    // A new task is made for every tap, and only one of the two animations below
                    // starts, so execute is called at most once on it.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoriteQuotesListItem, "notheader");

                    // Grows the heart from zero to full size around its center over 200 ms. With
                    // fill-after off, the view returns to its normal scale once the animation
                    // ends.
                    ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The filled heart is shown at once, before the server replies; a
                            // failed reply redraws the row from isLiked.
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            // Sends a like for this row's quote.
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Shrinks the heart from full size to zero around its center over 200 ms.
                    ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The empty heart is shown at once, and a failed request restores the
                            // image on the next redraw.
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            // Sends an unlike for this row's quote.
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Example: tapping a liked row shrinks the heart and sends "0", and the row is
                    // marked not liked once a reply other than "error" arrives.
                    if (favoriteQuotesListItem.isLiked) { imgFavItemLike.startAnimation(dislikeAnimation); }
                    else { imgFavItemLike.startAnimation(likeAnimation); }
                }
            });

            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new dialog is built for each tap on the quote text.
                    final Dialog dialog = new Dialog(getContext());
                    // Must come before setContentView, since Android accepts window features only
                    // before content is added.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_quote);

                    TextView txtDialogQuote = (TextView) dialog.findViewById(R.id.txtDialogQuote);
                    TextView txtDialogName1 = (TextView) dialog.findViewById(R.id.txtDialogName1);

                    // Shows the same name and text as the row, read from the item captured for
                    // this position.
                    txtDialogName1.setText(favoriteQuotesListItem.name1);
                    txtDialogQuote.setText(favoriteQuotesListItem.text);

                    dialog.show();

                }
            });

            // Listeners are set again on every call, so a recycled row acts on its current item.
            return convertView;
        }
    }
}
