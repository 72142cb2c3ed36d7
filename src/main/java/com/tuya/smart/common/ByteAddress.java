/*
 * Parcelable holder for a two-byte address; writeToParcel writes the array and CREATOR's Parcel
 * constructor reads that same array back.
 */
package com.tuya.smart.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteAddress implements Parcelable {
    public static final Creator<ByteAddress> CREATOR = new Creator<ByteAddress>() {
        @Override
        public ByteAddress createFromParcel(Parcel in) {
            return new ByteAddress(in);
        }

        @Override
        public ByteAddress[] newArray(int size) {
            return new ByteAddress[size];
        }
    };
    /**
     * Always two bytes; getAddress hands out this very array, so a caller that changes it changes
     * the address.
     */
    final byte[] address = new byte[2];

    public ByteAddress(byte address1, byte address2) {
        address[0] = address1;
        address[1] = address2;
    }

    protected ByteAddress(Parcel in) {
        byte[] bytes = in.createByteArray();
        // A null array from the parcel leaves both bytes at zero; a non-null array needs at least
        // two bytes.
        if (bytes != null) {
            address[0] = bytes[0];
            address[1] = bytes[1];
        }
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(address);
    }
}
