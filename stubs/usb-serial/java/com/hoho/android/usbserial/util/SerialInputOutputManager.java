/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (see UsbSerialPort): run() reads
 * the port and hands each chunk to the listener until stop(); writeAsync sends through the port.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    private static final int WRITE_TIMEOUT = 1000;
    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Writes at once on the caller's thread and reports failures to the listener, whereas the
     * library queues the data for run() to send.
     */
    public void writeAsync(byte[] data) {
        try {
            synchronized (port) {
                port.write(data, WRITE_TIMEOUT);
            }
        } catch (IOException e) {
            listener.onRunError(e);
        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                if (length > 0 && running) listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            if (running) listener.onRunError(e);
        }
        running = false;
    }
}
