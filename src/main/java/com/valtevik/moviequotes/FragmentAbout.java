/*
 * Inflates the about layout and writes the installed package's versionName into the version text
 * view, so the shown version is read from the package manager each time the view is built and not
 * taken from the layout.
 */
package com.valtevik.moviequotes;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About page: the app's name, version and a short text.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // If the package manager cannot find this app's own package, the stack trace is printed
        // and the view is still returned, with the version view left as the layout set it.
        try {
            String version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.txtAboutVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }
}
