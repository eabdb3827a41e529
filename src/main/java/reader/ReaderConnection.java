/*
 * Base class for a byte-stream reader link. Subclasses open, close, read and write the device
 * object passed in through setDevice, and readFully adds a timed retry loop on top of read.
 */
package reader;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ReaderConnection {

    public Object device;

    public boolean opened = false;

    public int length;

    public InputStream inputStream;

    public OutputStream outputStream;

    public int getLength() {
        return this.length;
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    public abstract int open(Context context);

    public abstract int close();

    public abstract int write(byte[] buffer, int offset, int count);

    public abstract int read(byte[] buffer, int offset, int count);

    public int readFully(byte[] buffer, int count, int timeout) throws InterruptedException {
        int received = 0;
        int waited = 0;
        int pause = 100;
        // Loops until count bytes arrive or waited reaches timeout ms. Each short pass sleeps 100
        // ms and adds that plus the read's duration to waited, so a timeout of 500 with fast empty
        // reads allows about five passes. A read of -1 stops early, and the total returned may be
        // below count.
        while(waited < timeout && received < count) {
            long start = System.currentTimeMillis();
            int remaining = count - received;
            int byteCount = this.read(buffer, received, remaining);
            long elapsed = System.currentTimeMillis() - start;
            if (byteCount == -1) {
                break;
            }

            received += byteCount;
            if (received < count) {
                Thread.sleep(pause);
                waited += pause + elapsed;
            }
        }

        return received;
    }


    public boolean isOpened() {
        return opened;
    }
}
