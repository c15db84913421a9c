package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the Android host of this project: runs the launcher named by the
 * manifest and prints the titles it lists; with -Dscreen=Audio4268NN it opens that screen instead
 * and prints its tracks. Run by the README's start command.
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
        String screen = System.getProperty("screen");
        if (screen != null) {
            printTracks(Class.forName(Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
            return;
        }
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListAdapter titles = ((ListView) home.findViewById(R.id.screens)).getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println((i + 1) + ". " + titles.getItem(i));
        }
    }

    /** Opens a screen as the app does (services run by the test harness) and prints the tracks it lists. */
    private static void printTracks(Class<? extends Activity> screen) {
        ScreenHarness harness = new ScreenHarness();
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.recycler);
        harness.settle(() -> list.getChildCount() > 0, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
