/*
 * Defers showing a FeralOverlay: posting an instance to a handler or executor puts off the
 * showIfReady check until the runnable actually runs. The check therefore sees the overlay's state
 * at that moment, not at construction.
 */
package com.belrebex.framework.fragments;

//=====================================================================================================================
//
public final class OverlayShowRunnable implements Runnable {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public final FeralOverlay overlay;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public OverlayShowRunnable(FeralOverlay overlay) {
        // Final, so every run checks the same overlay.
        this.overlay = overlay;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void run() {
        // This holds one overlay fixed at construction and only forwards to showIfReady, so it can
        // be handed to anything that runs a Runnable.
        FeralOverlay.showIfReady(overlay);
    }
}
