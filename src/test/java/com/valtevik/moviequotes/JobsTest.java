/*
 * Drives whole screens under Robolectric against the QuoteServer that AppTest starts. Each test
 * builds an activity and polls the main looper until list adapters fill from the server. It then
 * taps rows and views, and checks both the UI and the server's state by calling DBFunctions
 * directly. withTasksHeld blocks the serial AsyncTask executor so two taps queue before either
 * request runs, which is how overlapping likes are tested. serverOn(false) sends requests to a
 * closed port to exercise failure paths.
 */
package com.valtevik.moviequotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.ListItems.FavoriteQuotesListItem;
import com.valtevik.moviequotes.ListItems.MainListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * One test for each thing the app does, each from the app's own start against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTest {

    /**
     * Checks the cold start: drawer rows, the first quotes, the title, the visible banner, the
     * analytics screen log, and that registration saved a token the server now reports as on.
     */
    @Test
    public void startShowsDrawerHomeBannerAndRegisters() throws Exception {
        ActivityHome home = startHome();

        ListView menu = home.findViewById(R.id.lw_Menu);
        // The drawer has seven rows; row 2 is Favorites and row 6 is About, and the openPage
        // indices in later tests rely on this order.
        assertEquals(7, menu.getCount());
        assertEquals("Favorites", ((TextView) ((ViewGroup) row(menu, 2)).getChildAt(1)).getText().toString());
        assertEquals("About", ((TextView) ((ViewGroup) row(menu, 6)).getChildAt(1)).getText().toString());
        ListView quotes = home.findViewById(R.id.homeListView);
        assertEquals("Every light I ever kept burning was for somebody who never came home.",
                ((MainListItem) quotes.getItemAtPosition(0)).text);
        assertEquals("Movie Quotes", home.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
        // ShadowLog captures android.util.Log output, so the screen hit is found as a message
        // containing "Main~Main" under the tag "Analytics".
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("Main~Main")));

        SharedPreferences prefs = home.getSharedPreferences("RegDetails", 0);
        // RegisterApp runs on a worker thread, so the preferences are polled; both keys are
        // written in one commit, so appVersion being present means regID is too.
        waitFor(() -> prefs.contains("appVersion"));
        assertEquals(1, prefs.getInt("appVersion", 0));
        // Asking the server with the saved regID proves that updateToken(regid, "1") reached it.
        assertEquals("{\"State\":[{\"State\":\"1\"}]}", db.getNotificationState(prefs.getString("regID", "")));
    }

    @Test
    public void homeLikesSharesOpensMovieAndPages() throws Exception {
        ActivityHome home = startHome();
        ListView quotes = home.findViewById(R.id.homeListView);

        row(quotes, 0).findViewById(R.id.imgMainItemLike).performClick();
        // The like goes through the server, so the count is polled. The server afterward reports
        // the first daily quote with one like, liked by this device.
        waitFor(() -> "1".equals(((MainListItem) quotes.getItemAtPosition(0)).likeCount));
        assertEquals(R.drawable.heart, resId(((ImageView) row(quotes, 0).findViewById(R.id.imgMainItemLike)).getDrawable()));
        assertTrue(db.getDailyQuotes(0, 1, DEVICE).contains("\"LikeCount\":\"1\",\"isLiked\":\"1\""));

        row(quotes, 1).findViewById(R.id.imgMainItemShare).performClick();
        // The shared text is the quote, a dash, the movie title and a fixed link, wrapped in a
        // chooser intent.
        assertEquals("You don't leave a street like this. It leaves you, one winter at a time. - Winter on Harrow Street https://goo.gl/Bi2o4D",
                chosen(shadowOf(home).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        row(quotes, 2).findViewById(R.id.txtMainItemName1).performClick();
        // Tapping a row's movie name starts an activity that carries the movie ID as the MOVIE_ID
        // extra; row 2 belongs to movie 3.
        assertEquals("3", shadowOf(home).getNextStartedActivity().getStringExtra("MOVIE_ID"));

        // An unlike and a like that overlap each keep their own request.
        withTasksHeld(() -> {
            // Both taps are made while the executor is blocked, so both requests queue before
            // either answers. Each row must still end in its own state: row 0 unliked, since it
            // was liked above, and row 1 liked.
            row(quotes, 0).findViewById(R.id.imgMainItemLike).performClick();
            row(quotes, 1).findViewById(R.id.imgMainItemLike).performClick();
        });
        assertFalse(((MainListItem) quotes.getItemAtPosition(0)).isLiked);
        assertTrue(((MainListItem) quotes.getItemAtPosition(1)).isLiked);

        // A like that fails changes nothing.
        serverOn(false);
        // With the server off, the request answers "error". settle waits for it, and the count
        // must stay 0 with the heartnot icon.
        row(quotes, 2).findViewById(R.id.imgMainItemLike).performClick();
        settle();
        assertEquals("0", ((MainListItem) quotes.getItemAtPosition(2)).likeCount);
        assertEquals(R.drawable.heartnot, resId(((ImageView) row(quotes, 2).findViewById(R.id.imgMainItemLike)).getDrawable()));
        serverOn(true);

        // Scrolling to the end and going idle requests more rows, and the list must reach at least
        // 11, with row 9 holding the expected quote.
        scrollToEnd(quotes);
        waitFor(() -> filled(quotes, 11));
        assertEquals("Even embers remember they were a fire.", ((MainListItem) quotes.getItemAtPosition(9)).text);
    }

    /**
     * Drawer navigation: each page closes the drawer, sets its title, and marks its row with red
     * text and the red icon. The previously marked row returns to black with its plain icon.
     */
    @Test
    public void drawerOpensPagesMarksRowAndBackReturnsHome() throws Exception {
        ActivityHome home = startHome();
        ListView menu = home.findViewById(R.id.lw_Menu);
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        // Opened without animation so the row can be clicked at once.
        drawer.openDrawer(menu, false);

        assertTrue(openPage(home, 4) instanceof FragmentCategory);
        // The drawer finishes closing only when frames are drawn.
        drawFrames(home);
        assertFalse(drawer.isDrawerOpen(menu));
        assertEquals("Categories", home.getSupportActionBar().getTitle());
        TextView categories = (TextView) ((ViewGroup) row(menu, 4)).getChildAt(1);
        assertEquals(Color.RED, categories.getCurrentTextColor());
        assertEquals(R.drawable.categories_red, resId(((ImageView) ((ViewGroup) row(menu, 4)).getChildAt(0)).getDrawable()));

        assertTrue(openPage(home, 5) instanceof FragmentNotification);
        assertEquals(Color.BLACK, categories.getCurrentTextColor());
        assertEquals(R.drawable.categories, resId(((ImageView) ((ViewGroup) row(menu, 4)).getChildAt(0)).getDrawable()));
        assertEquals("Notifications", home.getSupportActionBar().getTitle());

        // Home, and then a page under it on the stack, each come on top.
        assertTrue(openPage(home, 1) instanceof FragmentHome);
        assertTrue(openPage(home, 4) instanceof FragmentCategory);

        // Back must leave no back stack entries and exactly one fragment, FragmentHome, so opening
        // Home and then a page above it did not stack a second home.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, home.getSupportFragmentManager().getFragments().size());
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof FragmentHome);

        // Back also clears the page's row and drawer title, and that page opens again.
        assertEquals(Color.BLACK, categories.getCurrentTextColor());
        assertEquals(R.drawable.categories, resId(((ImageView) ((ViewGroup) row(menu, 4)).getChildAt(0)).getDrawable()));
        // Opening and closing the drawer again must restore the app title, not the last page's
        // title.
        drawFrames(home);
        drawer.openDrawer(menu, false);
        drawer.closeDrawer(menu, false);
        assertEquals("Movie Quotes", home.getSupportActionBar().getTitle());
        // The same page must open again after back, so the row's marked state did not block it.
        assertTrue(openPage(home, 4) instanceof FragmentCategory);
    }

    /**
     * Favorites: before the app starts, this device favorites movie 5 (item type 1) and quotes 7
     * and 8 (item type 2); the test then checks both tabs.
     */
    @Test
    public void favoritesListMoviesAndQuotesAndUnlike() throws Exception {
        db.setLikeFav(DEVICE, "1", "1", "5");
        db.setLikeFav(DEVICE, "1", "2", "7");
        db.setLikeFav(DEVICE, "1", "2", "8");
        ActivityHome home = startHome();
        Fragment page = openPage(home, 2);
        assertTrue(page instanceof FragmentFavType);

        // tabList waits until both child fragments exist; tab 0 holds the movies and tab 1 the
        // quotes, as FragmentFavType builds them.
        ListView movies = tabList(page, 0, R.id.listViewFavoriteMovies);
        waitFor(() -> filled(movies, 1));
        assertEquals("Paper Crowns", ((TextView) row(movies, 0).findViewById(R.id.txtFavMovieName1)).getText().toString());
        clickRow(movies, 0);
        assertEquals("5", shadowOf(home).getNextStartedActivity().getStringExtra("MOVIE_ID"));

        ListView quotes = tabList(page, 1, R.id.listViewFavoriteQuotes);
        waitFor(() -> filled(quotes, 2));
        // Tapping a favorite quote's text opens a dialog that shows the full quote.
        row(quotes, 0).findViewById(R.id.txtFavQuote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Salt keeps the fish. Silence keeps the family.",
                ((TextView) dialog.findViewById(R.id.txtDialogQuote)).getText().toString());

        // Row 0 starts liked because it is a favorite, so this tap unlikes it and its count falls
        // to 0.
        row(quotes, 0).findViewById(R.id.imageViewFavQuoteLike).performClick();
        waitFor(() -> "0".equals(((FavoriteQuotesListItem) quotes.getItemAtPosition(0)).likeCount));
        assertFalse(((FavoriteQuotesListItem) quotes.getItemAtPosition(0)).isLiked);

        // A like and an unlike that overlap each keep their own request.
        withTasksHeld(() -> {
            // Row 0 is liked again and row 1 unliked, both while held. Afterward the server no
            // longer lists quote 8 among the favorites, so row 1's request reached it.
            row(quotes, 0).findViewById(R.id.imageViewFavQuoteLike).performClick();
            row(quotes, 1).findViewById(R.id.imageViewFavQuoteLike).performClick();
        });
        assertTrue(((FavoriteQuotesListItem) quotes.getItemAtPosition(0)).isLiked);
        assertFalse(((FavoriteQuotesListItem) quotes.getItemAtPosition(1)).isLiked);
        assertFalse(db.getFavorites(0, 10, 2, DEVICE).contains("\"QID\":\"8\""));
    }

    /**
     * Trending: a second device likes quote 9 and movie 8, so each has one like and ranks first in
     * its tab.
     */
    @Test
    public void trendingPutsMostLikedFirst() throws Exception {
        db.setLikeFav("device-2", "1", "2", "9");
        db.setLikeFav("device-2", "1", "1", "8");
        ActivityHome home = startHome();
        Fragment page = openPage(home, 3);
        assertTrue(page instanceof FragmentTrending);

        ListView movies = tabList(page, 0, R.id.listViewFavoriteMovies);
        waitFor(() -> filled(movies, 10));
        View first = row(movies, 0);
        assertEquals("North of the River", ((TextView) first.findViewById(R.id.txtFavMovieName1)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.txtMovieFavCount)).getText().toString());
        // The icon stays favoritenot because the like came from device-2, not from this device.
        assertEquals(R.drawable.favoritenot, resId(((ImageView) first.findViewById(R.id.imgMovieFavorite)).getDrawable()));

        ListView quotes = tabList(page, 1, R.id.listViewFavoriteQuotes);
        waitFor(() -> filled(quotes, 10));
        FavoriteQuotesListItem top = (FavoriteQuotesListItem) quotes.getItemAtPosition(0);
        assertEquals("9", top.quoteID);
        assertEquals("1", top.likeCount);

        // This device's like lifts quote 9 to two likes, and the share that follows carries that
        // quote's text and title.
        row(quotes, 0).findViewById(R.id.imageViewFavQuoteLike).performClick();
        waitFor(() -> "2".equals(((FavoriteQuotesListItem) quotes.getItemAtPosition(0)).likeCount));
        row(quotes, 0).findViewById(R.id.imageViewFavQuoteShare).performClick();
        assertTrue(chosen(shadowOf(home).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("A promise is just a thread until somebody pulls it tight. - The Weaver's Promise"));

        // An unlike and a like that overlap each keep their own request.
        withTasksHeld(() -> {
            // Same held pair as on the home list: row 0, just liked, is unliked, and row 1 is
            // liked, each by its own request.
            row(quotes, 0).findViewById(R.id.imageViewFavQuoteLike).performClick();
            row(quotes, 1).findViewById(R.id.imageViewFavQuoteLike).performClick();
        });
        assertFalse(((FavoriteQuotesListItem) quotes.getItemAtPosition(0)).isLiked);
        assertTrue(((FavoriteQuotesListItem) quotes.getItemAtPosition(1)).isLiked);
    }

    /**
     * Categories: an answer to a page left before it arrives must be dropped. A fresh open then
     * lists categories, a category opens its movies a page at a time, and a movie row opens the
     * movie.
     */
    @Test
    public void categoriesOpenTheirMoviesInPagesAndAMovie() throws Exception {
        ActivityHome home = startHome();
        // The answer to a page left before it arrives is let go.
        withTasksHeld(() -> {
            openPage(home, 4);
            home.onBackPressed();
        });

        Fragment page = openPage(home, 4);
        ListView categories = page.getView().findViewById(R.id.categoriesListView);
        waitFor(() -> filled(categories, 3));

        clickRow(categories, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("category_ID"));
        // Robolectric only records started activities, so the recorded intent is used to build
        // ActivityMoviesByCategory by hand.
        ActivityMoviesByCategory byCategory = Robolectric.buildActivity(ActivityMoviesByCategory.class, intent).setup().get();
        assertEquals("Drama", byCategory.getSupportActionBar().getTitle());
        ListView movies = byCategory.findViewById(R.id.moviesListView);
        // The test expects 11 rows first. After a scroll the trailing row (index 10) is visible.
        // Once the next load brings 12 rows, the new trailing row (index 11) is GONE.
        waitFor(() -> filled(movies, 11));
        assertEquals(11, movies.getCount());
        scrollToEnd(movies);
        assertEquals(View.VISIBLE, row(movies, 10).getVisibility());
        waitFor(() -> filled(movies, 12));
        scrollToEnd(movies);
        assertEquals(View.GONE, row(movies, 11).getVisibility());

        // Row 3 of category 1 must start ActivityMovie for movie 4.
        clickRow(movies, 3);
        Intent movie = shadowOf(byCategory).getNextStartedActivity();
        assertEquals(ActivityMovie.class.getName(), movie.getComponent().getClassName());
        assertEquals("4", movie.getStringExtra("MOVIE_ID"));
    }

    /**
     * Notifications: the switch shows the server's state for this device's token and writes
     * changes back to the server.
     */
    @Test
    public void notificationSwitchFollowsAndSetsServerState() throws Exception {
        ActivityHome home = startHome();
        SharedPreferences prefs = home.getSharedPreferences("RegDetails", 0);
        waitFor(() -> prefs.contains("regID"));
        String token = prefs.getString("regID", "");
        // Set off and then on directly, so the server holds "1" for this token before the page
        // opens.
        db.updateToken(token, "0");
        db.updateToken(token, "1");

        Switch state = openPage(home, 5).getView().findViewById(R.id.switchNotification);
        // The switch is set from the server's answer, which arrives later, so it is polled.
        waitFor(state::isChecked);
        // Turning the switch off must reach the server as "0".
        state.setChecked(false);
        waitFor(() -> db.getNotificationState(token).contains("\"0\""));

        // A change made just before the page is left still reaches the server.
        withTasksHeld(() -> {
            // The change is queued behind the held executor and the page is left before it runs;
            // the server must still end at "1".
            state.setChecked(true);
            home.onBackPressed();
        });
        assertTrue(db.getNotificationState(token).contains("\"1\""));
    }

    @Test
    public void aboutOpensFromTheDrawer() throws Exception {
        ActivityHome home = startHome();
        Fragment about = openPage(home, 6);
        assertTrue(about instanceof FragmentAbout);
        // "1.0" is the test build's versionName, read by FragmentAbout from the package manager.
        assertEquals("1.0", ((TextView) about.getView().findViewById(R.id.txtAboutVersion)).getText().toString());
    }

    @Test
    public void searchListsHighlightedMatchesAndOpensMovie() throws Exception {
        ActivityHome home = startHome();
        // Tapping the search menu item sets the activity's isSearch flag.
        shadowOf(home).clickMenuItem(R.id.search);
        assertTrue(home.isSearch);

        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName()).putExtra(SearchManager.QUERY, "the");
        // The manifest must route ACTION_SEARCH for this package to ActivitySearchable.
        assertEquals(ActivitySearchable.class.getName(), home.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        ActivitySearchable searchable = Robolectric.buildActivity(ActivitySearchable.class, search).setup().get();
        ListView results = searchable.findViewById(R.id.resultListView);
        waitFor(() -> filled(results, 11));
        assertEquals(11, results.getCount());
        CharSequence title = ((TextView) row(results, 0).findViewById(R.id.txtSearchMovieTitle)).getText();
        assertEquals("The Lighthouse Keeper's Daughter", title.toString());
        // One span in the title: "the" appears once in "The Lighthouse Keeper's Daughter", matched
        // regardless of case, at index 0.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), Object.class).length);

        CharSequence quote = ((TextView) row(results, 1).findViewById(R.id.txtSearchMovieQuote)).getText();
        // Row 1's quote carries two highlight spans, so the query matches twice in it.
        assertEquals(2, ((Spanned) quote).getSpans(0, quote.length(), Object.class).length);

        clickRow(results, 1);
        Intent movie = shadowOf(searchable).getNextStartedActivity();
        assertEquals("3", movie.getStringExtra("MOVIE_ID"));
        // The query travels as SEARCH_TEXT, so the movie screen highlights it too, as the two
        // spans in its quote row show.
        assertEquals("the", movie.getStringExtra("SEARCH_TEXT"));
        ActivityMovie activityMovie = Robolectric.buildActivity(ActivityMovie.class, movie).setup().get();
        ListView quotes = activityMovie.findViewById(R.id.lstMovieQuotes);
        waitFor(() -> filled(quotes, 2));
        quote = ((TextView) row(quotes, 1).findViewById(R.id.list_item_quote)).getText();
        assertEquals(2, ((Spanned) quote).getSpans(0, quote.length(), Object.class).length);
    }

    /**
     * Movie screen: the header, the quotes, toggling the favorite, the poster, the quote bar with
     * like and share, and the up button.
     */
    @Test
    public void movieShowsHeaderQuotesAndTogglesLikeFavouriteAndPoster() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMovie.class).putExtra("MOVIE_ID", "6");
        ActivityMovie movie = Robolectric.buildActivity(ActivityMovie.class, intent).setup().get();
        ListView quotes = movie.findViewById(R.id.lstMovieQuotes);
        waitFor(() -> filled(quotes, 2));
        assertEquals("The Glass Orchard", movie.getSupportActionBar().getTitle());
        assertEquals("2015", ((TextView) movie.findViewById(R.id.txtMovieYear)).getText().toString());
        // AppTest sets the flag to true before each test, so false here shows that opening the
        // movie consumed it.
        assertFalse(Constants.showIntersitial);

        TextView favCount = movie.findViewById(R.id.txtMovieFavCount);
        ImageView favIcon = movie.findViewById(R.id.imgMovieFavorite);
        assertEquals("0", favCount.getText().toString());
        // Each tap toggles the favorite through the server: the count goes to 1 with the favorite
        // icon, then back to 0 with favoritenot.
        favIcon.performClick();
        waitFor(() -> "1".equals(favCount.getText().toString()));
        assertEquals(R.drawable.favorite, resId(favIcon.getDrawable()));
        favIcon.performClick();
        waitFor(() -> "0".equals(favCount.getText().toString()));
        assertEquals(R.drawable.favoritenot, resId(favIcon.getDrawable()));

        ImageView poster = movie.findViewById(R.id.imgMoviePoster);
        // Tapping the poster switches its scale type to FIT_CENTER.
        poster.performClick();
        assertEquals(ImageView.ScaleType.FIT_CENTER, poster.getScaleType());

        // Tapping a quote opens its share and like bar. The text is plain, with no spans, because
        // no search text was passed.
        clickRow(quotes, 1);
        View quoteRow = row(quotes, 1);
        assertEquals(View.VISIBLE, quoteRow.findViewById(R.id.lytShareLike).getVisibility());
        CharSequence text = ((TextView) quoteRow.findViewById(R.id.list_item_quote)).getText();
        assertFalse(text instanceof Spanned);

        quoteRow.findViewById(R.id.btnLike).performClick();
        waitFor(() -> "1".equals(((TextView) row(quotes, 1).findViewById(R.id.imgLikeCount)).getText().toString()));
        assertEquals(R.drawable.heart, resId(((ImageView) row(quotes, 1).findViewById(R.id.btnLike)).getDrawable()));
        // The like's redraw keeps the bar open; a second tap on the quote closes it.
        assertEquals(View.VISIBLE, row(quotes, 1).findViewById(R.id.lytShareLike).getVisibility());

        row(quotes, 1).findViewById(R.id.btnShare).performClick();
        assertEquals("An orchard of glass grows only what you are brave enough to look at. - The Glass Orchard https://goo.gl/Bi2o4D",
                chosen(shadowOf(movie).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        // The second tap on the same quote hides the bar.
        clickRow(quotes, 1);
        assertEquals(View.GONE, row(quotes, 1).findViewById(R.id.lytShareLike).getVisibility());

        // The up button finishes the activity.
        shadowOf(movie).clickMenuItem(android.R.id.home);
        assertTrue(movie.isFinishing());
    }
}
