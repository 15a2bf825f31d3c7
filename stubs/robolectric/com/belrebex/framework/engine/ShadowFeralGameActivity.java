/*
 * Engine stand-in for FeralGameActivity's natives: each call is recorded in Engine and answered
 * from its input (dialog results let the dialog close, strings come back unchanged, a FeralNet
 * login answers through onFeralNetLoginResult).
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGameActivity.class)
public class ShadowFeralGameActivity extends ShadowNativeActivity {
    @Implementation
    protected static boolean nativeDialogComplete(int instanceId, int index, int which, Object[] extraData) {
        Engine.record("nativeDialogComplete", instanceId, index, which, extraData);
        return false;
    }

    @Implementation
    protected static boolean nativeDialogCompleteCustom(int instanceId, String data) {
        Engine.record("nativeDialogCompleteCustom", instanceId, data);
        return false;
    }

    @Implementation
    protected static boolean nativeGetBuildType() {
        Engine.record("nativeGetBuildType");
        return Engine.buildType;
    }

    @Implementation
    protected static void nativeStartupComplete(int createUi, boolean iCloudOffered, boolean hasTabs, boolean googleDriveAvailable) {
        Engine.record("nativeStartupComplete", createUi, iCloudOffered, hasTabs, googleDriveAvailable);
    }

    @Implementation
    protected static boolean nativeSetDialogsOpen(boolean value) {
        Engine.record("nativeSetDialogsOpen", value);
        return value;
    }

    @Implementation
    protected static void nativeSystemUiVisibilityChange(int visibility) {
        Engine.record("nativeSystemUiVisibilityChange", visibility);
    }

    @Implementation
    protected static String nativeStringReplace(String text) {
        Engine.record("nativeStringReplace", text);
        return text;
    }

    @Implementation
    protected static void nativeTextInputComplete(boolean cancel, String inputMessage) {
        Engine.record("nativeTextInputComplete", cancel, inputMessage);
    }

    @Implementation
    protected static String nativeTextInputUpdate(String text, String composingText, int cursorPosition, int selectionStart, int selectionEnd) {
        Engine.record("nativeTextInputUpdate", text, composingText, cursorPosition, selectionStart, selectionEnd);
        return text;
    }

    @Implementation
    protected static void nativeDownloadURL(String url, String filePath) {
        Engine.record("nativeDownloadURL", url, filePath);
    }

    @Implementation
    protected static void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom) {
        Engine.record("nativeEventKeyboardCheckVisibility", left, top, right, bottom);
    }

    @Implementation
    protected static void nativeSendEmailComplete() {
        Engine.record("nativeSendEmailComplete");
    }

    @Implementation
    protected static void nativeExternalAudioChanges(boolean headphonesConnected, boolean bluetoothConnected) {
        Engine.record("nativeExternalAudioChanges", headphonesConnected, bluetoothConnected);
    }

    @Implementation
    protected static void nativeSetGoogleDriveEnabled(boolean enabled) {
        Engine.record("nativeSetGoogleDriveEnabled", enabled);
    }

    @Implementation
    protected static void nativeOverlayUpdated(boolean pause) {
        Engine.record("nativeOverlayUpdated", pause);
    }

    @Implementation
    protected static void nativePerformNotchCalibration(Object data) {
        Engine.record("nativePerformNotchCalibration", data);
    }

    @Implementation
    protected static int nativeSetNotchSizeOverride(int notchCtrl) {
        Engine.record("nativeSetNotchSizeOverride", notchCtrl);
        return notchCtrl;
    }

    @Implementation
    protected static boolean nativeFeralNetAutoLogin() {
        Engine.record("nativeFeralNetAutoLogin");
        return Engine.autoLogin;
    }

    @Implementation
    protected static String nativeFeralNetLoginGetUsername() {
        Engine.record("nativeFeralNetLoginGetUsername");
        return Engine.username;
    }

    /** Logs in any user with a password (result 0); an empty password is refused (result 1). */
    @Implementation
    protected static void nativeFeralNetLogin(String username, String password) {
        Engine.record("nativeFeralNetLogin", username, password);
        final int result = password == null || password.isEmpty() ? 1 : 0;
        if (result == 0) {
            Engine.username = username;
        }
        final FeralGameActivity activity = Engine.activity;
        if (activity != null) {
            Engine.answer(() -> activity.onFeralNetLoginResult(result, username));
        }
    }

    @Implementation
    protected static void nativeFeralNetLogout() {
        Engine.record("nativeFeralNetLogout");
        Engine.username = "";
    }
}
