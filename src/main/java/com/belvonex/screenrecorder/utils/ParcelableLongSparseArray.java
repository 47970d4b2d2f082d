/*
 * A LongSparseArray of Integer values that can be written to and rebuilt from a Parcel. It writes
 * the entry count, then all keys, then all values in index order. The Parcel constructor reads
 * them back in that same order.
 */
package com.belvonex.screenrecorder.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;

public class ParcelableLongSparseArray extends LongSparseArray<Integer> implements Parcelable {
    public static final Creator<ParcelableLongSparseArray> CREATOR = new Creator<ParcelableLongSparseArray>() {
        @Override
        public ParcelableLongSparseArray createFromParcel(Parcel in) {
            return new ParcelableLongSparseArray(in);
        }

        @Override
        public ParcelableLongSparseArray[] newArray(int size) {
            return new ParcelableLongSparseArray[size];
        }
    };

    public ParcelableLongSparseArray() {
    }

    protected ParcelableLongSparseArray(Parcel in) {
        int size = in.readInt();
        // The arrays are sized from the count written first, since readLongArray and readIntArray
        // need arrays of matching length.
        long[] keys = new long[size];
        int[] values = new int[size];
        in.readLongArray(keys);
        in.readIntArray(values);

        for (int i = 0; i < size; i++) {
            super.put(keys[i], values[i]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value must be non-null, because each one is unboxed into the int array.
        long[] keys = new long[size()];
        int[] values = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }
        dest.writeInt(size());
        dest.writeLongArray(keys);
        dest.writeIntArray(values);
    }
}
