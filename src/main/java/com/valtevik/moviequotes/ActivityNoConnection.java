package com.valtevik.moviequotes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by ActivityHome when there is no connection.
 */
public class ActivityNoConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }
}
