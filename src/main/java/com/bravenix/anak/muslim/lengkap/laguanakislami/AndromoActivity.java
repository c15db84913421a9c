/*
 * Base activity whose onCreate first runs the setContentView() hook and then, if
 * isToolbarEnabled(), shows the Up arrow only when isParentReachable() is true. onPostCreate then
 * calls onToolbarSwatchReady once. Subclasses change behaviour by overriding the protected hooks,
 * which by default do nothing or return false, null or an empty array. A tap on Up resolves
 * getParentClassNamesArray() through findParent and brings that screen forward. ParentChecker lets
 * other code ask whether an activity instance has a parent class that loads.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content through the setContentView() hook, shows the
 * action bar with its title and Up arrow, and returns Up to the first parent class that loads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen to return to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * Returns the class of the first name that loads and skips names that throw
     * ClassNotFoundException; for example {"x.Missing", "x.Home"} yields x.Home. A null array, an
     * empty one, or one where no name loads gives null.
     */
    static Class<?> findParent(String[] classNames) {
        if (classNames != null) {
            for (String name : classNames) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read below, so a subclass that sets up its layout or
        // toolbar here has it in place by then.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = findParent(getParentClassNamesArray());
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and closes the
            // screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }
}
