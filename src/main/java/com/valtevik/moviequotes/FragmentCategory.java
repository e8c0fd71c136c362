/*
 * Lists the movie categories and opens a category's movie list when one is tapped. onCreateView
 * inflates the layout, sets the click listener and starts getCategories. getCategories fetches the
 * category JSON on a worker thread and, on the UI thread, fills a new CategoriesAdapter with ID
 * and name pairs. The click handler passes the tapped category's ID and name to
 * ActivityMoviesByCategory as intent extras.
 */
package com.valtevik.moviequotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valtevik.moviequotes.Functions.DBFunctions;
import com.valtevik.moviequotes.ListItems.CategoriesListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCategory extends Fragment {

    View view;
    private ListView listViewCategory;
    private ArrayList<CategoriesListItem> arrayOfCategories;
    InterstitialAd mInterstitialAd;
    CategoriesAdapter categoriesAdapter;
    String myJSON;
    DBFunctions dbFunctions = new DBFunctions();
    /**
     * Holds the host activity, cast to ActivityHome when the fragment attaches.
     */
    Activity titleChange;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category, container, false);

        listViewCategory = (ListView) view.findViewById(R.id.categoriesListView);
        listViewCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), ActivityMoviesByCategory.class);
                CategoriesListItem categoriesListItem = categoriesAdapter.getItem(position);
                // These extra keys are the ones ActivityMoviesByCategory reads in its onCreate.
                intent.putExtra("category_ID", categoriesListItem.ID);
                intent.putExtra("category_name", categoriesListItem.name);
                startActivity(intent);

            }
        });

        // Categories are fetched again every time the view is created.
        getCategories();
        return view;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than ActivityHome throws ClassCastException here.
        titleChange = (ActivityHome) activity;

    }

    private void startMovieIntent(View v){

    }

    /**
     * One row per category, showing only its name.
     */
    public class CategoriesAdapter extends ArrayAdapter<CategoriesListItem> {
        public CategoriesAdapter(Context context, ArrayList<CategoriesListItem> categoriesListItem) {
            super(context, 0, categoriesListItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CategoriesListItem categoriesListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_category, parent, false);
            }
            // Lookup view for data population
            TextView txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);


            // Populate the data into the template view using the data object
            txtCategoryName.setText(categoriesListItem.name);


            // Return the completed view to render on screen
            return convertView;
        }
    }

    public void getCategories() {

        class GetDataJSON extends AsyncTask<String, Void, String> {


            @Override
            protected String doInBackground(String... params) {

                // Runs on a worker thread and returns the raw JSON reply.
                return dbFunctions.getCategories();
            }

            @Override
            protected void onPostExecute(String result) {

                // A reply that arrives after the page was left has no screen to fill.
                if (getActivity() == null) return;
                myJSON = result;

                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // Each entry in the "categories" array must have Name and ID, or a
                        // JSONException ends the loop.
                        JSONArray categorty_data = jsonObj.getJSONArray("categories");

                        arrayOfCategories = new ArrayList<CategoriesListItem>();
                        // A new adapter is made on every reply, so each load replaces the previous
                        // list instead of adding to it.
                        categoriesAdapter = new CategoriesAdapter(getActivity(), arrayOfCategories);
                        listViewCategory.setAdapter(categoriesAdapter);

                        for (int j = 0; j < categorty_data.length(); j++) {

                            String name = categorty_data.getJSONObject(j).getString("Name");
                            String ID = categorty_data.getJSONObject(j).getString("ID");
                            CategoriesListItem categoriesListItem = new CategoriesListItem(ID, name);
                            categoriesAdapter.add(categoriesListItem);

                        }

                        // ArrayAdapter.add already refreshes the list by default; this call
                        // refreshes it once more after the loop.
                        categoriesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // On a parse failure the list keeps its earlier contents. Nothing retries
                        // the request.
                        e.printStackTrace();
                    }

                }

            }

        GetDataJSON g = new GetDataJSON();
        g.execute();

    }
}
