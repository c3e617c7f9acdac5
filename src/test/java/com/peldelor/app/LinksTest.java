/*
 * These tests check ChatEngine's Bluetooth and USB OTG connect paths against the car ElmRig sets
 * up, using Robolectric shadows for bonded devices, granted permissions and attached USB devices.
 * USB takes two turns. The first connect usb leaves the system PendingIntent in
 * ElmShadows.usbPrompt, and answerUsbPrompt delivers the user's answer to it. Only a later connect
 * usb links.
 */
package com.peldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.peldelor.stubs.ElmShadows;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Connecting over Bluetooth and USB OTG, and the USB permission answer. */
public class LinksTest extends ElmRig {

    private void bond(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String name : names) {
            // Each address ends in 10 plus the number of devices already added, so the second name
            // gets the address ending in 11 that the connect reply names.
            BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:" + (10 + bonded.size()));
            shadowOf(d).setName(name);
            // These devices throw SecurityException when read without permission, so the
            // permission-denied path runs until BLUETOOTH_CONNECT is granted.
            shadowOf(d).setShouldThrowSecurityExceptions(true);
            bonded.add(d);
        }
        // This replaces the adapter's whole bonded set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    private UsbDevice plugUsb() {
        UsbDevice dev = ElmShadows.usbSerialAdapter();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, false);
        return dev;
    }

    /** The user's answer to the system's USB prompt, as the system delivers it. */
    private void answerUsbPrompt(UsbDevice dev, boolean allow) throws Exception {
        PendingIntent prompt = ElmShadows.usbPrompt;
        assertNotNull("no USB permission prompt", prompt);
        // The prompt is cleared so a later answer needs a prompt raised after this one.
        ElmShadows.usbPrompt = null;
        // The grant is recorded before the intent goes out, so whatever handles the answer finds
        // the device already permitted.
        if (allow) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).grantPermission(dev);
        prompt.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        // Idling the main looper lets the prompt's receiver run and show its toast before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectBluetoothLinksToTheBondedAdapter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Only the second name matches BluetoothElm's ADAPTER_NAME pattern, so the first device is
        // passed over.
        bond("Pixel Buds", "vLinker MC-Android");
        assertTrue(reply("connect bluetooth").startsWith("I'm linked — bt://00:1D:A5:68:98:11 · AUTO, ISO 9141-2"));
        assertEquals("Found 2 active code(s).", reply("read codes"));
        assertTrue(reply("battery test").startsWith("Battery/charging: 14.20 V"));
    }

    @Test
    public void bluetoothWithoutAdapterOrPermissionSaysWhatToDo() {
        bond("Pixel Buds");
        // Without BLUETOOTH_CONNECT, the reply asks for the permission and lists no devices.
        String denied = reply("connect bluetooth");
        assertTrue(denied.startsWith("Bluetooth permission required — allow Nearby devices"));
        assertTrue(denied.endsWith("I'll wait — after you Allow, tap Connect again."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Once permission is granted, the one bonded name doesn't match, so the reply is
        // listPairedHint's text with a USB suggestion appended.
        assertEquals("No Bluetooth OBD adapter paired (paired: Pixel Buds). Pair your vLinker / ELM327 in phone Bluetooth "
                + "settings, then tap Connect Bluetooth.\n\nOr try Connect USB if your vLinker is plugged in with OTG.",
                reply("connect bluetooth"));
    }

    @Test
    public void connectUsbAsksPermissionThenLinksOnceAllowed() throws Exception {
        UsbDevice dev = plugUsb();
        // Without permission, connect usb only raises the system prompt.
        assertTrue(reply("connect usb").startsWith("USB permission needed — tap Allow on the system prompt"));
        answerUsbPrompt(dev, true);
        assertEquals("USB allowed — tap Connect USB", ShadowToast.getTextOfLatestToast());
        assertTrue(reply("connect usb").startsWith("I'm linked — usb://002@115200 · AUTO, ISO 9141-2"));
        assertEquals("Found 2 active code(s).", reply("read codes"));
        // An adapter at another baud: the junk the first probe reads back is not taken as a reply.
        say("disconnect");
        ElmShadows.usbBaud = 38400;
        assertTrue(reply("connect usb").startsWith("I'm linked — usb://002@38400 · AUTO, ISO 9141-2"));
    }

    @Test
    public void refusedUsbPermissionIsToldAndKeepsTheAdapterLocked() throws Exception {
        UsbDevice dev = plugUsb();
        say("connect usb");
        answerUsbPrompt(dev, false);
        assertEquals("USB permission denied — can't use OTG adapter", ShadowToast.getTextOfLatestToast());
        // A refusal leaves no grant, so the next connect usb asks again.
        assertTrue(reply("connect usb").startsWith("USB permission needed"));
    }

    @Test
    public void connectUsbWithNothingPluggedInPointsToBluetooth() {
        // With no USB device attached, the reply points to pairing over Bluetooth instead.
        assertEquals("No USB OBD adapter found. Plug vLinker/ELM into this phone with an OTG cable, key ON, then tap "
                + "Connect USB.\n\nOr pair the adapter in phone Bluetooth settings, then tap Connect Bluetooth.",
                reply("connect usb"));
    }
}
