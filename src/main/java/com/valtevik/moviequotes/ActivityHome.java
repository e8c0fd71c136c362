/*
 * Runs the app's main screen. On creation it registers the device for cloud messaging when no
 * stored id matches the current app version, and it records a screen view. It shows or hides the
 * banner ad depending on purchase state, then either opens a no-connection screen or builds the
 * navigation drawer. Drawer clicks highlight the chosen row and call displayPage, which checks the
 * tag of the fragment on top and hands a new fragment to createFragment. displayPage sets
 * fragment, fragment_name and selectedPosition for createFragment to read, and previousView with
 * previousPos carry the highlighted row between clicks, back presses and page changes.
 */
package com.valtevik.moviequotes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtevik.moviequotes.Functions.AMLFunctions;
import com.valtevik.moviequotes.Functions.Analytics;
import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.GCM2.RegisterApp;
import com.valtevik.moviequotes.ListItems.SlideMenuItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityHome extends AppCompatActivity {

    DrawerLayout drawerLayout;
    ListView lw_SlideMenu;
    ActionBarDrawerToggle toggle;

    /**
     * Drawer icon resource ids, where index i pairs with titles[i]; onBackPressed also reads them
     * to restore a row's plain icon.
     */
    TypedArray icons;
    String[] titles;
    /**
     * actionBarTitle is the chosen page's title, shown when the drawer closes. appTitle is the
     * label read at start, shown while the drawer is open and restored after back.
     */
    CharSequence actionBarTitle;
    CharSequence appTitle;
    List<SlideMenuItem> items;
    SlideMenuAdapter adapter;
    /**
     * Fragment found on top of the container, read by displayPage for its tag comparison.
     */
    public Fragment frag;
    public FragmentManager fragManager;
    FragmentManager fragmentManager;
    public String fragment_name = "";
    /**
     * displayPage chooses this page and createFragment consumes it under the tag in fragment_name.
     * Neither is cleared after a transaction, so both keep the last page between calls.
     */
    public Fragment fragment = null;
    FragmentTransaction transaction;

    GoogleCloudMessaging gcm;
    String regid;
    FrameLayout container;
    private String msgData;
    private String contactName;

    /**
     * Row view of the highlighted drawer item and its list position. previousPos starts at 1
     * (Home) with no view, so Home counts as selected before any click.
     */
    private View previousView;
    int previousPos = 1;
    int titlePos = 0;
    /**
     * Position passed to the latest displayPage, copied into previousPos by createFragment.
     */
    private int selectedPosition;
    public boolean isSearch = false;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Tracker mTracker;

    private AMLFunctions amlFunctions;
    private String devID = "";

    DBFunctions dbFunctions = new DBFunctions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        amlFunctions = new AMLFunctions();
        devID = Settings.Secure.getString(this.getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Registration runs only when Play services report SUCCESS. A blank id (none stored, or
        // stored under another app version) starts RegisterApp with the current versionCode.
        if (checkPlayServices()) {
            regid = getRegistrationId(ActivityHome.this);
            if (regid.isEmpty()) {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                new RegisterApp(ActivityHome.this, gcm, getAppVersion(getApplicationContext())).execute();
            }
        }

 /*
        Get an analytics global object from the Analytics application class to obtain the
         one tracker used for all the analytics
        */
        Analytics application = (Analytics) getApplication();
        // A screen view hit goes out once per creation under the name Main~Main.
        mTracker = application.getDefaultTracker();
        Log.i("1", "Setting screen name: Main");
        mTracker.setScreenName("Main~Main");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        AdView adView = (AdView) findViewById(R.id.adView);
        container = (FrameLayout) findViewById(R.id.container);

        // When unpurchased, the container gets a bottom margin sized to the screen so the banner
        // below it leaves the content uncovered. When purchased, the margin is zeroed and the ad
        // view is removed from layout with GONE.
        if (!Constants.isPurchased) {
            setFrameMargin();
            amlFunctions.showBannerAd(adView);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            params.bottomMargin = 0;
            container.setLayoutParams(params);

            adView.setVisibility(View.GONE);
        }

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));

        // When offline, the no-connection screen starts and the drawer, toggle and first page are
        // never set up, so toggle stays null for onOptionsItemSelected.
        if (!isOnline()) {
            Intent intent = new Intent(this, ActivityNoConnection.class);
            startActivity(intent);
        } else {
            bar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));

            lw_SlideMenu = (ListView) findViewById(R.id.lw_Menu); //slide menu listview
            drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout); //drawerlayout

            appTitle = actionBarTitle = getSupportActionBar().getTitle(); //application title
            titles = getResources().getStringArray(R.array.slidemenu_item); //titles of items at slide menu
            icons = getResources().obtainTypedArray(R.array.slidemenu_icons); //icons for items at slide menu

            items = new ArrayList<SlideMenuItem>();
            // The loop count follows the icon array, so titles needs at least as many entries as
            // icons.
            for (int i = 0; i < icons.length(); i++) {
                items.add(new SlideMenuItem(titles[i], icons.getResourceId(i, 0)));
            }

            //header add for slide menu
            LayoutInflater inflater = LayoutInflater.from(this);
            View headerView = inflater.inflate(R.layout.header_menu, null);
            // The header is added as non-selectable and takes list position 0, so menu items sit
            // at positions 1 to 6 and items.get(position - 1) maps back to them. For example,
            // tapping the third row gives position 3 and items index 2.
            lw_SlideMenu.addHeaderView(headerView, null, false);

            lw_SlideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Tapping the row that is already highlighted does nothing, so the same page
                    // isn't rebuilt.
                    if (previousPos != position) {

                        if (previousView != null) {
                            previousView.setBackgroundResource(R.color.list_back);
                            RelativeLayout rl1 = (RelativeLayout) previousView;

                            // Rows are RelativeLayouts with the icon at child 0 and the title at
                            // child 1. The previous row gets its plain icon and black text back,
                            // with the icon chosen by previousPos.
                            TextView tv1 = (TextView) rl1.getChildAt(1);
                            tv1.setTextColor(Color.BLACK);
                            ImageView iv1 = (ImageView) rl1.getChildAt(0);

                            if (previousPos == 1)
                                iv1.setImageResource(R.drawable.main);
                            else if (previousPos == 2)
                                iv1.setImageResource(R.drawable.favorites);
                            else if (previousPos == 3)
                                iv1.setImageResource(R.drawable.trending);
                            else if (previousPos == 4)
                                iv1.setImageResource(R.drawable.categories);
                            else if (previousPos == 5)
                                iv1.setImageResource(R.drawable.notification);
                            else if (previousPos == 6)
                                iv1.setImageResource(R.drawable.about);
                        }

                        // The tapped row becomes the one to reset on the next click or back press.
                        previousView = v;

                        RelativeLayout rl = (RelativeLayout) v;
                        TextView tv = (TextView) rl.getChildAt(1);
                        tv.setTextColor(Color.RED);
                        v.setBackgroundResource(R.color.listViewBackColor);
                        ImageView iv = (ImageView) rl.getChildAt(0);

                        if (position == 1)
                            iv.setImageResource(R.drawable.main_red);
                        else if (position == 2)
                            iv.setImageResource(R.drawable.favorites_red);
                        else if (position == 3)
                            iv.setImageResource(R.drawable.trending_red);
                        else if (position == 4)
                            iv.setImageResource(R.drawable.categories_red);
                        else if (position == 5)
                            iv.setImageResource(R.drawable.notification_red);
                        else if (position == 6)
                            iv.setImageResource(R.drawable.about_red);

                        // displayPage runs before actionBarTitle changes, and the new title
                        // appears when the toggle reports the drawer closed.
                        displayPage(position); //fragment place
                        actionBarTitle = items.get(position - 1).getTitle();
                    }
                }
            });
            adapter = new SlideMenuAdapter(items, getApplicationContext()); //slide menu adapter(logo+text)
            lw_SlideMenu.setAdapter(adapter);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //open-close actionbar

            // Swaps the bar title: the app title while the drawer is open, the chosen page's title
            // once it is closed.
            toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.opened, R.string.closed) {
                //When slide menu open
                public void onDrawerOpened(View drawerView) {
                    getSupportActionBar().setTitle(appTitle);
                }

                //When slide menu closed
                public void onDrawerClosed(View drawerView) {
                    getSupportActionBar().setTitle(actionBarTitle);
                }
            };

            // syncState aligns the drawer indicator with the drawer's current state, and the
            // toggle is then registered to receive open and close events.
            toggle.syncState();
            drawerLayout.setDrawerListener(toggle);

            // With an empty back stack this adds Home without a back stack entry, making it the
            // base page.
            displayPage(1); //Shows Home Page in first app launch
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search sets isSearch and starts the system search request, then still falls through to
        // the toggle check below.
        switch(item.getItemId())
        {
            case R.id.search:

                isSearch = true;
                onSearchRequested();
                break;

            default:
                break;
        }

        // The toggle handles the home button to open or close the drawer. toggle is null when
        // onCreate took the offline path.
        if(toggle != null && toggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the fragment for drawer positions 1 to 6 and calls createFragment. Each case reads the
     * back stack depth and, except for Home on an empty stack, looks up the top fragment. A new
     * fragment is built only when that fragment's tag differs from the requested page's tag; when
     * it matches, fragment and fragment_name stay as they were.
     */
    private void displayPage(int position) {
        selectedPosition = position;
        fragManager = getSupportFragmentManager();
        // Each case reads the depth again, and the value left after the switch feeds the stack
        // decision below.
        fragCount = getSupportFragmentManager().getBackStackEntryCount();

        switch (position) {
            case 1:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                // An empty stack means Home is the first page ever shown.
                if (fragCount == 0) {
                    fragment = new FragmentHome();
                    fragment_name = "HomeFragment";
                } else {
                    // Home sits at index 0 of getFragments() and each back stack entry adds one
                    // page above it, so the back stack depth is the index of the top page. Its tag
                    // decides whether the requested page is already on top.
                    frag = fragManager.getFragments().get(fragCount);
                    if (!frag.getTag().equals("HomeFragment")) {
                        fragment = new FragmentHome();
                        fragment_name = "HomeFragment";
                    }
                }
                break;

            case 2:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                // For example, with two pages pushed above Home the depth is 2, so get(2) is the
                // page on top.
                frag = fragManager.getFragments().get(fragCount);

                if (!frag.getTag().equals("FavTypeFragment")) {
                    fragment = new FragmentFavType();
                    fragment_name = "FavTypeFragment";
                }
                break;

            case 3:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                frag = fragManager.getFragments().get(fragCount);

                if (!frag.getTag().equals("TrendingFragment")) {
                    fragment = new FragmentTrending();
                    fragment_name = "TrendingFragment";
                }
                break;

            case 4:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                frag = fragManager.getFragments().get(fragCount);

                if (!frag.getTag().equals("CategoryFragment")) {
                    fragment = new FragmentCategory();
                    fragment_name = "CategoryFragment";
                }
                break;

            case 5:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                frag = fragManager.getFragments().get(fragCount);

                if (!frag.getTag().equals("NotificationFragment")) {
                    fragment = new FragmentNotification();
                    fragment_name = "NotificationFragment";
                }
                break;

            case 6:
                fragCount = getSupportFragmentManager().getBackStackEntryCount();
                frag = fragManager.getFragments().get(fragCount);

                if (!frag.getTag().equals("AboutFragment")) {
                    fragment = new FragmentAbout();
                    fragment_name = "AboutFragment";
                }
                break;

            default:
                break;
        }

        // The first home page is added without a back stack entry so it stays as the base; every
        // later page, home chosen over another page too, can be popped back to it.
        boolean _addToStack = position == 1 && fragCount == 0 ? false : true;

        // fragment stays non-null after the first call, so createFragment runs even when this call
        // chose no new page.
        if(fragment != null)
            createFragment(_addToStack);
    }

    @Override
    public void onBackPressed() {

        // Any back stack entry means a page sits above the base Home. Popping up to and including
        // the first entry removes all of them in one step, which returns to Home rather than to
        // the previous page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The title goes through the override below, so it lands on the action bar.
            setTitle("Ana Sayfa");
            // The drawer forgets the page left, so its row turns back and it can be chosen again.
            if (previousView != null) {
                // The plain icon is read from icons at previousPos - 1, so previousPos 3 reads
                // index 2.
                previousView.setBackgroundResource(R.color.list_back);
                ((TextView) ((RelativeLayout) previousView).getChildAt(1)).setTextColor(Color.BLACK);
                ((ImageView) ((RelativeLayout) previousView).getChildAt(0)).setImageResource(icons.getResourceId(previousPos - 1, 0));
                previousView = null;
            }
            // Home counts as highlighted again, matching the state at start.
            previousPos = 1;
            actionBarTitle = appTitle;
        } else {
            // With an empty stack, default back handling finishes the activity.
            super.onBackPressed();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends titles to the support action bar instead of the activity title.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Adds the current fragment to the container under fragment_name, with a back stack entry of
     * the same name when _addToStack is set. It skips the add if the fragment is already attached,
     * then records the page as highlighted and closes the drawer.
     */
    public void createFragment(boolean _addToStack) {

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        if (_addToStack) {
            if (!fragment.isAdded()) {
                transaction
                        .add(R.id.container, fragment, fragment_name)
                        .addToBackStack(fragment_name)
                        .commit();
            }
        } else {
            if (!fragment.isAdded())
                transaction
                        .add(R.id.container, fragment, fragment_name)
                        .commit();
        }

        // commit only schedules the transaction, so this count and the top entry still reflect the
        // stack before the add.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        previousPos = selectedPosition;

        if (count != 0) {
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
            String str = backEntry.getName();

            // When the top entry's name contains the current page name, that entry is popped. For
            // example, a top entry named HomeFragment with fragment_name HomeFragment is removed.
            if (str.contains(fragment_name)) {
                getSupportFragmentManager().popBackStack();
            }
        }
        // drawerLayout exists only on the online path, which is the only path that reaches
        // displayPage.
        drawerLayout.closeDrawer(lw_SlideMenu);
    }

    /**
     * A network that is still connecting counts as online, and no active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Any result other than SUCCESS, including a resolvable one, returns false and shows no
     * dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Returns the installed versionCode so a stored registration can be tied to the build that
     * made it. A missing package is rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Paket versiyonu bulunamadı: " + e);
        }
    }

    /**
     * Returns the stored id only when it exists and was saved under the current versionCode.
     * Otherwise it returns an empty string, which onCreate takes as the cue to register again.
     */
    private String getRegistrationId(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String regId = prefs.getString("regID", "");

        if (regId.isEmpty())
            return "";

        // A missing appVersion reads as Integer.MIN_VALUE, which won't match a real versionCode,
        // so the id is then discarded.
        int registeredAppVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(getApplicationContext());

        if (registeredAppVersion != currentVersion)
            return "";

        return regId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // Keys read from this private RegDetails file are regID and appVersion.
        return getSharedPreferences("RegDetails", MODE_PRIVATE);
    }

    /**
     * Back stack depth as last read by displayPage.
     */
    public int fragCount = 0;
    /**
     * Sets the container's bottom margin from the screen height in dp, leaving room for the banner
     * beneath it.
     */
    private void setFrameMargin() {

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, a screen 1920 px tall at density 3.0 is 640 dp, which falls in the 400 to
        // 720 band. That gives a margin of 50 dp, or 150 px.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float density = getResources().getDisplayMetrics().density;

        if (dpHeight <= 400)
            params.bottomMargin = (int) (32 * density);
        else if (dpHeight <= 720)
            params.bottomMargin = (int) (50 * density);
        else
            params.bottomMargin = (int) (90 * density);

        container.setLayoutParams(params);

        return;
    }
}
