/*
 * Registers for cloud messaging off the main thread. doInBackground gets an ID for the sender ID,
 * saves it with the app version in the "RegDetails" preferences, then posts it to the server with
 * state "1". The task's result is that ID, or null when registration throws IOException, in which
 * case nothing is saved or sent.
 */
package com.valtevik.moviequotes.GCM2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtevik.moviequotes.Functions.Constants;
import com.valtevik.moviequotes.Functions.DBFunctions;

import java.io.IOException;

/**
 * Registers for cloud messaging in the background, keeps the ID with the app version in the
 * "RegDetails" preferences and sends it to the server.
 */
public class RegisterApp extends AsyncTask<Void, Void, String> {

    Context context;
    GoogleCloudMessaging gcm;
    int appVersion;
    DBFunctions dbFunctions = new DBFunctions();

    public RegisterApp(Context context, GoogleCloudMessaging gcm, int appVersion) {
        this.context = context;
        this.gcm = gcm;
        this.appVersion = appVersion;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String regid = gcm.register(Constants.SENDER_ID);

            SharedPreferences prefs = context.getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
            // Both keys go in one edit, so regID and appVersion are written together. commit
            // writes synchronously, which is acceptable here because this runs on the worker
            // thread.
            prefs.edit().putString("regID", regid).putInt("appVersion", appVersion).commit();

            // The server's answer, including "error", is ignored, so the ID stays saved locally
            // even when the server never received it.
            dbFunctions.updateToken(regid, "1");
            return regid;
        } catch (IOException e) {
            Log.e("RegisterApp", "Registration failed: " + e.getMessage());
            return null;
        }
    }
}
