/*
 * Parcelable holder of an i3_2 value and an int. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.jalvibex.library;

import android.os.Parcel;
import android.os.Parcelable;

public class a0_2 implements Parcelable {
    public int b;
    public i3_2 a;

    public static final Creator CREATOR = new Creator() {
        @Override
        public a0_2 createFromParcel(Parcel in) {
            return new a0_2(in);
        }

        @Override
        public a0_2[] newArray(int size) {
            return new a0_2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private a0_2(Parcel in) {
        // Discards the leading int that writeToParcel always writes as 1, which keeps the read
        // position aligned for a and b.
        in.readInt();
        a = in.readParcelable(a0_2.class.getClassLoader());
        b = in.readInt();
    }

    public a0_2(i3_2 payload, int extra) {
        this.a = payload;
        this.b = extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeParcelable(a, 0);
        dest.writeInt(b);
    }
}
