/*
 * A CoordinatorLayout behavior that hides a floating action button while content scrolls down and
 * shows it again on scroll up. The (Context, AttributeSet) constructor lets a layout XML name it.
 */
package br.com.nordenia.wifinacidade.vendedor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollingFABBehavior
        extends FloatingActionButton.Behavior {

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(
            CoordinatorLayout parent,
            FloatingActionButton child, View dependency) {

        return dependency instanceof RecyclerView;
    }

    /**
     * Accepts every nested scroll on either axis, so onNestedScroll runs for all of them.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Only the distance the target consumed counts; overscroll leaves dyConsumed at zero and
        // the button unchanged.
        if (dyConsumed > 0) { // scrolling down
            if (child.getVisibility() == View.VISIBLE) {
                child.hide(mFabListener);
            }

        } else if (dyConsumed < 0) { // scrolling up
            if (child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }

    /**
     * After hiding, this sets the button to INVISIBLE. CoordinatorLayout passes nested scroll
     * events only to children that are not GONE, so the scroll-up branch can still show it again.
     */
    private FloatingActionButton.OnVisibilityChangedListener mFabListener =
            new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    fab.setVisibility(View.INVISIBLE);
                }
            };
}
