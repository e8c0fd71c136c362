/*
 * Shows a paged list of trending quotes and lets the user like, share or open each one.
 * onCreateView builds the list with a footer and requests rows 0 to 9. A scroll listener asks for
 * the next ten whenever scrolling stops at the end, until a short page sets isLast. Each request
 * runs in a background task that parses the JSON reply and adds items through
 * FavoriteQuotesAdapter, whose rows open the movie, share the text, show the quote in a dialog or
 * toggle a like. A like runs FavQuoteTask, which sends the new state and writes the returned count
 * back into the item before the list is redrawn.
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

public class FragmentTrendingQuotes extends Fragment{
    View view;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    private ListView listViewFavQuotes;
    private ArrayList<FavoriteQuotesListItem> arrayOfFavoriteQuotes;
    private String likeType = "0";
    private AMLFunctions amlFunctions = new AMLFunctions();
    InterstitialAd mInterstitialAd;
    private String myJSON;
    private RelativeLayout layoutNoQuote, loadingLayout;
    private TextView textViewNoQuote;
    /**
     * Offset of the next page to request; it is advanced by 10 as soon as each request is started,
     * not when the reply arrives.
     */
    private int lastFetched;
    Activity titleChange;
    private View footer;
    /**
     * Set once a reply holds fewer rows than were asked for; after that the scroll listener
     * requests no more pages.
     */
    private boolean isLast;
    private String deviceID;
    private DBFunctions dbFunctions = new DBFunctions();
    /**
     * Scratch drawables that getView and the like animations overwrite each time, held only until
     * they are set on a button.
     */
    private Drawable likeImage, tempImage;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);
        listViewFavQuotes = (ListView) view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = (RelativeLayout) view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = (TextView) view.findViewById(R.id.textview_no_fav_quote);
        // The footer is added as not selectable so it can't be tapped, and it is hidden once the
        // last page arrives.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewFavQuotes.addFooterView(footer, null, false);
        deviceID = Constants.getDeviceID(getContext());
        layoutNoQuote.setVisibility(View.GONE);

        // The first page covers offsets 0 to 9, after which lastFetched points at 10 for the
        // scroll listener.
        lastFetched = 0;
        getTrendingQuotes(lastFetched, 10, true);
        lastFetched += 10;

        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once scrolling stops at the end of the list
                if (scrollState==SCROLL_STATE_IDLE)
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1 && !isLast){
                        // getCount includes the footer, so the end counts as reached when the
                        // footer's position is visible. Example: 10 quotes plus the footer give a
                        // count of 11, so the end is position 10.
                        getTrendingQuotes(lastFetched, 10, false);
                        lastFetched += 10;
                    }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * The second argument is used as the number of rows to fetch, not an end offset. Only a call
     * with _firstTry set, or any call while the first has failed, creates and attaches the
     * adapter; every other call appends to it.
     */
    public void getTrendingQuotes(int _from, int _count, boolean _firstTry) {
        // Local task class so it can read _firstTry. It keeps from and count to test for the last
        // page and to roll back lastFetched.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // The raw reply text is handed to onPostExecute, which treats null or an empty
                // string as no quotes.
                return dbFunctions.getTrending(from, count, 2, deviceID);
            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the page was left has no screen to fill.
                if (getContext() == null) return;
                myJSON = result;
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray movie_data = jsonObj.getJSONArray("fav_quotes");
                        // This list becomes the adapter's backing list only when the adapter is
                        // created below. Otherwise rows are added through the existing adapter and
                        // this list is not attached to anything.
                        arrayOfFavoriteQuotes = new ArrayList<FavoriteQuotesListItem>();
                        // A short page marks the end. Asking for 10 and receiving 7 sets isLast
                        // and hides the footer. A page of exactly 10 keeps paging on, so if
                        // nothing more exists the next request returns 0 rows and ends it then.
                        if (movie_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // A null adapter here means no earlier page was parsed, so a later page
                        // can still create and attach it.
                        if (_firstTry || favoriteQuotesAdapter == null) {
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }

                        layoutNoQuote.setVisibility(View.GONE);

                        for (int j = 0; j < movie_data.length(); j++) {
                            String name1 = movie_data.getJSONObject(j).getString("Name1");
                            String ID = movie_data.getJSONObject(j).getString("MovieID");
                            String quote = movie_data.getJSONObject(j).getString("Text");
                            String qid = movie_data.getJSONObject(j).getString("QID");
                            String URL = movie_data.getJSONObject(j).getString("URL");
                            String likeCount = movie_data.getJSONObject(j).getString("LikeCount");
                            boolean isLikedb;
                            // Any isLiked value other than the string "0" counts as liked.
                            if (movie_data.getJSONObject(j).getString("isLiked").equals("0"))
                                isLikedb = false;
                            else isLikedb = true;
                            FavoriteQuotesListItem favoriteQuotesListItem = new FavoriteQuotesListItem(ID, name1, qid, quote, likeCount, URL, isLikedb);

                            favoriteQuotesAdapter.add(favoriteQuotesListItem);
                            favoriteQuotesAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The next scroll to the end asks for this page again.
                        lastFetched = from;
                    }
                } else {
                    // Shown for a null or empty reply on any page, not only the first.
                    layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // The loading panel is hidden after every reply, whether it parsed, failed or was
                // empty.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    private void startMovieIntent(View v) {
        // The clicked view's parent is a row child, so its position in the list identifies the
        // item. This reads the row's current position rather than an item captured when the row
        // was bound.
        int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
        FavoriteQuotesListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
        Intent intent = new Intent(getContext(), ActivityMovie.class);
        intent.putExtra("MOVIE_ID", tempListItem.movieID);
        startActivity(intent);
    }

    /**
     * Sends one like or unlike for a single item and writes the server's new count back into it.
     * An AsyncTask instance runs only once, so every tap builds a new one.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        String result, itemType, likeType;
        FavoriteQuotesListItem favoriteQuotesListItem;

        public FavQuoteTask(FavoriteQuotesListItem _favoriteQuotesListItem, String _itemType) {
            favoriteQuotesListItem = _favoriteQuotesListItem;
            itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {
            try {
                // likeType is the task's own. It is set here on the worker thread and read again
                // in onPostExecute.
                likeType = like[0];

                // On success the returned text becomes the item's new like count once newlines are
                // stripped; the literal "error" marks a failure.
                result = dbFunctions.setLikeFav(deviceID, likeType, String.valueOf(2), favoriteQuotesListItem.quoteID);

                if (!result.equals("error"))
                    result = result.replace("\n", "");
            } catch (Exception e) {
                // After an exception result stays null, which onPostExecute handles as a failure.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request changes nothing; the redraw puts back the heart the tap changed.
            if (result == null || result.equals("error")) { favoriteQuotesAdapter.notifyDataSetChanged(); return; }
            // Only "1" and "0" change the flag, while the count is replaced either way.
            if (likeType.equals("1")) {
                favoriteQuotesListItem.isLiked = true;
            } else if (likeType.equals("0")) {
                favoriteQuotesListItem.isLiked = false;
            }
            favoriteQuotesListItem.likeCount = result;
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * getView inflates its own row layout, so the constructor passes 0 as the resource.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoriteQuotesListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoriteQuotesListItem> favoriteQuotesInput) {
            super(context, 0, favoriteQuotesInput);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteQuotesListItem favoriteQuotesListItem = getItem(position);
            // Recycled rows are reused. Every text, image and listener below is set again on each
            // call, so nothing from the row's previous item remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_quotes, parent, false);
            }
            TextView txtFavTitle = (TextView) convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtFavQuote = (TextView) convertView.findViewById(R.id.txtFavQuote);
            TextView txtFavLikeCount = (TextView) convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imgFavQuotePoster = (ImageView) convertView.findViewById(R.id.imageViewFavQuotePoster);
            ImageButton imgFavItemLike = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The poster is loaded by movie ID, with a placeholder shown while it loads.
            Picasso.with(getContext())
                    .load("http://moviequotes.example/replikler/en/img/thumbnail/" + favoriteQuotesListItem.movieID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgFavQuotePoster);

            txtFavTitle.setText(favoriteQuotesListItem.name1);
            txtFavQuote.setText(favoriteQuotesListItem.text);
            txtFavLikeCount.setText(favoriteQuotesListItem.likeCount);

            // The heart follows the item's stored flag. Because FavQuoteTask redraws the list, a
            // failed request puts the heart back from this flag.
            if (favoriteQuotesListItem.isLiked) {
                likeImage = getResources().getDrawable(R.drawable.heart);
            }
            else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgFavItemLike.setImageDrawable(likeImage);

            // Both the title and the poster open the movie screen.
            txtFavTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v);
                }
            });
            imgFavQuotePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v);
                }
            });
            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoriteQuotesListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
                    // The shared text is the quote, the movie name and a fixed app link.
                    String shareBody = tempListItem.text + " - " + tempListItem.name1 + " https://link.example/moviequotes";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });
            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second child of the like button's parent layout receives the new heart
                    // image.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);
                    // The item captured here is the one bound in this getView call. The task is
                    // built now but runs only when one of the animations ends.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoriteQuotesListItem, "notheader");

                    // Grows from zero to full size around its centre in 200 ms. When it ends the
                    // heart is shown as liked and the request is sent with "1".
                    final ScaleAnimation likeAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The image changes before the server replies; FavQuoteTask's redraw
                            // later sets it again from the item's flag.
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Mirror of the like animation: it shrinks to zero, then sends "0" and shows
                    // the empty heart.
                    final ScaleAnimation dislikeAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The stored flag picks the direction, so a tap toggles from the item's
                    // current state.
                    if (favoriteQuotesListItem.isLiked) {
                        imgFavItemLike.startAnimation(dislikeAnimation);
                    }
                    else {
                        imgFavItemLike.startAnimation(likeAnimation);
                    }
                }
            });

            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the full quote and the movie name in a dialog with no title bar.
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_quote);
                    TextView txtDialogQuote = (TextView) dialog.findViewById(R.id.txtDialogQuote);
                    TextView txtDialogName1 = (TextView) dialog.findViewById(R.id.txtDialogName1);
                    txtDialogName1.setText(favoriteQuotesListItem.name1);
                    txtDialogQuote.setText(favoriteQuotesListItem.text);
                    dialog.show();
                }
            });
            return convertView;
        }
    }
}
