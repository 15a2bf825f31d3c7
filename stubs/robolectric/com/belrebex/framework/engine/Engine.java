/*
 * Stand-in for the game engine (the native library behind the `native` methods). It plays no game:
 * the shadows in this folder record each native call, in order, here, and answer from their input
 * and from the small state below. The start launcher and the tests read the record.
 */
package com.belrebex.framework.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Engine {
    private static final List<String> calls = new ArrayList<>();
    private static final List<Object[]> arguments = new ArrayList<>();

    /** Engine properties of the FeralNet page, keyed "category/key". */
    public static final Map<String, String> properties = new HashMap<>();
    /** Engine preferences of the settings screen, keyed by preference name. */
    public static final Map<String, Object> preferences = new HashMap<>();

    /** Answer of nativeGetBuildType. */
    public static boolean buildType = true;
    /** Answers of nativeFeralNetAutoLogin and nativeFeralNetLoginGetUsername. */
    public static boolean autoLogin;
    public static String username = "";
    /** The running game activity, set when it is created. */
    public static FeralGameActivity activity;

    private Engine() {
    }

    public static synchronized void record(String name, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
        arguments.add(args);
    }

    /** Every call so far, one line each, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The arguments of the latest call of that native, or null when it was not called. */
    public static synchronized Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(name + "(")) {
                return arguments.get(i);
            }
        }
        return null;
    }

    public static synchronized int count(String name) {
        int n = 0;
        for (String call : calls) {
            if (call.startsWith(name + "(")) {
                n++;
            }
        }
        return n;
    }

    public static synchronized void reset() {
        calls.clear();
        arguments.clear();
        properties.clear();
        preferences.clear();
        buildType = true;
        autoLogin = false;
        username = "";
        activity = null;
    }

    /** Puts the game's data file where installing the game puts it: the app's OBB folder. */
    public static void installDataFile() throws IOException {
        ShadowEnvironment.addExternalDir("storage");
        File obbDir = RuntimeEnvironment.getApplication().getObbDir();
        obbDir.mkdirs();
        new File(obbDir, "main.1_core.obb").createNewFile();
    }

    /**
     * Runs the main looper, as the device does while the game waits, until the condition holds.
     * Returns false when it still does not hold after about thirty seconds.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs an engine answer later on the main thread, as the engine calls back from its own loop. */
    static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
