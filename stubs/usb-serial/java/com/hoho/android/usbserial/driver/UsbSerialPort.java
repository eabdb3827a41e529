/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
 * serve: only the members that app.serial.UsbSerialReader uses, moving bytes over the device's bulk
 * endpoints through the opened UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    /** Sends all bytes to the OUT endpoint. */
    void write(byte[] src, int timeout) throws IOException;

    /** Reads what the IN endpoint delivers into dest; returns the byte count. */
    int read(byte[] dest, int timeout) throws IOException;
}
