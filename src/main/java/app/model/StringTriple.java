/*
 * Immutable triple of strings written out as a safe-parcel record: writeToParcel opens an outer
 * header, writes each string as field 1, 2 or 3 through ParcelAndViewUtils, then back-fills the
 * outer length. A null string adds no field, so a reader finds that field absent.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.utils.ParcelAndViewUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class StringTriple extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringTriple> CREATOR = new androidx.activity.result.a_2(6);
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int tokenPos = ParcelAndViewUtils.beginHeader(out, 20293);
        ParcelAndViewUtils.writeString(out, 1, this.first);
        ParcelAndViewUtils.writeString(out, 2, this.second);
        ParcelAndViewUtils.writeString(out, 3, this.third);
        ParcelAndViewUtils.finishHeader(out, tokenPos);
    }
}
