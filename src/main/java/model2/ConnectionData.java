/*
 * Holds a labelled copy of some bytes together with the time of day it was created, and Android
 * can pass it between components through a Parcel. The Parcel constructor must read the fields in
 * the same order writeToParcel writes them: bytes, then timestamp, then label. CREATOR is how the
 * framework rebuilds instances and arrays of them.
 */
package model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带标签和时间戳的数据，可通过Parcel传递
 */
public class ConnectionData implements Parcelable {
    public final byte[] bytes;
    public final String timestamp;
    public final String label;

    public ConnectionData(String label, byte[] bytes, int length) {
        this.label = label;
        this.bytes = new byte[length];
        // Only the first length bytes are copied, so the caller may reuse its buffer; a length
        // larger than bytes.length makes arraycopy throw.
        System.arraycopy(bytes, 0, this.bytes, 0, length);
        // 24-hour clock
        timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    public ConnectionData(Parcel in) {
        bytes = in.createByteArray();
        timestamp = in.readString();
        label = in.readString();
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor, or fields would be read into
        // the wrong members.
        dest.writeByteArray(bytes);
        dest.writeString(timestamp);
        dest.writeString(label);
    }

    @SuppressWarnings("unused")
    public static final Creator<ConnectionData> CREATOR = new Creator<ConnectionData>() {
        @Override
        public ConnectionData createFromParcel(Parcel in) {
            return new ConnectionData(in);
        }

        @Override
        public ConnectionData[] newArray(int size) {
            return new ConnectionData[size];
        }
    };
}
