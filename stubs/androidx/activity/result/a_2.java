// Stand-in for a merged Parcelable.Creator; variant 6 reads a StringTriple written in the safe-parcel format of ParcelAndViewUtils.
package androidx.activity.result;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.StringTriple;

public final class a_2 implements Parcelable.Creator {
    public final int variant;

    public a_2(int variant) { this.variant = variant; }

    @Override
    public Object createFromParcel(Parcel in) {
        if (variant != 6) throw new IllegalStateException("No reader for variant " + variant);
        int end = readHeader(in);
        String[] fields = new String[3];
        while (in.dataPosition() < end) {
            int header = in.readInt();
            int id = header & 0xFFFF;
            int length = (header >> 16 & 0xFFFF) == 0xFFFF ? in.readInt() : header >> 16 & 0xFFFF;
            int next = in.dataPosition() + length;
            if (id >= 1 && id <= 3) fields[id - 1] = in.readString();
            in.setDataPosition(next);
        }
        return new StringTriple(fields[0], fields[1], fields[2]);
    }

    /** Reads the object header and returns where the object ends. */
    private static int readHeader(Parcel in) {
        int header = in.readInt();
        int length = (header >> 16 & 0xFFFF) == 0xFFFF ? in.readInt() : header >> 16 & 0xFFFF;
        return in.dataPosition() + length;
    }

    @Override
    public Object[] newArray(int size) { return new StringTriple[size]; }
}
