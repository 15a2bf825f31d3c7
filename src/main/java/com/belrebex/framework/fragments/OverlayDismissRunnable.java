package com.belrebex.framework.fragments;

//=====================================================================================================================
//
public final class OverlayDismissRunnable implements Runnable {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public final FeralOverlay overlay;

    //-----------------------------------------------------------------------------------------------------------------
    //
    public OverlayDismissRunnable(FeralOverlay overlay) {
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
