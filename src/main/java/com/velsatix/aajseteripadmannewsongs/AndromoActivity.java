/*
 * Base activity for the app's screens: onCreate() lets the subclass set its layout, then, if the
 * subclass asks for it, installs the layout's Toolbar as the action bar and shows the up arrow
 * when isParentReachable() says so. ParentActivityHelper compares the subclass's class list with
 * the screen's own fully qualified class name. The other abstract methods are filled in by each
 * screen; this class itself calls only setContentView(), isToolbarEnabled() and
 * isParentReachable().
 */
package com.velsatix.aajseteripadmannewsongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate() sets the content through the subclass's setContentView()
 * and, when the subclass enables it, makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent that up navigation can return to. */
    public static class ParentActivityHelper {
        /**
         * @param activity The screen asking.
         * @param style The navigation style the screen names; the class list alone decides here.
         * @return true when the screen's class list names a screen other than the screen itself.
         */
        public boolean canReachParent(final AndromoActivity activity, final String style) {
            // Entries are class names relative to the package, as in activity_000_classes.
            final String ownName = activity.getClass().getName();
            final String packagePrefix = activity.getPackageName() + ".";
            // Returns true at the first entry that names another class. For a screen SongActivity
            // in the app's package, {"SongActivity"} gives false and {"SongActivity",
            // "MainActivity"} gives true; an empty array gives false.
            for (final String entry : activity.getParentClassNamesArray()) {
                if (!ownName.equals(packagePrefix + entry)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up; a layout without R.id.toolbar
        // leaves the screen with no support action bar and no up arrow.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is not null here because a toolbar was just installed as
                // the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Sets the title shown in the toolbar (and the screen's title). */
    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu the subclass has inflated.
     * @param menuInflater The inflater the subclass used.
     * @param menu The menu.
     * @param addItems Whether the base should add items of its own; it has none, so the menu is
     *                 shown as the subclass built it either way.
     * @return true so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu,
                                          final boolean addItems) {
        // An overload, not an override of the one-argument Activity method; the base result is
        // returned unchanged.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the colors taken from the toolbar's swatch. Nothing here produces a swatch; the
     * subclass keeps its theme colors until one is handed in.
     */
    protected void onToolbarSwatchReady(final int color, final int complementaryColor) {
    }

    /** Sets the screen's layout; called from onCreate(). */
    protected abstract void setContentView();

    /**
     * This, getActivityTypeForAnalytics() and isDetailActivity() are supplied by each screen; this
     * class never calls them.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** @return true when the screen colors its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** @return the class names (relative to the package) of the app's screens. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** @return true when up navigation to a parent screen is offered in the action bar. */
    protected abstract boolean isParentReachable();

    /** @return true when the layout's Toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();
}
