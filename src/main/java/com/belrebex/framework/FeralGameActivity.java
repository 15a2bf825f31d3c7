/*
 * Native-activity host that links the game's native code with Android services: loading screen,
 * overlay, alert, progress and text-input dialogs, Google Play, Drive save sync, billing, share
 * and email intents, battery and network queries, and an offscreen web view. Native code calls the
 * @Keep methods, which mostly hand work to runWhenResumed, queued in pendingActions until onResume
 * drains it, and to runOnUiThread. Results go back through the static native methods. Startup is a
 * chain: onStartupDialog fills startupTasks, and each task calls runNextStartupTask to post the
 * next one to the UI thread, until continueStartup or an empty queue reports
 * nativeStartupComplete. Dialog ids count up from Utilities.lastDialogId, and dialogLock
 * serialises dialog creation, dismissal, button reports and focus counting.
 */
package com.belrebex.framework;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebMessage;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belrebex.framework.fragments.AlertTextInputDialogFragment;
import com.belrebex.framework.fragments.BaseDialogFragment;
import com.belrebex.framework.fragments.ButtonDialogFragment;
import com.belrebex.framework.fragments.CommonDialogFragment;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.LoadingScreenFragment;
import com.belrebex.framework.fragments.NotchCalibrationFragment;
import com.belrebex.framework.fragments.OverlaySettingsFragment;
import com.belrebex.framework.fragments.OverlayShowRunnable;
import com.belrebex.framework.fragments.PregameDialogFragment;
import com.belrebex.framework.fragments.RetryVisibilityRunnable;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.tropico3demo.R;
import com.google.android.gms.common.annotation.KeepName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public abstract class FeralGameActivity extends NativeActivity implements ComponentCallbacks2, PregameDialogFragment.PregameHost, AlertTextInputDialogFragment.TextInputListener, FeralGooglePlayServices.ActivityRef, SaveSyncManager.GameHost, FeralOverlay.OverlayHost, FeralOverlay_FeralNet.FeralNetHost, TextInputDialogFragment.TextInputHost, FeralCommonDialog.ResultCallback, ButtonDialogFragment.ButtonDialogHost, FeralAudioDeviceDetector.AudioStateListener, NotchCalibrationFragment.CalibrationHost {
    /**
     * Splash fragment created by the task that onAttachedToWindow queues; hideLoadingScreen
     * dismisses it and clears the field.
     */
    public LoadingScreenFragment loadingScreen;
    /**
     * Created on the first getFeralOverlay call, which onStartupDialog makes. Startup reports to
     * native whether it has a primary tab.
     */
    public FeralOverlay overlay;
    /**
     * Set by onStartupDialog before the overlay is built. It decides both whether a pregame
     * startup task is queued and whether the FeralNet overlay page is added.
     */
    public boolean showPregameUi;
    public FeralGooglePlayServices googlePlay;
    public SaveSyncManager driveSync;
    public FeralGameControllerDetector controllerDetector;
    public FeralAudioDeviceDetector audioDetector;
    public FeralGoogleBillingServices billing;
    public DialogFactory textInput;
    /**
     * The single progress dialog. ProgressDialogUpdater creates it on the UI thread,
     * HideProgressDismissRunnable clears it, and while it exists showProgressDialog reuses its
     * instanceId.
     */
    public FeralCommonDialog progressDialog;
    public PregameDialogFragment pregameDialog;
    /**
     * FIFO of startup Runnables filled by onStartupDialog. runNextStartupTask removes one at a
     * time, so a task that never calls runNextStartupTask stops the chain.
     */
    public final LinkedList startupTasks = new LinkedList();
    /**
     * Static, so every instance shares it. It guards dialog creation, dismissal, native button
     * reports and dialogFocusCount.
     */
    public static final Object dialogLock = new Object();
    /**
     * When its pendingCount is above zero, StartupTaskRunnable parks startup on its
     * pendingCallback instead of moving on.
     */
    public ProfileSyncHandler startupHelper;
    /**
     * Open-dialog count kept by addDialogFocus. Native code hears only the 0 to 1 and 1 to 0
     * transitions.
     */
    public int dialogFocusCount;
    /**
     * True from onStart or onResume until onPause. runWhenResumed runs actions at once while it is
     * true and queues them otherwise.
     */
    public boolean resumed;
    /**
     * Offset that ProgressDialogUpdater adds to the reported progress before dividing by
     * progressTotal. With base 2, progress 0.5 and total 4 the bar shows (2 + 0.5) / 4 = 0.625;
     * while progressTotal is 0 the raw progress is used.
     */
    public int downloadProgressBase;
    public int progressTotal;
    /**
     * True between onStart and onStop. continueStartup defers while it is false, and
     * getFeralOverlay shows an existing overlay only while it is true.
     */
    public boolean activityVisible;
    /**
     * Actions parked by runWhenResumed while paused, run in arrival order by onResume on its
     * thread.
     */
    public ArrayDeque pendingActions;
    /**
     * Set by continueStartup. Once true, runNextStartupTask stops and asyncDriveBackup starts
     * working.
     */
    public boolean startupFinished;
    /**
     * True while continueStartup waits for the activity to become visible. runNextStartupTask does
     * nothing meanwhile, and onStart clears it and calls continueStartup again.
     */
    public boolean startupDeferred;
    /**
     * When true, the sign-in startup task does not advance the chain.
     */
    public boolean deferStartup;
    public FeralCipher cipher;

    public boolean driveSyncStarted;
    /**
     * Raised by the Drive startup task and cleared by finishDriveSync under synchronized(this), so
     * only the first of the sync task and the cancel button advances startup.
     */
    public volatile boolean driveSyncPending;
    /**
     * Set when the Drive consent screen (request 1002) returns and read by the next onResume;
     * onCheckGoogleSignIn clears it.
     */
    public boolean driveSyncRequested;
    public boolean startupAutoPlay;
    /**
     * Sent to native as the iCloudOffered argument by continueStartup. onStartupDialog sets it,
     * onPregameFlag replaces it, and the pregame dialog reads it as autoPlayStored.
     */
    public boolean pregameFlag;

    /**
     * Latest battery broadcast. The first getBatteryStatus call fills it from the sticky value,
     * and its receiver replaces it on each change.
     */
    public Intent batteryIntent;
    public Intent powerSaveIntent;
    public boolean powerSaveMode;
    /**
     * Computed once in onCreate: true when the app's display metrics equal the real screen size,
     * meaning no on-screen navigation bar takes space.
     */
    public boolean hasHardNavBar;
    /**
     * Request code to ActivityResultListener. onActivityResult consults it only for codes its
     * switch does not handle.
     */
    public final HashMap activityResultHandlers = new HashMap();
    /**
     * Non-null while an email activity started with request 1003 is open. A second doEmailIntent
     * is ignored until onActivityResult clears it.
     */
    public Intent emailIntent;
    /**
     * Non-null while a share chooser started with request 1004 is open. Both share methods are
     * ignored until onActivityResult clears it.
     */
    public Intent shareIntent;

    /**
     * Registered in activityResultHandlers under a request code. Results for codes other than 1, 2
     * and 1001 to 1004 are passed to it.
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Called from attachBaseContext, before onCreate, with the incoming base context. Entries such
     * as "fr_FR" are matched against the device's language_COUNTRY.
     */
    public abstract String[] getAvailableLocales(Context context);

    public abstract String getGameName();

    /**
     * Called by the first startup task when nativeGetBuildType returns true.
     */
    public abstract void onGameReady();

    /**
     * The base version offers no products and returns null.
     */
    @Keep
    public String[] getInAppProductsList() {
        return null;
    }

    /**
     * Hook run in onCreate right after the SaveSyncManager is built. Uploads added here count in
     * the check that drops a manager with no uploads that is not alwaysEnabled.
     */
    public void onSyncManagerReady(SaveSyncManager manager) {
    }

    /**
     * Called by StartupTaskRunnable before it checks startupHelper for pending work.
     */
    public void onPreStartup() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The queue must exist before anything can call runWhenResumed.
        pendingActions = new ArrayDeque<>();

        // Passing null instead of savedInstanceState keeps the framework from restoring saved
        // fragments.
        super.onCreate(null);

        new ImmersiveModeListener(this);
        new FeralDisplayCutoutWatcher(this);

        audioDetector = new FeralAudioDeviceDetector(this, this);
        controllerDetector = new FeralGameControllerDetector(this);
        activityVisible = true;
        driveSyncStarted = false;
        startupDeferred = false;
        deferStartup = false;
        driveSyncPending = false;
        driveSyncRequested = false;
        showPregameUi = true;
        downloadProgressBase = 0;
        progressTotal = 0;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean useGoogleBilling = false;
        String googlePlayGameAppId = null;
        // Any failure here, such as missing metadata or a value of another type, leaves billing
        // off and the Play Games app id null.
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData;
            googlePlayGameAppId = (String) metaData.get("com.google.android.gms.games.APP_ID");
            Integer useBillingFlag = (Integer) metaData.get("com.belrebex.framework.GOOGLE_BILLING");
            useGoogleBilling = useBillingFlag != null && useBillingFlag != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        driveSync = new SaveSyncManager(this, this);
        onSyncManagerReady(driveSync);
        // A null driveSync makes the Drive startup task skip straight to the next step.
        if (driveSync.uploads.isEmpty() && !driveSync.alwaysEnabled) {
            driveSync = null;
        }

        googlePlay = new FeralGooglePlayServices(this);
        googlePlay.activityRef = this;
        googlePlay.hasExpansionFile();
        if (googlePlayGameAppId == null || googlePlayGameAppId.isEmpty()) {
            // No Google Play Games app id configured, so sign-in is turned off
            getPrefs().edit().putBoolean("UseGoogleSignIn", false).apply();
        }

        if (useGoogleBilling) {
            billing = new FeralGoogleBillingServices(this, googlePlay);
        }

        String downloadName = getResources().getString(R.string.Startup_Download);
        String downloadDescription = getResources().getString(R.string.Startup_Download);
        NotificationChannel downloadChannel = new NotificationChannel("downloads", downloadName, NotificationManager.IMPORTANCE_DEFAULT);
        downloadChannel.setDescription(downloadDescription);
        NotificationManager downloadManager = getSystemService(NotificationManager.class);
        if (downloadManager != null) {
            downloadManager.createNotificationChannel(downloadChannel);
        }
        String appLabel = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // sendNotification posts to this "general" channel; download notifications use the
        // "downloads" channel.
        NotificationChannel generalChannel = new NotificationChannel("general", appLabel, NotificationManager.IMPORTANCE_HIGH);
        generalChannel.setDescription(appLabel);
        NotificationManager generalManager = getSystemService(NotificationManager.class);
        if (generalManager != null) {
            generalManager.createNotificationChannel(generalChannel);
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics reportedDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(reportedDisplayMetrics);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // For a real screen of 1080x2400 and app metrics of 1080x2274, the heights differ and the
        // result is false.
        hasHardNavBar = reportedDisplayMetrics.widthPixels - dm.widthPixels == 0 && reportedDisplayMetrics.heightPixels - dm.heightPixels == 0;
    }

    @Override
    public final void attachBaseContext(final Context newBase) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String localeString = prefs.getString("_locale", null);
        String fallbackLocale = null;
        Context updatedContext = newBase;
        Configuration config = newBase.getResources().getConfiguration();
        Locale deviceLocale = config.getLocales().get(0);
        if (localeString == null || localeString.isEmpty()) {
            String language = deviceLocale.getLanguage();
            String javaLocaleString = deviceLocale.getLanguage() + "_" + deviceLocale.getCountry();
            if (language.equals("zh") && deviceLocale.getScript().equals("Hant")) {
                javaLocaleString = "zh_TW";
            }
            for (String locale : getAvailableLocales(newBase)) {
                if (locale.equals(javaLocaleString)) {
                    localeString = locale;
                    break;
                } else if (locale.split("_")[0].equals(language)) {
                    fallbackLocale = locale;
                }
            }
            // An empty stored string, as setCurrentLocale writes for null, was handled like no
            // preference above.
            if (localeString == null || localeString.isEmpty()) {
                if (fallbackLocale == null || fallbackLocale.isEmpty()) {
                    localeString = "en_EN";
                } else {
                    localeString = fallbackLocale;
                }
            }
        }
        // This compares the device language, such as "fr", with the whole chosen string, such as
        // "fr_FR"; when the string has a country part they differ and the configuration is
        // replaced.
        if (deviceLocale.getLanguage().equals(localeString) == false) {
            // "de" gives Locale("de", "", ""), and "zh_TW" gives Locale("zh", "TW", "").
            String parts[] = localeString.split("_");
            String language = parts[0];
            String country = parts.length > 1 ? parts[1] : "";
            String variant = parts.length > 2 ? parts[2] : "";
            Locale newLocale = new Locale(language, country, variant);
            config.setLocale(newLocale);
            updatedContext = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(updatedContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (googlePlay != null) {
            googlePlay.release();
        }
    }

    @Override
    public final void onPause() {
        // Undoes the audio receiver registrations made in onResume; pause and resume must stay
        // paired.
        audioDetector.context.unregisterReceiver(audioDetector);
        controllerDetector.listening = false;
        controllerDetector.activity.runOnUiThread(new ControllerRefreshRunnable(controllerDetector));

        // From here runWhenResumed queues actions until the next onResume.
        resumed = false;

        super.onPause();
    }

    @Override
    public final void onStop() {
        if (pregameDialog != null) {
            pregameDialog.onStop();
        }

        if (overlay != null) {
            overlay.onStop();
        }

        // A continueStartup call while invisible now defers instead of finishing.
        activityVisible = false;
        super.onStop();
    }

    @Override
    public final void onStart() {
        super.onStart();

        activityVisible = true;
        // resumed is set here as well as in onResume, so runWhenResumed already runs actions
        // between onStart and onResume.
        resumed = true;

        // Picks up a startup that continueStartup deferred while the activity was stopped.
        if (startupDeferred) {
            startupDeferred = false;
            continueStartup();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        FeralAudioDeviceDetector detector = audioDetector;
        Context detectorContext = detector.context;
        // The device list is refreshed here only until the detector is initialized, and not while
        // music is playing.
        if (!detector.initialized) {
            AudioManager audioManager = (AudioManager) detectorContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && !audioManager.isMusicActive()) {
                detector.updateDevices();
            }
        }
        detectorContext.registerReceiver(detector, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        detectorContext.registerReceiver(detector, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
        detectorContext.registerReceiver(detector, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        detectorContext.registerReceiver(detector, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        controllerDetector.listening = true;
        controllerDetector.activity.runOnUiThread(new ControllerRefreshRunnable(controllerDetector));

        resumed = true;

        // Read before the queued actions run, as they may change it
        boolean syncRequested = driveSyncRequested;
        // Actions run in arrival order on this thread. resumed is already true, so any
        // runWhenResumed call they make runs at once.
        while (true) {
            Runnable r = (Runnable) pendingActions.poll();
            if (r != null) {
                r.run();
            } else {
                break;
            }
        }

        // Marks Drive sync started only when a consent result arrived, sign-in is enabled and
        // startup is finished. In every other case, including an already-started sync, the flag is
        // reset to false.
        if (syncRequested && googlePlay != null && driveSyncStarted == false && isGoogleSignInEnabled() && startupFinished) {
            driveSyncStarted = true;
        } else {
            driveSyncStarted = false;
        }

        if (billing != null) {
            billing.refreshInAppPurchases();
        }

        // A closed overlay is given animateOpen(false) on every resume.
        if (overlay != null && !overlay.isOverlayOpened()) {
            overlay.animateOpen(false);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Starts a non-forced backup; before startupFinished this does nothing.
        asyncDriveBackup(false);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                googlePlay.hasExpansionFile();
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googlePlay.initServices();
                } else {
                    googlePlay.hasExpansionFile();
                }
                break;
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1: {
                googlePlay.hasExpansionFile();
                break;
            }
            case 2: {
                // The settings screen returns no grant result, so the permission is checked
                // directly.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    googlePlay.initServices();
                } else {
                    googlePlay.hasExpansionFile();
                }
                break;
            }
            case 1001: {
                googlePlay.checkSignInStatus();
                break;
            }
            case 1002: {
                // Read at the next onResume. A refusal also turns off the Drive preference and
                // tells native code Drive is disabled.
                driveSyncRequested = true;
                if (resultCode != RESULT_OK) {
                    getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
                    FeralGameActivity.nativeSetGoogleDriveEnabled(false);
                }
                break;
            }
            case 1003: {
                emailIntent = null;
                // Clearing emailIntent allows the next doEmailIntent call.
                nativeSendEmailComplete();
                break;
            }
            case 1004: {
                shareIntent = null;
                break;
            }
            default: {
                // The map is keyed by the boxed request code.
                if (activityResultHandlers.containsKey(requestCode)) {
                    ActivityResultListener handler = (ActivityResultListener) activityResultHandlers.get(requestCode);
                    if (handler != null) {
                        handler.onResult(requestCode, resultCode, data);
                    }
                }
                break;
            }
        }
    }

    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again each time focus returns, then the notch setting is
        // re-applied on the UI thread.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);

            runOnUiThread(new NotchRenderRunnable(this));
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the splash once resumed, then sets sShowImmediately and shows, in order, every
        // dialog fragment that was queued in BaseDialogFragment.pendingFragments.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                LoadingScreenFragment lsf = new LoadingScreenFragment();
                lsf.themeAnimation = R.style.feralSplashTheme;
                lsf.showImmediately = true;
                lsf.show(getFragmentManager(), "Loading");
                loadingScreen = lsf;

                BaseDialogFragment.sShowImmediately = true;
                final FragmentManager fm = getFragmentManager();
                while (true) {
                    LinkedList<BaseDialogFragment> pending = BaseDialogFragment.pendingFragments;
                    if (pending.isEmpty()) {
                        return;
                    }
                    pending.pop().show(fm, null);
                }
            }
        });
    }

    @Keep
    public void onCheckGoogleDrivePermissions() {
        // Acts only with a sync manager, Drive sync enabled, a connected Play client and a
        // successful requestDriveScope.
        if (driveSync != null && isDriveSyncEnabled()) {
            if (googlePlay != null && googlePlay.isConnected() && googlePlay.requestDriveScope()) {
                googlePlay.checkSignInStatus();
            }
        }
    }

    public final void finishDriveSync() {
        // Test-and-clear under the lock. Both the sync task and the cancel button call this, and
        // only the call that finds the flag raised hides the dialog, advances startup and requests
        // a forced backup.
        boolean wasPending;
        synchronized (this) {
            wasPending = driveSyncPending;
            driveSyncPending = false;
        }
        if (wasPending) {
            hideProgressDialog();
            runNextStartupTask();
            // asyncDriveBackup acts only once startupFinished is set.
            asyncDriveBackup(true);
        }
    }

    public final void notifyOverlayUpdated(boolean visible) {
        FeralGameActivity.nativeOverlayUpdated(visible);
    }

    // Will congregate and push data from registered classes to sync manager if there are any available
    @Keep
    public void asyncDriveBackup(final boolean force) {
        SaveSyncManager manager = driveSync;
        // Without a sync manager, or before startup finishes, no backup is queued.
        if (manager != null && startupFinished) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SaveSyncManager sync = driveSync;
                    // LOCK is the same lock the startup sync holds, so a backup and a restore
                    // never work on the shared pending lists at the same time.
                    synchronized (SaveSyncManager.LOCK) {
                        // The transfer lists are rebuilt from uploads on each backup, so entries
                        // left by a previous run are discarded.
                        sync.transfers.clear();
                        sync.staleTransfers.clear();
                        sync.transfers.addAll(sync.uploads);
                        // Stale files are queued only when the cloud service starts.
                        // backupTransfer is told whether it is available and whether to force.
                        boolean available = sync.cloudManager.initService();
                        if (available) {
                            sync.queueStaleFiles();
                        }
                        for (int i = 0; i < sync.transfers.size(); i++) {
                            sync.backupTransfer(i, available, force);
                        }
                        // Entries put into staleTransfers during the backups are uploaded after
                        // every entry has been handled.
                        for (SaveSyncManager.Transfer entry : (ArrayList<SaveSyncManager.Transfer>) sync.staleTransfers) {
                            sync.prepareTransfer(entry);
                        }
                    }
                }
            };
            // The backup runs on the Drive store's executor, not on the calling thread.
            new TaskExecutor(manager.cloudManager.executor).execute(runnable);
        }
    }

    @Keep
    public void addAndroidPreference(String key, String preference) {
        if (getPrefs().getString(key, null) == null && !preference.isEmpty()) {
            getPrefs().edit().putString(key, preference).apply();
        }
    }

    @Keep
    public String getAndroidPreference(String key) {
        return getPrefs().getString(key, null);
    }

    @Keep
    public void onFeralNetLoginResult(int resultCode, String resultValue) {
        if (pregameDialog != null) {
            pregameDialog.loggingIn = false;
            pregameDialog.loginDisabled = (resultCode == 0);

            switch (resultCode) {
                case 0:
                    pregameDialog.loginDisabled = true;
                    pregameDialog.setLoginState(2);
                    break;
                case 1:
                case 3:
                    pregameDialog.loginDisabled = false;
                    pregameDialog.setLoginState(1);

                    final boolean networkError = (resultCode == 3);
                    pregameDialog.getActivity().runOnUiThread(new RetryVisibilityRunnable(pregameDialog, networkError));
                    break;
            }

            // If autoplay was on and has been disabled then hide the auto play pregame UI
            if (pregameDialog.loginDisabled && pregameDialog.autoPlayOn == false && pregameDialog.autoPlayStored && pregameDialog.started == false && pregameDialog.loginDisabled) {
                pregameDialog.dismiss();
            }
            if (resultCode != 0) {
                String reason = "";
                switch (resultCode) {
                    case 1:
                        reason = "Incorrect user credentials";
                        break;
                    case 2:
                        reason = "User is currently logged in on another device";
                        break;
                    case 3:
                        reason = "Network error";
                        break;
                    default:
                        reason = "Unknown reason";
                        break;
                }
                int[] buttonResultCodes = {0};
                this.showAlertDialog(null, "FeralNet login failed due to: " + reason, null, new String[]{getResources().getString(R.string.GenericUI_Continue)}, buttonResultCodes, null, -1);
            }
        }
    }

    @Keep
    public void onFeralNetStatus(boolean success) {

    }

    /**
     * The pregame toggle replaces the flag continueStartup reports to native code.
     */
    public final void onPregameFlag(boolean flag) {
        pregameFlag = flag;
    }

    /**
     * The pregame step does not move startup on itself; its dismissal does.
     */
    public final void onPregameDismissed() {
        pregameDialog = null;
        runNextStartupTask();
    }

    /**
     * The immersive flags onWindowFocusChanged sets, for dialog windows to keep.
     */
    public final int getImmersiveModeVisibilityOverrideFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
    }

    @Override
    public final boolean onDialogButton(FeralCommonDialog dialog, int button, int which, Object[] data) {
        synchronized (FeralGameActivity.dialogLock) {
            return nativeDialogComplete(dialog.instanceId, button, which, data);
        }
    }

    public static void startupComplete(boolean hasTabs, boolean driveSync) {
        // Used when the startup queue empties or a task throws. It passes -1 and iCloudOffered
        // false, where continueStartup passes 0x02 and pregameFlag.
        nativeStartupComplete(-1, false, hasTabs, driveSync);
    }

    @Keep
    public void onStartupDialog(boolean autoPlayOn, boolean showPregame, boolean iCloudOffered, boolean googleDriveOn, boolean isAllowedToEnforceDriveOn) {
        startupAutoPlay = autoPlayOn;
        showPregameUi = showPregame;
        pregameFlag = iCloudOffered;

        getPrefs().edit().putBoolean("UseDriveSaveSync", googleDriveOn).apply();
        getPrefs().edit().putBoolean("UseGoogleSignIn", isAllowedToEnforceDriveOn).apply();

        startupTasks.add(
                new Runnable() {
                    @Override
                    public void run() {
                        if (nativeGetBuildType()) {
                            onGameReady();
                        }
                        runNextStartupTask();
                    }
                }
        );

        if (googlePlay != null) {
            startupTasks.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!driveSyncStarted && isGoogleSignInEnabled()) {
                                driveSyncStarted = true;
                            }
                            // With deferStartup set the chain stops here until something else
                            // calls runNextStartupTask.
                            if (deferStartup == false) {
                                runNextStartupTask();
                            }
                        }
                    }
            );

            startupTasks.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Tells finishDriveSync that it moves startup on once the sync ends.
                            driveSyncPending = false;
                            if (driveSync != null) {
                                driveSyncPending = true;
                                // The progress dialog is shown with no determinate value (-1) and
                                // a cancel button with result code 1.
                                showProgressDialog(-1.0f, null, getResources().getString(R.string.GenericUI_GoogleDriveSynchronising_Body), null, getResources().getString(R.string.GenericUI_Cancel), 1);
                                // Queued after showProgressDialog's action in the same
                                // runWhenResumed order. On the UI thread runOnUiThread runs at
                                // once, so progressDialog exists by the time this callback is
                                // attached.
                                runWhenResumed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.callback = new FeralCommonDialog.ResultCallback() {
                                            @Override
                                            public boolean onDialogButton(FeralCommonDialog dialog, int button, int which, Object[] data) {
                                                switch (button) {
                                                    // Button 2 cancels. finishDriveSync advances startup
                                                    // at once, while the sync task may still be running;
                                                    // that task's later finishDriveSync call finds the
                                                    // flag clear and does nothing.
                                                    case 2: {
                                                        SaveSyncManager sync = driveSync;
                                                        sync.cancelled = true;
                                                        SaveSyncManager.GameHost host = sync.host;
                                                        if (host != null) {
                                                            ((FeralGameActivity) host).finishDriveSync();
                                                        }
                                                        break;
                                                    }
                                                }
                                                return false;
                                            }
                                        };
                                    }
                                });
                                // The sync finishes asynchronously and then calls finishDriveSync,
                                // which runs the next startup step
                                SaveSyncManager manager = driveSync;
                                Runnable syncTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        SaveSyncManager sync = driveSync;
                                        // The same lock as asyncDriveBackup, and all sync state is
                                        // reset before processTransfers runs.
                                        synchronized (SaveSyncManager.LOCK) {
                                            sync.transfers.clear();
                                            sync.transfers.addAll(sync.uploads);
                                            boolean restoreStarted = false;
                                            sync.resolution = 0;
                                            sync.syncStarted = false;
                                            sync.cancelled = false;
                                            sync.hasChanges = false;
                                            sync.processTransfers(false);
                                            if (!sync.cancelled) {
                                                // A restore starts only when nothing changed locally
                                                // and the cloud service is available, using only
                                                // uploads that have an item.
                                                if (!sync.changed && !sync.syncStarted && sync.cloudManager.initService()) {
                                                    sync.syncStarted = true;
                                                    sync.transfers.clear();
                                                    for (SaveSyncManager.Transfer entry : (ArrayList<SaveSyncManager.Transfer>) sync.uploads) {
                                                        if (entry.item != null) {
                                                            sync.transfers.add(entry);
                                                        }
                                                    }
                                                    restoreStarted = sync.startSync();
                                                }
                                                // This task ends the sync itself only when nothing
                                                // changed and no restore started; in the other cases
                                                // it does not call finishDriveSync.
                                                if (!sync.changed && !restoreStarted) {
                                                    SaveSyncManager.GameHost host = sync.host;
                                                    if (host != null) {
                                                        ((FeralGameActivity) host).finishDriveSync();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                };
                                new TaskExecutor(manager.cloudManager.executor).execute(syncTask);
                            }
                            // With no sync manager, startup moves on at once. The flag is not
                            // read here, as the sync may already have finished and cleared it.
                            if (driveSync == null) {
                                runNextStartupTask();
                            }
                        }
                    }
            );
        }

        startupTasks.add(new StartupTaskRunnable(this));

        if (showPregameUi) {
            // This task never calls runNextStartupTask; the chain resumes only when
            // onPregameDismissed runs.
            startupTasks.add(
                    new Runnable() {
                        @Override
                        public void run() {
                            pregameDialog = new PregameDialogFragment();
                            pregameDialog.host = FeralGameActivity.this;
                            pregameDialog.autoPlayOn = startupAutoPlay;
                            pregameDialog.autoPlayStored = pregameFlag;
                            pregameDialog.title = getGameName();
                            pregameDialog.show(getFragmentManager(), "pregame_ui");
                        }
                    }
            );
        }

        startupTasks.add(
                new Runnable() {
                    @Override
                    public void run() {
                        continueStartup();
                    }
                }
        );

        // Creates the overlay now, after showPregameUi is set, so the FeralNet page is added or
        // skipped to match.
        getFeralOverlay();

        // Starts the chain; each task is posted to the UI thread in turn.
        runNextStartupTask();
    }

    @Keep
    public void showTextInputDialog(boolean multi, int type, int max, String title, String contents, int hide) {
        // A new request replaces any open text dialog.
        if (textInput != null) {
            hideTextInputDialog();
        }
        if (title == null || title.isEmpty()) {
            title = this.getString(R.string.text_input_label);
        }
        textInput = new DialogFactory(multi, type, hide, title, contents, max);
        DialogFragment fragment = textInput.fragment;
        // DialogFactory picks the fragment type, and the activity attaches as host or listener to
        // match.
        if (fragment instanceof TextInputDialogFragment) {
            ((TextInputDialogFragment) fragment).host = this;
        } else {
            ((AlertTextInputDialogFragment) fragment).m_listener = this;
        }
        // Single-line input pauses native through nativeOverlayUpdated(true);
        // completeTextInputAndOverlay sends false when it ends.
        if (!multi) {
            FeralGameActivity.nativeOverlayUpdated(true);
        }
        textInput.fragment.show(getFragmentManager(), "text_input");
    }

    @Keep
    public void hideTextInputDialog() {
        if (textInput != null) {
            textInput.fragment.dismiss();
        }
        textInput = null;
    }

    @Keep
    public FeralOverlay getFeralOverlay() {
        // The first call creates the overlay and its FeralNet page without showing it. Later
        // calls, while the overlay is hidden and the activity visible, post a show only when at
        // least one tab exists.
        if (overlay == null) {
            overlay = new FeralOverlay();
            overlay.host = this;
            addFeralNetOverlayPage();
        } else if (!overlay.shown && activityVisible) {
            overlay.activity = this;
            if (overlay.tabs.size() > 0) {
                overlay.activity.runOnUiThread(new OverlayShowRunnable(overlay));
            }
        }
        return overlay;
    }

    @Keep
    public boolean onRequestPlaystoreReview() {
        // Returns whether the prompt was shown. HasReviewed is set by LeaveReviewCallback when the
        // first button is chosen, so the prompt stops appearing after that.
        boolean allowReview = !getPrefs().getBoolean("HasReviewed", false);
        if (allowReview) {
            runOnUiThread(new LeaveReviewRunnable(this));
        }
        return allowReview;
    }

    public void addFeralNetOverlayPage() {
        // The FeralNet page takes priority 0, and only when the pregame UI is enabled.
        if (showPregameUi) {
            FeralOverlay_FeralNet overlayPage = new FeralOverlay_FeralNet();
            overlayPage.host = this;
            this.addOverlayPage(0, R.string.FeralNetUI_PublicName, overlayPage);
        }
    }

    public final void addOverlayPage(int priority, int titleResId, FeralOverlay.OverlayTab tab) {
        // Each priority holds one tab and the first one added keeps it. A call while the overlay
        // is null, or for a taken priority, is silently dropped.
        if (overlay != null && !overlay.tabs.containsKey(priority)) {
            tab.titleResId = titleResId;
            tab.overlay = overlay;
            overlay.tabs.put(priority, tab);
        }
    }

    public final OverlaySettingsFragment getOptionsFragment() {
        // Requires the overlay to exist. A missing primary tab makes a new options fragment and
        // registers it at priority 1.
        OverlaySettingsFragment optionsFragment = (OverlaySettingsFragment) overlay.getPrimaryTab();
        if (optionsFragment == null) {
            optionsFragment = new OverlaySettingsFragment();
            addOverlayPage(1, R.string.GenericUI_MenuTitleOptions, optionsFragment);
        }
        return optionsFragment;
    }

    @Keep
    public boolean isDataFilesVerified() {
        return googlePlay != null && googlePlay.obbFound;
    }

    @Keep
    public void startOffscreenWebView() {
        // All offscreen web view methods run on the UI thread and do nothing while
        // offscreenWebView is null. The view is created once, with the application context.
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(23)
            public void run() {
                if (offscreenWebView == null) {
                    offscreenWebView = new FeralOffscreenWebView(getApplicationContext());
                }
            }
        });
    }

    /**
     * Written and read only inside the UI-thread runnables of the offscreen methods, and by
     * OffscreenCaptureRunnable.
     */
    public FeralOffscreenWebView offscreenWebView;

    @Keep
    public void loadOffscreenURL(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(23)
            public void run() {
                if (offscreenWebView != null) {
                    offscreenWebView.loadUrl(url);
                }
            }
        });
    }

    @Keep
    public void triggerOffscreenCapture(final int requestId) {
        runOnUiThread(new OffscreenCaptureRunnable(requestId, this));
    }

    @Keep
    public void postOffscreenMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(23)
            public void run() {
                if (offscreenWebView != null) {
                    offscreenWebView.postWebMessage(new WebMessage(message), Uri.EMPTY);
                }
            }
        });
    }

    @Keep
    public void resizeOffscreenWebView(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(23)
            public void run() {
                if (offscreenWebView != null) {
                    FeralOffscreenWebView v = offscreenWebView;

                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    // A view without layout parameters gets new ones; in both cases it is then
                    // laid out directly at the new size from the origin.
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(width, height);
                    } else {
                        params.width = width;
                        params.height = height;
                    }
                    v.setLayoutParams(params);

                    v.width = width;
                    v.height = height;
                    v.layout(0, 0, width, height);
                }
            }
        });
    }

    @Keep
    public void destroyOffscreenWebView() {
        runOnUiThread(new Runnable() {
            @Override
            @TargetApi(23)
            public void run() {
                // Only the reference is dropped; a later startOffscreenWebView builds a new view.
                offscreenWebView = null;
            }
        });
    }

    @Keep
    public void doShareTextIntent(String text) {
        // One share at a time; request 1004's result clears shareIntent.
        if (shareIntent == null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");

            startActivityForResult(Intent.createChooser(intent, null), 1004);
            shareIntent = intent;
        }
    }

    @Keep
    public void doShareContentIntent(String contentType, String filePath, byte[] fileData) {
        if (shareIntent == null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(contentType);

            File tempFile = null;
            File cacheDir = CacheFileProvider.getCacheSubdir(this, 1);
            // A readable filePath is copied into cache subdirectory 1 under the same name;
            // otherwise fileData is written to a temp file there. Any failure, or a null share
            // URI, opens no chooser and leaves shareIntent null.
            if (filePath != null) {
                File destFile = new File(cacheDir, new File(filePath).getName());
                if (new File(filePath).canRead()) {
                    if (Utilities.Files.copyFile(new File(filePath), destFile) == false) {
                        destFile = null;
                    }
                } else {
                    destFile = null;
                }
                tempFile = destFile;
            } else if (fileData != null) {
                File destFile = null;
                try {
                    destFile = Utilities.Files.createTempFileKeepingLatest("sharing_content_", ".bin", cacheDir);
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        fos.write(fileData);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    destFile = null;
                }
                tempFile = destFile;
            }
            if (tempFile != null) {
                Uri uri = CacheFileProvider.getShareUri(this, tempFile);
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(Intent.createChooser(intent, null), 1004);
                    shareIntent = intent;
                }
            }
        }
    }

    @Keep
    public void doEmailIntent(String email, String subject, String message, String[] attachments, boolean compressAttachments) {
        if (emailIntent == null) {
            // The mailto selector limits the chooser to email apps while ACTION_SEND carries the
            // extras.
            Intent intentData = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.setSelector(intentData);

            if (message != null && !message.isEmpty()) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            }

            if (attachments != null && attachments.length > 0) {
                File attachFile = null;
                try {
                    File cacheDir = CacheFileProvider.getCacheSubdir(this, 0);
                    // All attachments are zipped into one file in cache subdirectory 0. If zipping
                    // fails, the email is sent without an attachment; if the zip gets no share
                    // URI, no email is sent at all.
                    attachFile = Utilities.Files.createTempFileKeepingLatest("email_attachments_", ".zip", cacheDir);

                    Utilities.Files.zipFiles(attachFile, attachments, null, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    attachFile = null;
                }
                if (attachFile != null) {
                    Uri emailUri = CacheFileProvider.getShareUri(this, attachFile);
                    if (emailUri != null) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        sendIntent = null;
                    }
                }
            }

            if (sendIntent != null) {
                startActivityForResult(sendIntent, 1003);
                emailIntent = sendIntent;
            }
        }
    }

    public void doPerformNotchCalibration(View referenceView) {
        // The reference view is not used; native code is asked with null data.
        nativePerformNotchCalibration(null);
    }

    @Keep
    public boolean doViewIntent(String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    @Keep
    public void downloadFile(String url, String path) {
        // Runs on a TaskExecutor; the caller is not told when it ends or fails.
        new TaskExecutor(null).execute(new DownloadFileRunnable(url, path));
    }

    public final void startDownload(String url, String path, int progressBase) {
        // Stores the offset ProgressDialogUpdater adds to progress, then lets native code
        // download.
        downloadProgressBase = progressBase;
        nativeDownloadURL(url, path);
    }

    @Keep
    public void sendNotification(String title, String content, int notifyId) {
        // Tapping the notification brings this activity forward. Reusing a notifyId replaces the
        // earlier notification.
        Intent intent = new Intent(this, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(notifyId, builder.build());
    }

    @Keep
    public String getNetworkOperatorName() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string when no telephony service exists.
        return manager != null ? manager.getNetworkOperatorName() : "";
    }

    @Keep
    public BatteryStatus getBatteryStatus() {
        // The battery broadcast is sticky, so registering returns the current state at once; later
        // broadcasts replace it through the receiver.
        if (batteryIntent == null) {
            IntentFilter bifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryIntent = getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    batteryIntent = intent;
                }
            }, bifilter);
        }

        if (powerSaveIntent == null) {
            IntentFilter bifilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    powerSaveIntent = intent;
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    powerSaveMode = pm != null && pm.isPowerSaveMode();
                }
            }, bifilter);
            // This broadcast is not sticky, so registering returns null; the field marks the
            // receiver as registered until the first broadcast replaces it.
            powerSaveIntent = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            powerSaveMode = pm != null && pm.isPowerSaveMode();
        }

        final int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Level and scale go to native code raw, such as 45 and 100, with -1 when an extra is
        // missing. A full battery also counts as charging.
        final int max = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        final boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        return new BatteryStatus(isCharging, level, max, powerSaveMode);
    }

    @Keep
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        int simple = 0;
        if (cm != null) {
            final Network activeNet = cm.getActiveNetwork();
            if (activeNet != null) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                        simple = 2;
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        simple = 1;
                    }
                }
            }
        }
        return simple;
    }

    @Keep
    public boolean hasHardNavigationBar() {
        return hasHardNavBar;
    }

    @Keep
    public boolean hasNetworkCapability(int caps) {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final Network activeNet = cm.getActiveNetwork();
            final NetworkCapabilities nc = activeNet != null ? cm.getNetworkCapabilities(activeNet) : null;
            if (nc != null) {
                return nc.hasCapability(caps);
            }
        }
        return false;
    }

    @Keep
    public FeralGoogleBillingServices getBilling() {
        return billing;
    }

    @Keep
    public FeralGameControllerDetector getGameControllerDetector() {
        return this.controllerDetector;
    }

    @Keep
    public FeralGooglePlayServices getGooglePlay() {
        return this.googlePlay;
    }

    @Keep
    public FeralCipher getCipher() {
        if (cipher == null) {
            cipher = new FeralCipher(this);
        }
        return cipher;
    }

    @Keep
    public void setCurrentLocale(String currentLocale) {
        if (currentLocale == null) {
            currentLocale = "";
        }
        getPrefs().edit().putString("_locale", currentLocale).apply();
    }

    @Keep
    public void setRenderUnderNotch(boolean underNotch) {
        getPrefs().edit().putBoolean("RenderUnderNotch", underNotch).apply();

        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new NotchRenderRunnable(FeralGameActivity.this));
            }
        });
    }

    @Keep
    public void onRequestNotchCalibration() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotchCalibrationFragment cal = new NotchCalibrationFragment();
                cal.host = FeralGameActivity.this;
                cal.showImmediately = true;
                cal.fullScreen = true;
                cal.show(getFragmentManager(), "NotchCallibration");
            }
        });
    }

    // ---- AlertDialog ----
    @Keep
    public int showAlertDialog(final String title, final String body, final String footer, final String[] buttons, final int[] buttonResultCodes, final FeralCommonDialog.Component[] components, final float autoDismissTime) {
        final int dialogId = Utilities.lastDialogId + 1;
        Utilities.lastDialogId = dialogId;
        runWhenResumed(new AlertDialogRunnable(this, dialogId, title, body, footer, buttons, buttonResultCodes, components, autoDismissTime));
        return dialogId;
    }

    @Keep
    public void setAlertDialogButton(final int dialogId, final int buttonIndex, final boolean enable) {
        runWhenResumed(new AlertButtonRunnable(this, dialogId, buttonIndex, enable));
    }

    @Keep
    public void setAlertMessage(final int dialogId, final String title, final String body, final String footer) {
        runWhenResumed(new AlertMessageRunnable(this, dialogId, title, body, footer));
    }

    @Keep
    public void hideAlertDialog(final int dialogId) {
        runWhenResumed(new AlertDialogDismissRunnable(dialogId, this));
    }

    public final boolean completeCustomDialog(int instanceId, String data) {
        return nativeDialogCompleteCustom(instanceId, data);
    }

    @Keep
    public int showCustomDialog(final String layoutIdentifier, final boolean fullScreen, final boolean animated) {
        final int layoutResId = getResources().getIdentifier(layoutIdentifier, "layout", getPackageName());
        int dialogId;
        if (layoutResId != 0) {
            dialogId = Utilities.lastDialogId + 1;
            Utilities.lastDialogId = dialogId;
            final int requestCode = dialogId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ButtonDialogFragment fragment = new ButtonDialogFragment();
                    fragment.layoutResId = layoutResId;
                    fragment.host = FeralGameActivity.this;
                    fragment.requestCode = requestCode;
                    fragment.fullScreen = fullScreen;
                    fragment.animated = animated;
                    fragment.show(getFragmentManager(), layoutIdentifier);
                }
            });
        } else {
            dialogId = 0;
        }
        return dialogId;
    }
    // ---- END AlertDialog ----

    @Keep
    public void openStorePage(String storeURL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // storeURL is a package id appended to the Play Store details address, and the intent is
        // aimed at the Play Store app.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + storeURL));
        intent.setPackage("com.android.vending");
        this.startActivity(intent);
    }

    @Keep
    public void restartApp() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.finishAffinity();
                    startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final int mPendingIntentId = 4759203;
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (mgr != null) {
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    }
                }
                System.exit(0);
            }
        }
    }

    @Keep
    public void setAlertProgress(final int dialogId, final String title, final String body, final float progress, final int state) {
        runWhenResumed(new AlertProgressRunnable(this, dialogId, title, body, progress, state));
    }

    public final void runWhenResumed(final Runnable action) {
        // While resumed the action runs at once on the caller's thread; otherwise it waits in
        // pendingActions for onResume.
        if (resumed) {
            action.run();
        } else {
            pendingActions.offer(action);
        }
    }

    @Keep
    public int showProgressDialog(final float progress, final String title, final String phase, final String subtitle, final String button, final int resultCode) {
        // While a progress dialog exists its instanceId is returned again, so repeated calls
        // update the same dialog.
        int dialogId = 0;
        CommonDialogFragment current = progressDialog;
        if (current != null) {
            dialogId = current.instanceId;
        } else {
            dialogId = Utilities.lastDialogId + 1;
            Utilities.lastDialogId = dialogId;
        }
        runWhenResumed(new ProgressDialogRunnable(this, dialogId, progress, title, phase, subtitle, button, resultCode));
        return dialogId;
    }

    @Keep
    public void hideProgressDialog() {
        runWhenResumed(new HideProgressRunnable(this));
    }

    public final boolean isGoogleSignInEnabled() {
        // Both preferences default to true, and Drive sync also needs sign-in enabled.
        return getPrefs().getBoolean("UseGoogleSignIn", true);
    }

    public final boolean isDriveSyncEnabled() {
        return getPrefs().getBoolean("UseDriveSaveSync", true) && isGoogleSignInEnabled();
    }

    @Keep
    public void onCheckGoogleSignIn() {
        // With sign-in off, the Play client is released but the field keeps its reference.
        if (isGoogleSignInEnabled() && googlePlay != null) {
            driveSyncRequested = false;
        } else if (googlePlay != null) {
            googlePlay.release();
        }
    }

    @Keep
    public void onCheckKeyboardVisibility() {
        // The visible window frame shrinks when the keyboard covers part of the screen; native
        // code compares the four edges.
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        nativeEventKeyboardCheckVisibility(outRect.left, outRect.top, outRect.right, outRect.bottom);
    }

    @Keep
    public void hideLoadingScreen() {
        loadingScreen.dismiss();
        loadingScreen = null;
    }

    public final String getNativeString(int resourceId) {
        return nativeStringReplace(getResources().getString(resourceId));
    }

    public final String getGameString(int resourceId) {
        // Every "#{game_name}" in the string is replaced, so "Rate #{game_name}" becomes "Rate "
        // followed by the game name.
        return getResources().getString(resourceId).replace("#{game_name}", getGameName());
    }

    public final SharedPreferences getPrefs() {
        // The same default preferences file that attachBaseContext reads the locale from.
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    public final String updateTextInput(String str, CharSequence sequence, int cursor, int start, int end) {
        return nativeTextInputUpdate(str.toString(), sequence.toString(), cursor, start, end);
    }

    public final void completeTextInput(boolean escaped) {
        // Sends the final text, with the cancel flag, to native code and forgets the dialog. The
        // AndOverlay variant also unpauses native.
        if (textInput != null) {
            nativeTextInputComplete(escaped, ((DialogFactory.TextDialog) textInput.fragment).getText());
            textInput = null;
        }
    }

    public final void completeTextInputAndOverlay(boolean escaped) {
        if (textInput != null) {
            nativeTextInputComplete(escaped, ((DialogFactory.TextDialog) textInput.fragment).getText());
            textInput = null;
            nativeOverlayUpdated(false);
        }

    }

    public final void runNextStartupTask() {
        // Stops once startup is finished or deferred. The head task is removed on the calling
        // thread and run on the UI thread. A task that throws ends startup through startupComplete
        // and abandons the rest of the queue, as an empty queue does.
        if (startupFinished == false && startupDeferred == false) {
            if (startupTasks.size() > 0) {
                final Runnable task = (Runnable) startupTasks.remove();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Exception e) {
                            startupComplete(overlay != null && overlay.getPrimaryTab() != null, isDriveSyncEnabled());
                        }
                    }
                });
            } else {
                startupComplete(overlay != null && overlay.getPrimaryTab() != null, isDriveSyncEnabled());
            }
        }
    }

    public final void continueStartup() {
        // While invisible, startup is only marked deferred and onStart calls this again. While
        // visible, it finishes and reports 0x02 with pregameFlag.
        if (activityVisible) {
            startupFinished = true;
            startupDeferred = false;
            nativeStartupComplete(0x02, pregameFlag, overlay != null && overlay.getPrimaryTab() != null, isDriveSyncEnabled());
        } else {
            startupFinished = false;
            startupDeferred = true;
        }
    }

    // Returns true when the permission is already granted; otherwise asks for it,
    // or opens the app settings when it was refused before
    public static boolean requestPermissionIfNeeded(FeralGameActivity activity, String permission, int requestCode, String deniedPrefKey) {
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean openSettings;
            // The settings screen is opened only when deniedPrefKey is true and Android no longer
            // offers a rationale. This method does not set that preference itself.
            if (activity.getPrefs().getBoolean(deniedPrefKey, false)) {
                openSettings = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            } else {
                openSettings = false;
            }
            if (openSettings) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
            granted = false;
        }
        return granted;
    }

    public static void notifySystemUiVisibility(final int visibility) {
        nativeSystemUiVisibilityChange(visibility);
    }

    @Keep
    public void addDialogFocus(boolean open) {
        // Opening two dialogs and closing one tells native true once; false is sent only when the
        // count returns to 0.
        synchronized (dialogLock) {
            if (open) {
                if (++dialogFocusCount == 1) {
                    nativeSetDialogsOpen(true);
                }
            } else {
                if (--dialogFocusCount == 0) {
                    nativeSetDialogsOpen(false);
                }
            }
        }
    }

    public static String replaceNativeStrings(String text) {
        return nativeStringReplace(text);
    }

    private static native boolean nativeDialogComplete(final int instanceId, final int index, final int which, final Object[] extraData);

    private static native boolean nativeDialogCompleteCustom(final int instanceId, final String data);

    public static native boolean nativeGetBuildType();

    private static native void nativeStartupComplete(final int create_ui, final boolean iCloudOffered, final boolean hasTabs, final boolean googleDriveAvailable);

    public static native boolean nativeSetDialogsOpen(final boolean value);

    private static native void nativeSystemUiVisibilityChange(final int visibility);

    private static native String nativeStringReplace(final String text);

    private static native void nativeTextInputComplete(final boolean cancel, final String inputMessage);

    private static native String nativeTextInputUpdate(final String text, final String composingText, final int cursorPosition, final int selectionStart, final int selectionEnd);

    private static native void nativeDownloadURL(final String url, final String filePath);

    private static native void nativeEventKeyboardCheckVisibility(final int left, final int top, final int right, final int bottom);

    private static native void nativeSendEmailComplete();

    private static native void nativeExternalAudioChanges(final boolean headphonesConnected, final boolean bluetoothConnected);

    private static native void nativeSetGoogleDriveEnabled(final boolean enabled);

    private static native void nativeOverlayUpdated(final boolean pause);

    public static native void nativePerformNotchCalibration(final Object data);

    private static native int nativeSetNotchSizeOverride(int notchCtrl);

    public final void feralNetLogin(String email, String password) {
        nativeFeralNetLogin(email, password);
    }

    public final void setNotchSizeOverride(int notchCtrl) {
        nativeSetNotchSizeOverride(notchCtrl);
    }

    public final String getAutoLoginUsername() {
        // Returns null when native auto-login is off.
        return nativeFeralNetAutoLogin() == true ? nativeFeralNetLoginGetUsername() : null;
    }

    public final void feralNetLogout() {
        // Native logout is requested, then a one-button alert with result code 0 is shown.
        nativeFeralNetLogout();
        int[] buttonResultCodes = {0};
        this.showAlertDialog(null, "You will be logged out on the NEXT launch of the game.\nCurrent game session will remains unchanged.", null, new String[]{getResources().getString(R.string.GenericUI_Continue)}, buttonResultCodes, null, -1);
    }

    public final void notifyExternalAudioChanges(final boolean headphonesConnected, final boolean bluetoothConnected) {
        nativeExternalAudioChanges(headphonesConnected, bluetoothConnected);
    }

    private static native boolean nativeFeralNetAutoLogin();

    private static native String nativeFeralNetLoginGetUsername();

    private static native void nativeFeralNetLogin(final String username, final String password);

    private static native void nativeFeralNetLogout();

    @Keep
    public static class BatteryStatus {
        @KeepName
        boolean mIsCharging;

        @KeepName
        int mLevel;

        @KeepName
        int mMax;

        @KeepName
        boolean mLowPowerMode;

        public BatteryStatus(boolean isCharging, int level, int max, boolean lowPowerMode) {
            mIsCharging = isCharging;
            mLevel = level;
            mMax = max;
            mLowPowerMode = lowPowerMode;
        }
    }
}
