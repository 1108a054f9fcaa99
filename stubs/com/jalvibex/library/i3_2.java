// Stand-in for an obfuscated parcelable payload type that only the unused a0_2 names.
package com.jalvibex.library;

import android.os.Parcelable;

public interface i3_2 extends Parcelable {
}
