/*
 * Makes a floating action button in a CoordinatorLayout hide while content scrolls forward and
 * return when it scrolls back. It joins only purely vertical nested scrolls.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout uses this two-argument constructor for a behavior named in a layout; both
     * arguments go unused.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
        // nothing
    }

    @Override
    public boolean onStartNestedScroll(final @NonNull CoordinatorLayout coordinatorLayout, final @NonNull FloatingActionButton child, final @NonNull View directTargetChild, final @NonNull View target, final int nestedScrollAxes) {
        // The comparison is exact, so a scroll reporting both axes at once is declined and gets no
        // onNestedScroll calls.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(final @NonNull CoordinatorLayout coordinatorLayout, final @NonNull FloatingActionButton fab, final @NonNull View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Only a visible button is hidden, so a run of forward scroll events starts the hide once.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            // hide() leaves the button GONE, and CoordinatorLayout passes no nested scroll to a
            // GONE child, so it is left INVISIBLE to be shown again.
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {
            // Reached once the button is INVISIBLE after hiding and the content scrolls back.
            fab.show();
        }
    }
}
