/*
 * Tracks whether external audio output (wired or USB headset, wired headphones, Bluetooth) and a
 * headset microphone are connected, and requests audio focus for game audio. Three sources set the
 * shared device flags: the poll of current outputs in updateDevices, headset-plug and Bluetooth
 * broadcasts in onReceive, and the connect and disconnect callbacks of the Bluetooth HEADSET
 * profile proxy. Each source reports through notifyAudioState, which passes the owner (headset or
 * Bluetooth, microphone). The Bluetooth broadcast path can see a device as connected only after
 * the proxy has connected.
 */
package com.belrebex.framework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class FeralAudioDeviceDetector extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {
    public final Context context;
    /**
     * May be null; the flags are then still tracked, but no one is told of changes.
     */
    public final AudioStateListener listener;
    /**
     * True only while the last focus request or focus change gave full AUDIOFOCUS_GAIN.
     */
    public boolean audioFocusGranted;
    public boolean microphoneConnected;
    public boolean headsetConnected;
    public boolean bluetoothConnected;
    /**
     * The Bluetooth HEADSET proxy while its service is connected, otherwise null; onReceive needs
     * it to read a device's connection state.
     */
    public BluetoothProfile profile;
    /** Set once updateDevices has read the connected devices. */
    public boolean initialized;

    public final void notifyAudioState() {
        // The owner must be a FeralGameActivity, since any other AudioStateListener fails the
        // cast. Headset and Bluetooth are merged into one external-output flag, so the owner
        // cannot tell them apart.
        if (listener != null) {
            ((FeralGameActivity) listener).notifyExternalAudioChanges(headsetConnected || bluetoothConnected, microphoneConnected);
        }
    }

    /**
     * Reads the outputs connected now, before any broadcast has told of them: wired or USB
     * headsets (which have a microphone), wired headphones and Bluetooth audio. The owner is told
     * the result.
     */
    public final void updateDevices() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // All three flags are cleared first, so the loop's result is an OR over the devices
            // present now; for example, wired headphones plus an A2DP speaker give headset true,
            // microphone false and Bluetooth true.
            headsetConnected = false;
            microphoneConnected = false;
            bluetoothConnected = false;
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    headsetConnected = true;
                    microphoneConnected = true;
                } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    headsetConnected = true;
                } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    bluetoothConnected = true;
                }
            }
            // Unlike the broadcast paths, this notifies even when nothing changed; with no audio
            // manager, the flags, initialized and the owner are all left untouched.
            initialized = true;
            notifyAudioState();
        }
    }

    public final void requestAudioFocus() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            // Because delayed gain is accepted, the request may return AUDIOFOCUS_REQUEST_DELAYED;
            // that counts as not granted here until onAudioFocusChange later reports
            // AUDIOFOCUS_GAIN.
            final AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioFocusGranted = audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * Requests focus at once and starts an asynchronous bind to the Bluetooth HEADSET proxy; the
     * device flags stay false until updateDevices, a broadcast or the proxy callback sets them.
     */
    public FeralAudioDeviceDetector(final Context context, final AudioStateListener _listener) {
        this.context = context;
        listener = _listener;
        profile = null;
        audioFocusGranted = false;
        microphoneConnected = false;
        headsetConnected = false;
        bluetoothConnected = false;

        requestAudioFocus();

        // With no Bluetooth hardware this is null, so profile stays null and every Bluetooth
        // broadcast reads as disconnected.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                    FeralAudioDeviceDetector.this.profile = bluetoothProfile;
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    final boolean prevBluetoothConnected = bluetoothConnected;
                    // The flag comes from the audio manager's A2DP routing, not from the proxy,
                    // and the owner hears only of an actual change.
                    bluetoothConnected = audioManager != null && audioManager.isBluetoothA2dpOn();
                    if (prevBluetoothConnected != bluetoothConnected) {
                        notifyAudioState();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    // With the proxy cleared, later Bluetooth broadcasts report disconnected until
                    // the service connects again.
                    FeralAudioDeviceDetector.this.profile = null;
                    if (bluetoothConnected) {
                        bluetoothConnected = false;
                        notifyAudioState();
                    }
                }
            };
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChanged) {
        // AUDIOFOCUS_NONE leaves the flag as it is; any loss clears it, and only full gain sets
        // it.
        if (focusChanged != AudioManager.AUDIOFOCUS_NONE) {
            audioFocusGranted = (focusChanged == AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
                // Plug broadcasts carry int extras "state" and "microphone"; 1 means plugged or
                // present, and any other value or a missing extra counts as 0.
                final boolean headsetState = intent.getIntExtra("state", 0) == 1;
                final boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
                final boolean stateChanged = headsetConnected != headsetState;
                // The microphone flag follows every plug broadcast, but the owner is told only
                // when the plugged state flips; for example, a broadcast with state 1 while
                // already connected updates the microphone silently.
                microphoneConnected = headsetState && hasMicrophone;
                headsetConnected = headsetState;
                if (stateChanged) {
                    notifyAudioState();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                    || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    || action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts without a device extra leave the Bluetooth flag unchanged.
                if (device == null) {
                    return;
                }
                final boolean prevBluetoothConnected = bluetoothConnected;
                // The state of the named device is read from the HEADSET proxy; with no proxy, it
                // counts as disconnected.
                bluetoothConnected = profile != null && profile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
                if (prevBluetoothConnected != bluetoothConnected) {
                    notifyAudioState();
                }
            }
        }
    }

    /**
     * Has no members; notifyAudioState casts the listener to FeralGameActivity to reach its
     * callback.
     */
    public interface AudioStateListener {
    }
}
