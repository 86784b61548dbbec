/*
 * Stand-in for the phone's Bluetooth radio where Robolectric's Bluetooth shadows lack a part the
 * app uses: a discovery that finds the headsets in range, a bond that completes, and the A2DP
 * connect and disconnect. Each step is answered with the broadcast Android sends for it. The
 * devices in range are what the glasses stand-in's audio side announces, and what a test puts there.
 * Each profile proxy the app asks for is its own, as on a phone: closing one leaves the others open.
 */
package com.galdalor.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class BluetoothRadioStandIn {
    /** Class of Device value of headphones (major class audio/video). */
    static final int HEADPHONES = 0x240418;

    /** Devices in range: name and class of device by MAC address. */
    private static final Map<String, Object[]> IN_RANGE = new LinkedHashMap<>();
    private static final AtomicInteger PROXIES_ASKED = new AtomicInteger();
    private static final AtomicInteger PROXIES_CLOSED = new AtomicInteger();

    /** The radio refuses the next A2DP connect with an error, as a phone whose hidden call fails. */
    public static volatile boolean refuseNextConnect;

    private BluetoothRadioStandIn() {
    }

    public static void headsetInRange(String name, String mac) {
        inRange(name, mac, HEADPHONES);
    }

    public static synchronized void inRange(String name, String mac, int classOfDevice) {
        IN_RANGE.put(mac, new Object[]{name, classOfDevice});
    }

    public static synchronized void clear() {
        IN_RANGE.clear();
        refuseNextConnect = false;
    }

    /** How many profile proxies the app has asked for. */
    public static int proxiesAsked() {
        return PROXIES_ASKED.get();
    }

    /** How many of them it holds open. */
    public static int openProxies() {
        return PROXIES_ASKED.get() - PROXIES_CLOSED.get();
    }

    private static synchronized Map<String, Object[]> inRange() {
        return new LinkedHashMap<>(IN_RANGE);
    }

    /** Turns the phone's Bluetooth on and gives the adapter an A2DP profile proxy. */
    public static BluetoothA2dp switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadow.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return a2dp;
    }

    private static BluetoothDevice device(String mac, Object[] nameAndClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName((String) nameAndClass[0]);
        shadow.setBluetoothClass(new BluetoothClass((Integer) nameAndClass[1]));
        return device;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The headset's link drops, as when it goes out of range. */
    public static void dropLink(BluetoothA2dp a2dp, String mac) {
        ((RadioA2dp) Shadow.extract(a2dp)).disconnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }

    /** Discovery finds every device in range. */
    @Implements(BluetoothAdapter.class)
    public static class RadioAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            for (Map.Entry<String, Object[]> found : inRange().entrySet()) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device(found.getKey(), found.getValue())));
            }
            return started;
        }

        @Implementation
        @Override
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
            PROXIES_ASKED.incrementAndGet();
            if (super.getProfileProxy(context, listener, profile)) {
                return true;
            }
            PROXIES_ASKED.decrementAndGet();
            return false;
        }

        @Implementation
        @Override
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
            if (proxy != null) {
                PROXIES_CLOSED.incrementAndGet();
            }
        }
    }

    /** A bond with a device in range completes. */
    @Implements(BluetoothDevice.class)
    public static class RadioDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            if (!inRange().containsKey(device.getAddress())) {
                return false;
            }
            setBondState(BluetoothDevice.BOND_BONDED);
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            return true;
        }
    }

    /** The A2DP connect and disconnect, which Robolectric's A2DP shadow lacks. */
    @Implements(BluetoothA2dp.class)
    public static class RadioA2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            if (refuseNextConnect) {
                refuseNextConnect = false;
                throw new IllegalStateException("the radio refused the connect");
            }
            if (!inRange().containsKey(device.getAddress())) {
                return false;
            }
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            setState(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            removeDevice(device);
            setState(device, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }

        private void setState(BluetoothDevice device, int state) {
            ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
            adapter.setProfileConnectionState(BluetoothProfile.A2DP, state);
            broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state));
        }
    }
}
