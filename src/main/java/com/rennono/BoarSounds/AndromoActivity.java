/*
 * Gives every screen one creation sequence. onCreate records the application context for
 * NetworkUtils, has the subclass set its layout, then installs the layout's toolbar as the action
 * bar with an Up arrow when a parent is reachable. onPostCreate runs after the subclass's onCreate
 * and passes the theme's toolbar colours to onToolbarSwatchReady. Subclasses supply the layout and
 * the flags that switch these steps on, and may override the empty hooks.
 */
package com.rennono.BoarSounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, its toolbar, and hands the toolbar's
 * colours to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent to go up to.
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when the manifest names one for the activity. The style names
         * the toolbar's look and does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only the manifest's parent declaration matters here, so two calls with different
            // styles give the same answer.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored rather than the activity, so the static field does not
        // hold this screen after it closes.
        NetworkUtils.context = getApplicationContext();
        // The layout is set before the subclass's onCreate looks up its views.
        setContentView();
        // The Up arrow appears only when three things hold: the toolbar is enabled, the layout has
        // a view with the toolbar id, and isParentReachable returns true.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views that the subclass inflated can take the
     * toolbar's colours: the theme's primary colour behind, the toolbar theme's text colour on top.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Stays -1 when the theme sets no toolbar_theme attribute, because getResourceId then
            // gives 0.
            int foreground = -1;
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foreground = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
            // Called whenever the toolbar is enabled, even when onCreate found no toolbar view in
            // the layout.
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), foreground);
        }
    }

    /**
     * Once a support action bar is set, the activity title is what the toolbar displays.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The subclass has inflated its own items; the base adds none, so the menu shows as it is.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty hook; subclasses override it to react.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing by default; subclasses recolour their own views here.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Called from onCreate before the toolbar lookup, so the layout set here decides whether a
     * toolbar is found.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Decides whether onCreate shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
