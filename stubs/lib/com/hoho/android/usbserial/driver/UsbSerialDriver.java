/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (that library is not served by the
 * registries here): one attached device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, List<UsbSerialPort> ports) {
        this.device = device;
        this.ports = ports;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
