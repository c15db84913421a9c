package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio426860Test {
    private ScreenHarness h;
    private ActivityController<Audio426860> controller;
    private Audio426860 screen;

    @Before
    public void setUp() {
        h = new ScreenHarness();
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426860.class, intent).setup();
        screen = controller.get();
        h.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheScreensTracks() {
        launch(null);
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        String[] titles = {"Track 1", "Track 2", "Track 3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
    }
}
