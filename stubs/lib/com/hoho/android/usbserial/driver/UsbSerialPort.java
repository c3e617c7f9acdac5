/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (that library is not served by the registries
 * here): a CDC-style serial port whose data moves by bulk transfers on the interface's endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A single concrete class here, while in usb-serial-for-android UsbSerialPort is an interface with
 * one implementation per chip family.
 */
public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int CLASS_REQUEST_TO_INTERFACE = 0x21;

    private final UsbInterface intf;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface intf, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.intf = intf;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(intf, true)) throw new IOException("Could not claim the serial interface");
        this.connection = connection;
    }

    /** Sends the CDC line coding: baud (little-endian), stop bits (0 = one), parity, data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Any stop-bits value other than STOPBITS_1 is sent as code 2, so the library's
        // one-and-a-half stop bits setting has no counterpart here.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(CLASS_REQUEST_TO_INTERFACE, SET_LINE_CODING, 0, intf.getId(), coding, coding.length, 5000) < 0) {
            throw new IOException("Setting serial parameters failed");
        }
    }

    /** Returns the bytes read within the timeout, 0 when none came. */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        return Math.max(0, connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs));
    }

    public void write(byte[] src, int timeoutMs) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        for (int off = 0; off < src.length; ) {
            int n = connection.bulkTransfer(writeEndpoint, src, off, src.length - off, timeoutMs);
            if (n <= 0) throw new IOException("Serial write failed");
            off += n;
        }
    }

    public void close() throws IOException {
        if (connection == null) return;
        connection.releaseInterface(intf);
        connection.close();
        connection = null;
    }
}
