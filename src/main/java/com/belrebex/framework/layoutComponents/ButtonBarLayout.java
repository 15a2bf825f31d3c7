/*
 * Lays out a row of buttons side by side while they fit, and switches to a vertical stack with
 * each visible child stretched to full width when their combined natural width is larger than the
 * space offered. onMeasure works out that combined width once, caches it in buttonsWidth, and then
 * compares it against each width spec. onSizeChanged repeats the comparison against the final
 * assigned width. setStacked changes the orientation and the child layout widths together, so the
 * two always agree.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ButtonBarLayout extends LinearLayout {

    /**
     * Sum of the padding plus each visible child's measured width and horizontal margins. It stays
     * 0 until that sum is computed, and the sum is computed while it is 0.
     */
    public int buttonsWidth = 0;

    public ButtonBarLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(final int sizeSpecWidth, final int sizeSpecHeight) {
        if (buttonsWidth == 0) {
            
            // Padding counts toward the room the row needs, so the sum starts with it.
            buttonsWidth = getPaddingLeft() + getPaddingRight();

            // Measure the total width of the visible buttons side by side
            final int looseWidthSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    // An AT_MOST spec at the largest size the mask can hold lets each child report
                    // its natural width without a real limit from the parent.
                    child.measure(looseWidthSpec, sizeSpecHeight);
                    final LayoutParams params = (LayoutParams)child.getLayoutParams();
                    buttonsWidth += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                }
            }

            // Starts in horizontal mode and asks for the summed width as the minimum, so the
            // comparison below begins from the side-by-side state.
            setStacked(false);
            setMinimumWidth(buttonsWidth);
        }

        final boolean stacked = getOrientation() != HORIZONTAL;
        final int layoutWidth = MeasureSpec.getSize(sizeSpecWidth);
        // Example: buttons needing 400px but offered 300px stack, and the minimum width is dropped
        // so the bar can shrink. Offered 500px later, they return to a row. Equal widths keep the
        // current mode.
        if (!stacked && (buttonsWidth > layoutWidth)) {
            setStacked(true);
            setMinimumWidth(0);
        } else if (stacked && (buttonsWidth < layoutWidth)) {
            setStacked(false);
            setMinimumWidth(buttonsWidth);
        }

        // The base class measures using whichever orientation was just chosen.
        super.onMeasure(sizeSpecWidth, sizeSpecHeight);
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final boolean stacked = getOrientation() != HORIZONTAL;
        // Checks again against the width actually assigned, which can differ from the spec size
        // seen during measuring.
        if (!stacked && (buttonsWidth > w)) {
            setStacked(true);
        } else if (stacked && (buttonsWidth < w)) {
            setStacked(false);
        }
    }

    @Override
    public void setMinimumWidth(int minimumWidth) {
        // Skips the call when the value is unchanged, since the minimum is set again on every
        // measure pass that switches mode.
        if (getMinimumWidth() != minimumWidth) {
            super.setMinimumWidth(minimumWidth);
        }
    }

    private void setStacked(final boolean stacked) {
        final boolean oldStacked = getOrientation() != HORIZONTAL;
        if (oldStacked != stacked) {

            final int numChildren = getChildCount();
            for (int i = 0; i < numChildren; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    if (layoutParams != null) {
                        // Stacked buttons fill the column width, while side-by-side buttons take
                        // their natural width. Children without layout params are left unchanged.
                        layoutParams.width = stacked ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
                        child.setLayoutParams(layoutParams);
                    }
                }
            }

            setOrientation(stacked ? VERTICAL : HORIZONTAL);
        }
    }
}
