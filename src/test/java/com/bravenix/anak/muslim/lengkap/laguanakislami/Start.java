/*
 * Opens HomeActivity and prints its R.id.screens list as numbered titles. When the screen system
 * property is set, it then builds a ScreenHarness before launching that activity, so binds and
 * starts already have services to reach. It waits up to five seconds for the recycler's adapter
 * and prints the activity title and each AudioItem title. main runs the test through JUnitCore and
 * exits with 0 on success or 1 on failure.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the Android host of this project: runs the launcher named by the
 * manifest and prints the titles it lists; with -Dscreen=Audio4268NN it opens that screen as the
 * launcher would and prints the tracks it lists. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws ClassNotFoundException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListAdapter titles = ((ListView) home.findViewById(R.id.screens)).getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println((i + 1) + ". " + titles.getItem(i));
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            ScreenHarness harness = new ScreenHarness();
            Class<? extends Activity> type =
                    Class.forName(home.getPackageName() + "." + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // A playlist that goes through its manager arrives after a few service round trips.
            harness.settle(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null, 5000);
            System.out.println(activity.getTitle());
            PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            for (int i = 0; i < tracks.getItemCount(); i++) {
                // getItem returns Object, so each entry is cast to AudioItem to read its title.
                AudioItem item = (AudioItem) tracks.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title);
            }
        }
    }
}
