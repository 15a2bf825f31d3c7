/*
 * Checks the device queries and callbacks MainActivity offers the engine by configuring shadow
 * system services and reading back either return values or the native calls Engine records.
 * Battery, network and operator name are pulled on demand, locale and preferences carry over to
 * later activity instances, and the cipher is exercised as a round trip. Audio and controller
 * changes are pushed to Engine from broadcasts and input-device listeners, and the main looper is
 * idled so that posted work is flushed. Engine.reset() runs before each test, so call counts cover
 * only that test.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.InputDevice;

import com.belrebex.framework.engine.Engine;
import com.belrebex.tropico3demo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.Locale;

/** Device facts and services the engine asks for: battery, network, locale, prefs, keystore, audio, controllers. */
@RunWith(RobolectricTestRunner.class)
public class PlatformDeviceTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    private static MainActivity start() {
        // Builds a fresh activity through create, start, resume and visible; tests that must act
        // between lifecycle steps use an ActivityController directly instead.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void batteryAndNetworkStatus() {
        MainActivity activity = start();
        // A sticky broadcast stays readable after it is sent; FULL status is reported as charging,
        // and level and scale come through raw as 45 and 50 rather than as a percentage.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        FeralGameActivity.BatteryStatus battery = activity.getBatteryStatus();
        assertTrue(battery.mIsCharging);
        assertEquals(45, battery.mLevel);
        assertEquals(50, battery.mMax);
        assertTrue(battery.mLowPowerMode);
        // The receiver count is taken before a second read and compared after it, so each read
        // must leave the registered receivers as it found them.
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        activity.getBatteryStatus();
        assertEquals(receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Transport maps to a small code: cellular alone gives 1, and once Wi-Fi is also present
        // the result is 2, so Wi-Fi wins when both are listed.
        assertEquals(1, activity.getNetworkType());
        assertTrue(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(2, activity.getNetworkType());
        // With no active network info the type drops to 0 and capability checks return false, even
        // though caps still lists INTERNET.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.getNetworkType());
        assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));

        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Isla Mobile");
        // The operator name comes straight from TelephonyManager.
        assertEquals("Isla Mobile", activity.getNetworkOperatorName());
    }

    @Test
    public void localeIsChosenAtStartAndSetByTheEngine() {
        // Qualifiers set the system locale for the next activity; an fr-CA system starts in
        // Locale.FRANCE rather than the Canadian variant.
        RuntimeEnvironment.setQualifiers("fr-rCA");
        MainActivity activity = start();
        assertEquals(Locale.FRANCE, activity.getResources().getConfiguration().getLocales().get(0));
        // The engine passes an underscore-separated tag; it takes effect for activities created
        // afterwards, which is why a new one is started to check it.
        activity.setCurrentLocale("de_DE");
        assertEquals(Locale.GERMANY, start().getResources().getConfiguration().getLocales().get(0));

        RuntimeEnvironment.setQualifiers("ja-rJP");
        // Clearing the choice with null under a ja-JP system yields the en/EN fallback locale.
        activity.setCurrentLocale(null);
        assertEquals(new Locale("en", "EN"), start().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void androidPreferencesKeepTheFirstValue() {
        MainActivity activity = start();
        // The first value stored for a key wins: the second add leaves "first" in place, and a key
        // added with an empty value reads back as null.
        activity.addAndroidPreference("DeviceId", "first");
        activity.addAndroidPreference("DeviceId", "second");
        activity.addAndroidPreference("Empty", "");
        assertEquals("first", activity.getAndroidPreference("DeviceId"));
        assertNull(activity.getAndroidPreference("Empty"));
    }

    @Test
    public void cipherRoundTripsThroughTheKeystore() {
        // Sealing is keyed by an alias; two encryptions of the same bytes differ, yet each one
        // decrypts to the original.
        FeralCipher cipher = start().getCipher();
        byte[] save = "gold=1200".getBytes();
        String sealed = cipher.encryptBase64("saves", save);
        assertNotEquals(sealed, cipher.encryptBase64("saves", save));
        assertArrayEquals(save, cipher.decryptBase64("saves", sealed));
        // Replaces the Base64 character at index 20 with a different valid one; decryption must
        // return null rather than throw or yield altered bytes, and the untouched text must still
        // decrypt afterwards.
        String damaged = sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21);
        assertNull(cipher.decryptBase64("saves", damaged));
        assertArrayEquals(save, cipher.decryptBase64("saves", sealed));
        // Text sealed under "saves" cannot be opened with another alias.
        assertNull(cipher.decryptBase64("other", sealed));
        // The hash comes back as Base64 text, trimmed before comparing to allow for trailing
        // whitespace.
        assertEquals("kAFQmDzST7DWlj99KOF/cg", cipher.hashMD5("abc".getBytes()).trim());
    }

    @Test
    public void audioDevicesReportHeadsetAndBluetoothChanges() {
        // The headset proxy is registered on the adapter before create, so it is already in place
        // for anything the activity does when it is created.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // Output devices are set between create and start, so the wired headset is present when
        // start and resume report the audio state.
        shadowOf(activity.getSystemService(AudioManager.class)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        controller.start().resume();
        // Across the three reports, a wired headset gives {true, true}, an unplug gives {false,
        // false} and a connected headset-profile device gives {true, false}, so the second flag
        // follows only the wired state.
        assertArrayEquals(new Object[]{true, true}, Engine.last("nativeExternalAudioChanges"));

        // A state of 0 means unplugged; the receiver's report shows up only after the looper runs.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{false, false}, Engine.last("nativeExternalAudioChanges"));

        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The device is listed as connected on the headset proxy before the ACL broadcast arrives.
        shadowOf(headset).addConnectedDevice(speaker);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{true, false}, Engine.last("nativeExternalAudioChanges"));
        // Exactly one report per change: at start, on unplug and on the Bluetooth connect.
        assertEquals(3, Engine.count("nativeExternalAudioChanges"));
    }

    @Test
    public void controllersAreReportedWhileTrackedAndResumed() {
        // setup() leaves the activity resumed, but controllers are still not reported until
        // tracking is switched on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        InputManager inputs = activity.getSystemService(InputManager.class);
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(8).setName("Keys")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Engine.count("nativeControllerChanged"));

        // Switching tracking on reports the devices already present, and only the gamepad/joystick
        // id 7 is reported, not the keyboard-only id 8.
        activity.getGameControllerDetector().setTrackingEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{7, "Pad", true}, Engine.last("nativeControllerChanged"));

        controller.pause();
        // The device is removed while the activity is paused; the removal is reported after
        // resume, as id 7 with a null name and false.
        shadowOf(inputs).removeInputDevice(7);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{7, null, false}, Engine.last("nativeControllerChanged"));
        // Two reports in all: the add when tracking began and the removal after resume.
        assertEquals(2, Engine.count("nativeControllerChanged"));
    }
}
