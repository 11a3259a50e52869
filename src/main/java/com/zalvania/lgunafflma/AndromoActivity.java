/*
 * Sets up every screen in onCreate: the subclass's content first, then the toolbar, whose Up arrow
 * shows only when isParentReachable is true, then a posted call to onDelayedAdLoad. onPostCreate
 * passes the theme's primary colour to the subclass hook. Pressing Up starts the first class named
 * by getParentClassNamesArray, clears the screens above it and closes this one. Subclasses supply
 * content, flags, titles and parent names through the abstract methods.
 */
package com.zalvania.lgunafflma;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets their content and toolbar, calls their hooks, and takes Up
 * to the parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in this app that Up can go to.
     */
    static class ParentChecker {
        /**
         * A screen is reachable only when the first listed parent exists, is not this screen's own
         * class, and resolves to an activity. An empty array means there is no parent.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names.length == 0 || names[0].equals(activity.getClass().getName())) {
                return false;
            }
            // setClassName with the activity's package builds an explicit intent, so
            // resolveActivity gives null when no activity of that name is declared.
            Intent intent = new Intent().setClassName(activity, names[0]);
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created, with the toolbar colour and -1 for the theme's colours.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass content is set before the action bar is looked up. A null action bar skips
        // the toolbar setup entirely.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting to the decor view runs the ad load after onCreate and the work already queued on
        // the main thread, rather than during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onStart, so views set up in onCreate exist when the hook is called.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called after the screen is shown, to load the ads that can wait.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when isParentReachable is true. Otherwise the item goes to the
        // superclass, so reading index 0 of the names is guarded.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent forward and drops the screens
            // above it instead of stacking a new copy. finish then removes this screen even if it
            // was not above the parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
