/*
 * Starts the home screen under Robolectric and checks that its list shows the seven titles from
 * HomeActivity.TITLES, in order, and that tapping a row starts that row's screen.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSevenScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screens);
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(home.getString(HomeActivity.TITLES[i]), list.getAdapter().getItem(i));
        }
        // Position 2 is the third row, and its tap must start the activity named by the package
        // plus ".Audio426868".
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Audio426868", started.getComponent().getClassName());
    }
}
