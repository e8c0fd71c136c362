package com.valtevik.moviequotes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.ListItems.MainListItem;
import com.valtevik.moviequotes.ListItems.SlideMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.QuoteServer;

/**
 * Starts the app as the launcher does, with Robolectric as its host and the replacement server of
 * stubs/ as its backend, and prints what the home screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        QuoteServer server = QuoteServer.start(0);
        Constants.serverURL = "http://localhost:" + server.port() + "/";
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        ListView quotes = activity.findViewById(R.id.homeListView);
        AppTest.waitFor(() -> quotes.getAdapter() != null);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView menu = activity.findViewById(R.id.lw_Menu);
        for (int i = menu.getHeaderViewsCount(); i < menu.getCount(); i++) {
            System.out.println("Drawer: " + ((SlideMenuItem) menu.getItemAtPosition(i)).getTitle());
        }
        for (int i = 0; i < quotes.getAdapter().getCount() - quotes.getFooterViewsCount(); i++) {
            MainListItem item = (MainListItem) quotes.getItemAtPosition(i);
            System.out.println("Quote: \"" + item.text + "\" - " + item.name1 + " (" + item.likeCount + " likes)");
        }
        server.stop();
    }
}
