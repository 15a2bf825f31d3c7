/*
 * Shows a full-screen dialog whose panel slides in from the left over the game, while the window
 * background fades from transparent up to the overlay colour's own alpha. The panel holds one
 * OverlayTab at a time, picked by Integer key from tabs, and other code reaches the tabs through
 * showTab and sendCommand. Open, drag or tab requests that arrive before the fragment has started
 * are stored in opened, pendingPosition and currentTab. The dialog is then shown once the activity
 * is visible, and onCreateView and onStart apply the stored state. showDialog and hideDialog
 * switch window focus and the current tab's visible hint together, and tell the host only when the
 * visible state really changes.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.res.ResourcesCompat;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.tropico3demo.R;
import com.google.android.gms.common.annotation.KeepName;

@KeepName
public class FeralOverlay extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener
{
    /**
     * A page of the overlay: handleCommand receives what sendCommand routes to its key and returns
     * the answer to that caller, and titleResId is the title shown while the tab is current.
     */
    public static abstract class OverlayTab extends Fragment
    {
        public abstract Object handleCommand(int command, Object data);

        public int titleResId;
        
        public FeralOverlay overlay;
    }

    public interface OverlayHost {
        
    }

    /**
     * Display width in pixels, set in onCreateDialog; the panel is fully out at translationX
     * -screenWidth and fully in at 0.
     */
    public int screenWidth;
    /**
     * Alpha of the overlay colour, which the background reaches when the panel is fully in.
     */
    public int maxAlpha;
    public Dialog dialog;
    public ColorDrawable background;
    public View overlayView;
    public TextView titleView;
    
    public FeralGameActivity activity;
    public OverlayHost host;
    
    /**
     * Drag position recorded before start; -1 means none, in which case onStart hides the dialog.
     */
    public int pendingPosition = -1;
    /**
     * opened records whether the overlay should be open, started is set in onStart, shown means
     * show has been called once, and dialogShowing follows showDialog and hideDialog so the host
     * hears once per change.
     */
    public boolean opened, started, shown, dialogShowing;

    /**
     * Maps an Integer tab key to its OverlayTab; currentTab is -1 while no tab has been picked.
     */
    public final ArrayMap tabs = new ArrayMap();
    public int currentTab = -1;

    public FeralOverlay() {
        this.fullScreen = true;
    }

    @Keep
    public boolean isOverlayOpened() {
        return this.opened;
    }

    @Override // android.app.Fragment
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FeralGameActivity)this.getActivity();
    }

    @Override // android.app.Fragment
    public final void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * The dialog starts out hidden unless a drag is waiting. dialogShowing is reset so that the
     * next showDialog runs in full.
     */
    @Override // android.app.Fragment
    public final void onStart() {
        super.onStart();
        this.started = true;
        this.dialogShowing = false;
        if (this.pendingPosition == -1) {
            this.hideDialog();
        }
        if (this.opened) {
            final int tab = this.currentTab;
            if (tab != -1) {
                // currentTab is cleared so that showTab sees a new key: it loads the tab into the
                // container, sets the title and then opens the overlay through animateOpen(true).
                this.currentTab = -1;
                this.showTab(tab);
            }
        }
    }

    /**
     * Drives one 500 ms slide of the panel to endX and fades the background with it. startAlpha is
     * read from the background when the animator is built, because field initialisers run before
     * the constructor body computes alphaDelta.
     */
    public class OverlayAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        public final int startAlpha = FeralOverlay.this.background.getAlpha();
        public final int alphaDelta;

        public OverlayAnimator(float endX, int endAlpha) {
            this.alphaDelta = endAlpha - this.startAlpha;
            // The slide starts from the view's current translation, so it continues from wherever
            // a drag or a cancelled slide left the panel.
            FeralOverlay.this.overlayView.animate().setListener(this).setUpdateListener(this).setDuration(500L).translationX(endX);
        }

        @Override // android.animation.ValueAnimator.AnimatorUpdateListener
        public final void onAnimationUpdate(ValueAnimator animation) {
            // For example, with startAlpha 40, a target of 200 and fraction 0.5, the alpha is 40 +
            // round(160 * 0.5) = 120.
            final int alpha = this.startAlpha + Math.round(this.alphaDelta * animation.getAnimatedFraction());
            FeralOverlay.this.background.setAlpha(alpha);
        }
    }

    /**
     * Slides the panel fully in to translationX 0 and fades the background up to maxAlpha.
     */
    public final class ShowAnimator extends OverlayAnimator {
        public ShowAnimator() {
            super(0.0f, FeralOverlay.this.maxAlpha);
        }
    }

    /**
     * Slides the panel a full screen width to the left and fades the background to 0. The dialog
     * is hidden both when the slide ends and when it is cancelled.
     */
    public final class HideAnimator extends OverlayAnimator {
        public HideAnimator() {
            super(-FeralOverlay.this.screenWidth, 0);
        }

        @Override // android.animation.AnimatorListenerAdapter
        public final void onAnimationEnd(Animator animation) {
            FeralOverlay.this.hideDialog();
        }

        @Override // android.animation.AnimatorListenerAdapter
        public final void onAnimationCancel(Animator animation) {
            FeralOverlay.this.hideDialog();
        }
    }

    /**
     * Calls show at most once in the fragment's life, and only while the activity reports itself
     * visible.
     */
    public static void showIfReady(FeralOverlay self) {
        if (!self.shown && self.activity != null) {
            if (self.activity.activityVisible) {
                self.show(self.activity.getFragmentManager(), "overlay");
                self.shown = true;
            }
        }
    }

    /**
     * Does nothing while the dialog is already showing. Otherwise it marks the current tab visible
     * and shows the dialog. It then clears FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM so the
     * window takes key input, such as the back key handled in onKey, and tells the host the
     * overlay is up.
     */
    public static void showDialog(FeralOverlay self) {
        if (!self.dialogShowing) {
            self.dialogShowing = true;
            final OverlayTab fragment = (OverlayTab)self.tabs.get(self.currentTab);
            if (fragment != null) {
                fragment.setUserVisibleHint(true);
            }
            self.getDialog().show();
            final Window window = self.getDialog().getWindow();
            if (window != null) {
                window.setFlags(0, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            if (self.host != null) {
                ((FeralGameActivity)self.host).notifyOverlayUpdated(true);
            }
        }
    }

    /**
     * Always hides the window, sets both focus flags so input goes past it, and marks the current
     * tab hidden. The host is told only when dialogShowing was true, so repeated calls report
     * once. It expects the dialog built by onCreateDialog.
     */
    public final void hideDialog() {
        this.dialog.hide();
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final OverlayTab fragment = (OverlayTab)this.tabs.get(this.currentTab);
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
        if (this.dialogShowing) {
            this.dialogShowing = false;
            if (this.host != null) {
                ((FeralGameActivity)this.host).notifyOverlayUpdated(false);
            }
        }
    }

    /**
     * The tab stored under key 1, or null if there is none.
     */
    public final OverlayTab getPrimaryTab() {
        return (OverlayTab)this.tabs.get(1);
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose: {
                this.animateOpen(false);
                break;
            }
        }
    }

    /**
     * Runs on the UI thread. Once the fragment has started, opening shows the dialog and slides
     * in, while closing slides out and leaves the HideAnimator to hide the dialog. Before start,
     * the request is stored in opened and show is asked for, but only until show has been called.
     */
    @Keep
    public void animateOpen(final boolean open) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override //Runnable
                public final void run() {
                    if (FeralOverlay.this.started) {
                        if (open) {
                            // Cancelling before showDialog lets a running hide slide fire its
                            // cancel callback, which hides the dialog, before the dialog is shown
                            // again rather than after it.
                            FeralOverlay.this.overlayView.animate().cancel();
                            
                            FeralOverlay.showDialog(FeralOverlay.this);
                            
                            new ShowAnimator();
                            FeralOverlay.this.opened = true;
                        } else {
                            new HideAnimator();
                            FeralOverlay.this.opened = false;
                        }
                    } else if (!FeralOverlay.this.shown) {
                        FeralOverlay.this.opened = open;
                        FeralOverlay.showIfReady(FeralOverlay.this);
                    }
                }
            });
        }
    }

    @Keep
    public void animatePosition(final int position) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override //Runnable
                public final void run() {
                    if (FeralOverlay.this.started) {
                        // As in animateOpen: a running slide is cancelled first, so it neither
                        // moves the dragged view nor hides the dialog when it ends.
                        FeralOverlay.this.overlayView.animate().cancel();
                        FeralOverlay.showDialog(FeralOverlay.this);
                        
                        // position counts the pixels of the panel already on screen. With
                        // screenWidth 1000 and position 250, translationX is -750, fraction is
                        // 0.25 and alpha is a quarter of maxAlpha, rounded down; positions past
                        // the width clamp alpha at maxAlpha.
                        final float offsetX = -FeralOverlay.this.screenWidth + position;
                        FeralOverlay.this.overlayView.setTranslationX(offsetX);
                        
                        final float fraction = Math.min((offsetX + FeralOverlay.this.screenWidth) / FeralOverlay.this.screenWidth, 1.0f);
                        FeralOverlay.this.background.setAlpha((int)(FeralOverlay.this.maxAlpha * fraction));
                        
                    } else if (!FeralOverlay.this.shown) {
                        // Before start, the position is kept for onCreateView, and it stops
                        // onStart from hiding the dialog.
                        FeralOverlay.this.pendingPosition = position;
                        FeralOverlay.showIfReady(FeralOverlay.this);
                    }
                }
            });
        }
    }

    @Keep
    public void animatePositionEnd(int position) {
        if (this.overlayView != null) {
            // On release, the overlay opens if at least half of it is on screen: with screenWidth
            // 1000, a position of 500 opens it and 499 closes it.
            this.animateOpen(position >= this.screenWidth / 2);
        } else {
            // Without a view the released drag leaves no position waiting, so onStart hides the
            // dialog.
            this.pendingPosition = -1;
        }
    }

    /**
     * Builds the dialog once and returns the same instance on later calls. The background starts
     * fully transparent, maxAlpha is the colour's own alpha and screenWidth comes from the display
     * size; onCreateView and both animators depend on these values.
     */
    @Override // android.app.DialogFragment
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.dialog == null) {
            this.dialog = new Dialog(this.activity, R.style.feralAppTheme);
            final Resources res = this.getResources();
            final int bg = ResourcesCompat.getColor(res, R.color.feralOverlayBg, null);
            this.background = new ColorDrawable(bg);
            this.background.setAlpha(0);
            this.maxAlpha = Color.alpha(bg);
            final Window dialogWindow = this.dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(this.background);
            }
            this.dialog.setOnKeyListener(this);
            final Point outSize = new Point();
            this.dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(outSize);
            this.screenWidth = outSize.x;
        }
        return this.dialog;
    }

    @Override // android.app.Fragment
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        int position = 0;
        this.overlayView = inflater.inflate(R.layout.fragment_feral_overlay, container, false);
        this.titleView = (TextView)this.overlayView.findViewById(R.id.textTitle);
        this.overlayView.findViewById(R.id.btnClose).setOnClickListener(this);
        
        // Only on fresh creation. A known tab that showTab asked for before start becomes the
        // initial tab, else the first key in the map's iteration order. Keys must be Integer for
        // the cast below.
        if (savedInstanceState == null && this.tabs.size() > 0) {
            final int key = this.tabs.containsKey(this.currentTab) ? this.currentTab : (int)this.tabs.keySet().toArray()[0];
            final OverlayTab tab = (OverlayTab)this.tabs.get(key);
            if (tab != null) {
                this.titleView.setText(this.getResources().getString(tab.titleResId));
                this.getChildFragmentManager().beginTransaction().replace(R.id.viewContainer, tab).commit();
                this.currentTab = key;
            }
        }
        // The panel starts at the stored drag position, or at 0, which leaves it fully off screen
        // over a transparent background.
        if (this.pendingPosition >= 0) {
            position = this.pendingPosition;
        }
        final float offsetX = -this.screenWidth + position;
        this.overlayView.setTranslationX(offsetX);
        final float fraction = Math.min((offsetX + this.screenWidth) / (float)this.screenWidth, 1.0f);
        this.background.setAlpha((int)(this.maxAlpha * fraction));
        return this.overlayView;
    }

    /**
     * The back key closes the overlay and is consumed, on both its down and up events; every other
     * key passes on.
     */
    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.animateOpen(false);
            result = true;
        }
        return result;
    }

    /**
     * Once started, a different known key swaps in that tab with a fade and sets its title, while
     * the same key or an unknown one changes nothing; the overlay opens in every case. Before
     * start, the key and an open request are stored for onCreateView and onStart.
     */
    @Keep
    public void showTab(int key) {
        if (this.started) {
            if (key != this.currentTab) {
                final OverlayTab tab = (OverlayTab)this.tabs.get(key);
                if (tab != null) {
                    this.titleView.setText(this.getResources().getString(tab.titleResId));
                    this.getChildFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.viewContainer, tab).commit();
                    this.currentTab = key;
                }
            }
            this.animateOpen(true);
        } else {
            this.opened = true;
            this.currentTab = key;
        }
    }

    /**
     * Returns the tab's answer, or null when no tab is stored under key.
     */
    @Keep
    public Object sendCommand(int key, int command, Object data) {
        final OverlayTab tab = (OverlayTab)this.tabs.get(key);
        if (tab != null) {
            return tab.handleCommand(command, data);
        }
        return null;
    }

}
