/*
 * Part of the ELM327 device stand-in: wires Robolectric's Bluetooth socket and USB connection shadows
 * to Elm327 adapters on the car set in `car`, as the phone's radio and USB host would. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.peldelor.stubs;

import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class ElmShadows {
    /** The car the Bluetooth and USB adapters are plugged into. */
    public static volatile Elm327.Car car;
    /** The baud the USB adapter's serial line runs at. */
    public static volatile int usbBaud = 115200;
    /** The USB permission prompt the system shows, until the user answers it. */
    public static volatile PendingIntent usbPrompt;

    private ElmShadows() {}

    /** An RFCOMM socket whose streams reach a Bluetooth ELM327 adapter once connected. */
    @Implements(BluetoothSocket.class)
    public static class ElmBluetoothSocket extends ShadowBluetoothSocket {
        private Elm327 elm;

        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            elm = new Elm327(car);
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return elm.inputStream();
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return elm.outputStream();
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            if (elm != null) elm.close();
            super.close();
        }
    }

    /**
     * A USB connection whose bulk transfers reach a USB ELM327 adapter: OUT writes, IN reads. With the
     * line at another baud than the adapter's, the adapter hears junk, echoes it, and the phone reads
     * that back as junk.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ElmUsbConnection extends ShadowUsbDeviceConnection {
        private final Elm327 elm = new Elm327(car);
        private int lineBaud = usbBaud;
        private int junk;

        /** CDC SET_LINE_CODING (0x20) carries the baud little-endian in its first four bytes. */
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0x20) lineBaud = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (junk == 0) return elm.read(buffer, offset, length, timeout);
                    int n = Math.min(junk, length);
                    Arrays.fill(buffer, offset, offset + n, (byte) 0xFE);
                    junk -= n;
                    return n;
                }
                if (lineBaud != usbBaud) junk += length;
                else elm.write(buffer, offset, length);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** The system side of UsbManager.requestPermission: it shows a prompt the user answers later. */
    @Implements(UsbManager.class)
    public static class PromptingUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            usbPrompt = pi;
        }
    }

    /** A USB serial adapter: one interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbSerialAdapter() {
        UsbInterface intf = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        android.hardware.usb.UsbConfiguration config = new android.hardware.usb.UsbConfiguration(1, "serial", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "vLinker", "vLinker FS USB", "1.0",
                new android.hardware.usb.UsbConfiguration[]{config}, "", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }
}
