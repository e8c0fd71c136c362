/*
 * Shows a switch for turning notifications on or off and keeps it in step with the server. The
 * notification state is requested in the background while the view is being built, and the switch
 * is set from the reply. Each change of the switch sends the new state together with the
 * registration token stored in shared preferences.
 */
package com.valtevik.moviequotes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valtevik.moviequotes.Functions.DBFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNotification extends Fragment{

    View view;
    Switch switchNotification;

    Activity titleChange;

    DBFunctions dbFunctions = new DBFunctions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        titleChange.setTitle(getResources().getString(R.string.title_fragment_notification));
        view = inflater.inflate(R.layout.fragment_notification, container,false);

        // Started before switchNotification is assigned. onPostExecute runs on the UI thread only
        // after onCreateView returns, so by then the switch exists.
        new getStateTask().execute();

        switchNotification = (Switch) view.findViewById(R.id.switchNotification);
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String state;
                if (isChecked) state = "1";
                else state = "0";

                // setChecked in getStateTask also fires this listener when the value changes, so a
                // loaded state is sent back to the server as well.
                new setStateTask(state).execute();
            }
        });

        return view;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleChange = (ActivityHome)activity;
    }

    private String getToken()
    {
        // titleChange is kept from onAttach, so a task that runs after the page was left still
        // reads the token.
        SharedPreferences prefs = titleChange.getBaseContext().getSharedPreferences("RegDetails",
                Context.MODE_PRIVATE);
        // Returns an empty string when no token has been stored.
        return prefs.getString("regID", "");
    }

    private class  getStateTask extends AsyncTask<String, Void, String> {

        String result;

        public getStateTask() {}

        @Override
        protected String doInBackground(String... urls) {

            result = dbFunctions.getNotificationState(getToken());
            if (result.equals("error")) {

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Expects a "State" array whose first object holds a "State" string. Values other
                // than "0" and "1" leave the switch unchanged.
                JSONArray state_data = new JSONObject(result).getJSONArray("State");
                String state = state_data.getJSONObject(0).getString("State");

                if (state.equals("0"))
                    switchNotification.setChecked(false);
                else if (state.equals("1"))
                    switchNotification.setChecked(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class  setStateTask extends AsyncTask<String, Void, String> {

        String state, result;

        public setStateTask(String _state) {
            this.state = _state;
        }

        @Override
        protected String doInBackground(String... urls) {

            // Sends the token with "1" or "0"; the reply is not used.
            result = dbFunctions.updateToken(getToken(), this.state);
            if (result.equals("error")) {

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {}

    }
}
