package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the seven audio screens by title and opens the one tapped. */
public class HomeActivity extends Activity {

    static final String[] SCREENS = {
        "Audio426860", "Audio426866", "Audio426868", "Audio426871", "Audio426881", "Audio426894", "Audio426903",
    };

    static final int[] TITLES = {
        R.string.Audio426860_activity_title, R.string.Audio426866_activity_title,
        R.string.Audio426868_activity_title, R.string.Audio426871_activity_title,
        R.string.Audio426881_activity_title, R.string.Audio426894_activity_title,
        R.string.Audio426903_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
    }
}
