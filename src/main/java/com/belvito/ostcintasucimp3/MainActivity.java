/*
 * Shows a list of audio screen titles and starts the screen for the tapped row. SCREENS and TITLES
 * are parallel arrays: the row at position i shows the string TITLES[i] and opens SCREENS[i], so
 * both arrays must keep the same length and order.
 */
package com.belvito.ostcintasucimp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Rows are made only from TITLES, so every index of TITLES must also be a valid index here, or
     * a tap on that row fails.
     */
    static final Class<?>[] SCREENS = {
        Audio446411.class,
        Audio446414.class,
        Audio446416.class,
        Audio446419.class,
        Audio446421.class,
        Audio446422.class,
        Audio446423.class,
        Audio446425.class,
        Audio446426.class,
        Audio446427.class,
        Audio446429.class,
        Audio446431.class,
        Audio446433.class,
        Audio446434.class,
        Audio446437.class,
        Audio446439.class,
        Audio446440.class,
        Audio446443.class,
        Audio446445.class,
        Audio446447.class,
        Audio446450.class,
        Audio446451.class,
        Audio446453.class,
        Audio446455.class,
        Audio446459.class,
        Audio446461.class,
        Audio446463.class,
        Audio446464.class,
        Audio446465.class,
        Audio446467.class,
    };

    /**
     * These are string resource ids, not text; onCreate turns each one into its string.
     */
    static final int[] TITLES = {
        R.string.Audio446411_activity_title,
        R.string.Audio446414_activity_title,
        R.string.Audio446416_activity_title,
        R.string.Audio446419_activity_title,
        R.string.Audio446421_activity_title,
        R.string.Audio446422_activity_title,
        R.string.Audio446423_activity_title,
        R.string.Audio446425_activity_title,
        R.string.Audio446426_activity_title,
        R.string.Audio446427_activity_title,
        R.string.Audio446429_activity_title,
        R.string.Audio446431_activity_title,
        R.string.Audio446433_activity_title,
        R.string.Audio446434_activity_title,
        R.string.Audio446437_activity_title,
        R.string.Audio446439_activity_title,
        R.string.Audio446440_activity_title,
        R.string.Audio446443_activity_title,
        R.string.Audio446445_activity_title,
        R.string.Audio446447_activity_title,
        R.string.Audio446450_activity_title,
        R.string.Audio446451_activity_title,
        R.string.Audio446453_activity_title,
        R.string.Audio446455_activity_title,
        R.string.Audio446459_activity_title,
        R.string.Audio446461_activity_title,
        R.string.Audio446463_activity_title,
        R.string.Audio446464_activity_title,
        R.string.Audio446465_activity_title,
        R.string.Audio446467_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once per creation, so the list shows the strings of the current
        // configuration.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The list is built in code, with no layout file, and becomes the whole content view.
        ListView list = new ListView(this);
        // A view with an id has its state, such as the scroll position, saved and restored by the
        // framework when the activity is recreated.
        list.setId(android.R.id.list);
        // simple_list_item_1 shows each title as one line of text, in the order of TITLES.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index, which is the same index into SCREENS as into TITLES.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
