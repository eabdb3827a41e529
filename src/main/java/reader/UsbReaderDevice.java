/*
 * Implements the reader link over Android USB host. open fetches the UsbManager, checks permission
 * for the UsbDevice held in device, and connect records the in and out endpoints and claims an
 * interface. write and read then copy the caller's range into a scratch array for bulk transfers
 * on those endpoints, and each read is preceded by a control request. Both rely on the connection
 * and endpoints set by a successful open, and close releases every interface and the connection.
 */
package reader;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbReaderDevice extends ReaderConnection {

    public UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public boolean forceClaim = true;

    public UsbReaderDevice() {}

    public byte[] slice(byte[] data, int start, int end) {
        byte[] ret = new byte[end];

        for(int i = start; i < start + end; ++i) {
            ret[i - start] = data[i];
        }

        return ret;
    }

    @Override
    public int open(Context context) {
        // Returns 1 on success and 0 on any failure. Permission is only checked here, never
        // requested.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (this.usbManager == null) {
            return 0;
        } else {
            // device must hold a UsbDevice set through setDevice, or this cast throws.
            this.usbDevice = (UsbDevice)this.device;
            if (!this.checkPermission()) {
                return 0;
            } else {
                return this.connect() ? 1 : 0;
            }
        }
    }

    @Override
    public int close() {
        // releaseDevice always reports true, so close returns 1 in every case.
        boolean released = this.releaseDevice();
        this.opened = false;
        return released ? 1 : 0;
    }

    public int bulkWrite(byte[] data) {
        // Blocks for up to 60000 ms and returns the number of bytes sent, or a negative value on
        // failure, as bulkTransfer does.
        return this.connection.bulkTransfer(this.outEndpoint, data, data.length, 60000);
    }

    @Override
    public int write(byte[] data, int offset, int count) {
        byte[] dt = new byte[count];
        // Copies only the requested range, because bulkWrite sends the whole array it is given.
        System.arraycopy(data, offset, dt, 0, count);
        return this.bulkWrite(dt);
    }

    @Override
    public int read(byte[] data, int offset, int count) {
        byte[] dt = new byte[count];
        int bytesReceived = 0;
        if (this.inEndpoint == null) {
            return bytesReceived;
        } else {
            int IN = 192;
            byte ACK_NUMBER = 3;
            int index = 0;
            int timeout = 200;// 超时
            // A control transfer goes out before every bulk read, using count as its value and the
            // caller's buffer at offset as its data area.
            connection.controlTransfer(IN, ACK_NUMBER, count, index, data, offset, count, timeout);
            bytesReceived = this.connection.bulkTransfer(this.inEndpoint, dt, count, timeout);
            // A failed bulk transfer is reported as 0 bytes, the same as nothing received, so
            // readFully keeps polling instead of stopping on -1.
            if (bytesReceived == -1) {
                return 0;
            } else {
                if (bytesReceived > 0) {
                    System.arraycopy(dt, 0, data, offset, count);
                }

                return bytesReceived;
            }
        }
    }

    public final boolean checkPermission() {
        return this.usbManager.hasPermission(this.usbDevice);
    }


    public final boolean connect() {
        if (this.usbDevice == null) {
            return false;
        }

        int interfaceCount = this.usbDevice.getInterfaceCount();

        for(int i = 0; i < interfaceCount; ++i) {
            UsbInterface usbInterface = this.usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();

            for(int idx = 0; idx < endpointCount; ++idx) {
                UsbEndpoint e = usbInterface.getEndpoint(idx);
                // A later endpoint of one direction replaces an earlier one.
                if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = e;
                } else if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.outEndpoint = e;
                }
            }

            // openDevice runs inside the interface loop, so the method returns on the first
            // interface whose open succeeds. Only that interface is claimed, and the endpoints
            // come from the interfaces scanned up to that point.
            this.connection = this.usbManager.openDevice(this.usbDevice);
            if (this.connection != null) {
                this.connection.claimInterface(usbInterface, this.forceClaim);
                this.opened = true;
                return true;
            }
        }

        return false;
    }

    public final boolean releaseDevice() {
        // Acts only after a successful connect; it releases every interface, not just the claimed
        // one, before closing the connection.
        if (this.connection != null && this.opened) {
            int interfaceCount = this.usbDevice.getInterfaceCount();

            for(int i = 0; i < interfaceCount; ++i) {
                UsbInterface intf = this.usbDevice.getInterface(i);
                this.connection.releaseInterface(intf);
            }

            this.connection.close();
            this.opened = false;
        }

        return true;
    }
}
