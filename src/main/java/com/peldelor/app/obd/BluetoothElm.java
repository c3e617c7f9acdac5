package com.peldelor.app.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Bluetooth classic ELM327 adapter: an RFCOMM socket on the serial-port profile.
 *
 * Command I/O comes from ElmIo; this just owns the socket.
 */
public class BluetoothElm extends ElmIo {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Names adapters commonly carry: "OBDII", "OBD2", "ELM327", "vLink", "V-LINK", "vLinker".
    private static final Pattern ADAPTER_NAME = Pattern.compile("obd|elm|v-?link", Pattern.CASE_INSENSITIVE);

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothElm(BluetoothDevice device) { this.device = device; }

    /**
     * The first bonded device named like an OBD adapter, or null. Without the Bluetooth
     * permission this throws SecurityException.
     */
    public static BluetoothDevice findElmDevice() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) return null;
        for (BluetoothDevice d : bt.getBondedDevices()) {
            if (d.getName() != null && ADAPTER_NAME.matcher(d.getName()).find()) return d;
        }
        return null;
    }

    /** What the user is told when no adapter is paired, naming what is. */
    public static String listPairedHint() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) return "This phone has no Bluetooth.";
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : bt.getBondedDevices()) names.add(d.getName() != null ? d.getName() : d.getAddress());
        return "No Bluetooth OBD adapter paired (paired: " + (names.isEmpty() ? "none" : String.join(", ", names))
                + "). Pair your vLinker / ELM327 in phone Bluetooth settings, then tap Connect Bluetooth.";
    }

    public void open() throws Exception {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
    }

    @Override protected InputStream in() {
        try { return socket.getInputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    @Override protected OutputStream out() {
        try { return socket.getOutputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override public void close() {
        try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        socket = null;
    }
    @Override public boolean isOpen() { return socket != null && socket.isConnected(); }
    @Override public String label() { return "bt://" + (device.getAddress() != null ? device.getAddress() : device.getName()); }
}
