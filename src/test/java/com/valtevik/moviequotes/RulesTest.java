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
import android.widget.ListView;
import android.widget.TextView;

import com.valtevik.moviequotes.Functions.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.QuoteServer;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void emptyAnswersShowTheirNoResultPanels() throws Exception {
        Fragment page = openPage(startHome(), 2);
        ListView favMovies = tabList(page, 0, R.id.listViewFavoriteMovies);
        View moviePanel = page.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.panel_no_fav_movie);
        View quotePanel = page.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.panel_no_fav_quote);
        waitFor(() -> moviePanel.getVisibility() == View.VISIBLE && quotePanel.getVisibility() == View.VISIBLE);
        assertNull(favMovies.getAdapter());

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "xylophone");
        ActivitySearchable searchable = Robolectric.buildActivity(ActivitySearchable.class, search).setup().get();
        View panel = searchable.findViewById(R.id.panel_no_search_result);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("No movies or quotes containing \"xylophone\"",
                ((TextView) searchable.findViewById(R.id.textview_no_search_result)).getText().toString());
    }

    @Test
    public void failedFavouriteLeavesTheStoredStateAsItWas() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMovie.class).putExtra("MOVIE_ID", "2");
        ActivityMovie movie = Robolectric.buildActivity(ActivityMovie.class, intent).setup().get();
        TextView favCount = movie.findViewById(R.id.txtMovieFavCount);
        waitFor(() -> "0".equals(favCount.getText().toString()));

        server.stop();
        movie.findViewById(R.id.imgMovieFavorite).performClick();
        waitFor(() -> "error".equals(favCount.getText().toString()));

        server = QuoteServer.start(0);
        Constants.serverURL = "http://localhost:" + server.port() + "/";
        movie.findViewById(R.id.imgMovieFavorite).performClick();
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
