/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (see UsbSerialPort): a device with a bulk
 * IN and a bulk OUT endpoint gets a driver whose one port moves bytes over those endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * Any device with a bulk IN and a bulk OUT endpoint on one interface is accepted here, whereas
     * the library matches vendor and product IDs against its known chip drivers.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                List<UsbSerialPort> ports = Collections.singletonList(new BulkPort(usbInterface, in, out));
                return new UsbSerialDriver() {
                    @Override
                    public UsbDevice getDevice() {
                        return device;
                    }

                    @Override
                    public List<UsbSerialPort> getPorts() {
                        return ports;
                    }
                };
            }
        }
        return null;
    }

    private static class BulkPort implements UsbSerialPort {
        private final UsbInterface usbInterface;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private UsbDeviceConnection connection;
        private UsbRequest request;

        BulkPort(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("no USB connection to open the port on");
            if (!connection.claimInterface(usbInterface, true)) throw new IOException("the USB interface is held elsewhere");
            this.connection = connection;
            request = new UsbRequest();
            request.initialize(connection, in);
        }

        /**
         * Only the open port and the rate are checked; the settings are ignored, unlike the
         * library, which sends them to the chip.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) throw new IOException("the port is closed");
            if (baudRate <= 0) throw new IllegalArgumentException("baud rate must be above zero, not " + baudRate);
        }

        /**
         * A second close returns quietly here; the library throws.
         */
        @Override
        public void close() {
            UsbDeviceConnection c = connection;
            connection = null;
            if (c == null) return;
            request.close();
            c.releaseInterface(usbInterface);
            c.close();
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("the port is closed");
            int sent = c.bulkTransfer(out, src, src.length, timeout);
            if (sent < src.length) throw new IOException("the bulk OUT endpoint took " + sent + " bytes, not " + src.length);
        }

        /**
         * The timeout is ignored, and the call waits until the IN request finishes.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("the port is closed");
            // one request of up to a packet: the endpoint answers with what it has
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(dest.length, in.getMaxPacketSize()));
            if (!request.queue(buffer, buffer.capacity())) throw new IOException("the bulk IN request was refused");
            if (c.requestWait() == null) throw new IOException("the bulk IN request ended with nothing");
            int length = buffer.position();
            System.arraycopy(buffer.array(), 0, dest, 0, length);
            return length;
        }
    }
}
