/*
 * Reports the display cutout to native code. The constructor registers this listener on the
 * activity's decor view and asks for an insets pass. Each insets dispatch posts a CutoutUpdater to
 * the view's queue. The updater turns the cutout's bounding rectangles into fractions of the
 * view's width and height and passes them to native code as four parallel arrays.
 */
package com.belrebex.framework;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener {
    /**
     * Receives the count and four parallel arrays; index i of each array describes the same
     * rectangle.
     */
    private static native void nativeSetCutouts(int size, float[] leftCoords, float[] topCoords, float[] rightCoords, float[] bottomCoords);

    public final class CutoutUpdater implements Runnable {
        public final View view;
        public final DisplayCutout cutout;

        public CutoutUpdater(View _view, DisplayCutout displayCutout) {
            view = _view;
            cutout = displayCutout;
        }

        @Override
        public final void run() {
            // When no cutout is reported, native code is not called at all.
            if (cutout != null) {
                final float width = view.getWidth();
                final float height = view.getHeight();
                final List<Rect> rects = cutout.getBoundingRects();
                int count = rects.size();
                final float[] coordLeft = new float[count];
                final float[] coordRight = new float[count];
                final float[] coordTop = new float[count];
                final float[] coordBottom = new float[count];
                // Bounding rects are passed as fractions of the view size
                for (int index = 0; index < count; ++index) {
                    Rect rect = rects.get(index);
                    // For example, in a 1080-pixel-wide view a rect spanning x 500 to 580 gives
                    // left 0.463 and right 0.537.
                    coordLeft[index] = rect.left / width;
                    coordRight[index] = rect.right / width;
                    coordTop[index] = rect.top / height;
                    coordBottom[index] = rect.bottom / height;
                }
                setCutouts(count, coordLeft, coordTop, coordRight, coordBottom);
            }
        }
    }

    public FeralDisplayCutoutWatcher(FeralGameActivity activity) {
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
        // Asks for an insets pass right away, so a first report arrives now rather than only after
        // a later insets change.
        activity.getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (windowInsets != null) {
            // Posting moves the work to the view's message queue, after this dispatch returns; a
            // null insets object posts nothing.
            view.post(new CutoutUpdater(view, windowInsets.getDisplayCutout()));
        }

        return windowInsets;
    }

    /**
     * Passes the arrays unchanged to the native method.
     */
    public static void setCutouts(int count, float[] coordLeft, float[] coordTop, float[] coordRight, float[] coordBottom) {
        nativeSetCutouts(count, coordLeft, coordTop, coordRight, coordBottom);
    }
}
