package com.valtevik.moviequotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.QuoteServer;

/**
 * Starts the replacement server on a free port for each test, points the app at it and gives the
 * device an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEVICE = "device-1";
    QuoteServer server;
    DBFunctions db = new DBFunctions();

    @Before
    public void setUp() throws Exception {
        server = QuoteServer.start(0);
        serverOn(true);
        Constants.isPurchased = false;
        Constants.showIntersitial = true;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Points the app at its server, or at a closed port of this machine, where every request fails. */
    void serverOn(boolean on) {
        Constants.serverURL = "http://localhost:" + (on ? server.port() : 1) + "/";
    }

    /**
     * Runs the actions while the app's background tasks, which run one at a time, wait; then lets
     * them all finish.
     */
    static void withTasksHeld(Runnable actions) throws InterruptedException {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        actions.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        hold.countDown();
        settle();
    }

    /** Lets animations end, waits until the tasks so far have posted their results, and runs those. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock, until the server's answers have arrived. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean filled(ListView list, int rows) {
        return list.getAdapter() != null && list.getAdapter().getCount() >= rows;
    }

    static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Scrolls to the end and stops there, as a reader does. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Lets the drawer settle: the host draws frames, which Robolectric leaves to the test. */
    static void drawFrames(Activity activity) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static ActivityHome startHome() throws InterruptedException {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ListView quotes = home.findViewById(R.id.homeListView);
        waitFor(() -> filled(quotes, 5));
        return home;
    }

    static Fragment openPage(ActivityHome home, int position) {
        clickRow(home.findViewById(R.id.lw_Menu), position);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    static ListView tabList(Fragment page, int tab, int listId) throws InterruptedException {
        waitFor(() -> page.getChildFragmentManager().getFragments().size() == 2);
        return page.getChildFragmentManager().getFragments().get(tab).getView().findViewById(listId);
    }

    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
