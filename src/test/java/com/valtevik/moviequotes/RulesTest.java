package com.valtevik.moviequotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.ListItems.FavoriteMoviesListItem;
import com.valtevik.moviequotes.ListItems.FavoriteQuotesListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void emptyAnswersShowTheirNoResultPanels() throws Exception {
        Fragment page = openPage(startHome(), 2);
        ListView favMovies = tabList(page, 0, R.id.listViewFavoriteMovies);
        ListView favQuotes = tabList(page, 1, R.id.listViewFavoriteQuotes);
        View moviePanel = page.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.panel_no_fav_movie);
        View quotePanel = page.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.panel_no_fav_quote);
        waitFor(() -> moviePanel.getVisibility() == View.VISIBLE && quotePanel.getVisibility() == View.VISIBLE);
        assertNull(favMovies.getAdapter());

        // Favourites made since come in on the next pages, and a page that fails is asked for again.
        for (int i = 1; i <= 11; i++) {
            db.setLikeFav(DEVICE, "1", "1", String.valueOf(i));
            db.setLikeFav(DEVICE, "1", "2", String.valueOf(i));
        }
        serverOn(false);
        scrollToEnd(favMovies);
        scrollToEnd(favQuotes);
        settle();
        serverOn(true);
        scrollToEnd(favMovies);
        scrollToEnd(favQuotes);
        settle();
        assertEquals("The Long Goodbye Road", ((FavoriteMoviesListItem) favMovies.getItemAtPosition(0)).name1);
        assertEquals("11", ((FavoriteQuotesListItem) favQuotes.getItemAtPosition(0)).quoteID);
        assertEquals(View.GONE, moviePanel.getVisibility());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "xylophone");
        ActivityController<ActivitySearchable> controller = Robolectric.buildActivity(ActivitySearchable.class, search).setup();
        ActivitySearchable searchable = controller.get();
        View panel = searchable.findViewById(R.id.panel_no_search_result);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("No movies or quotes containing \"xylophone\"",
                ((TextView) searchable.findViewById(R.id.textview_no_search_result)).getText().toString());

        // A next query with results hides the panel again.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "the"));
        ListView results = searchable.findViewById(R.id.resultListView);
        waitFor(() -> filled(results, 11));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void failedFavouriteAndLikeLeaveTheStoredStateAsItWas() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMovie.class).putExtra("MOVIE_ID", "2");
        ActivityMovie movie = Robolectric.buildActivity(ActivityMovie.class, intent).setup().get();
        TextView favCount = movie.findViewById(R.id.txtMovieFavCount);
        ImageView favIcon = movie.findViewById(R.id.imgMovieFavorite);
        ListView quotes = movie.findViewById(R.id.lstMovieQuotes);
        waitFor(() -> "0".equals(favCount.getText().toString()) && filled(quotes, 2));

        serverOn(false);
        favIcon.performClick();
        clickRow(quotes, 1);
        row(quotes, 1).findViewById(R.id.btnLike).performClick();
        settle();
        assertEquals("0", favCount.getText().toString());
        assertEquals(R.drawable.favoritenot, resId(favIcon.getDrawable()));
        assertEquals("0", ((TextView) row(quotes, 1).findViewById(R.id.imgLikeCount)).getText().toString());
        assertEquals(R.drawable.heartnot, resId(((ImageView) row(quotes, 1).findViewById(R.id.btnLike)).getDrawable()));

        serverOn(true);
        favIcon.performClick();
        // Still not a favourite, so the second tap adds it rather than removing it.
        waitFor(() -> "1".equals(favCount.getText().toString()));
    }

    @Test
    public void offlineStartOpensTheNoConnectionScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityNoConnection.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(ActivityNoConnection.class, next).setup();
        // Back on the home screen, its action bar items still work without the drawer.
        shadowOf(home).clickMenuItem(R.id.search);
        assertTrue(home.isSearch);
    }

    @Test
    public void purchasedStartRemovesTheBannerAndItsSpace() throws Exception {
        Constants.isPurchased = true;
        ActivityHome home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        View container = home.findViewById(R.id.container);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin);
    }

    @Test
    public void onlyAStaleRegistrationRegistersAgain() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
        prefs.edit().putString("regID", "current").putInt("appVersion", 1).commit();
        startHome();
        assertEquals("current", prefs.getString("regID", ""));

        prefs.edit().putString("regID", "stale").putInt("appVersion", 0).commit();
        startHome();
        waitFor(() -> prefs.getInt("appVersion", 0) == 1);
        assertNotEquals("stale", prefs.getString("regID", ""));
    }
}
