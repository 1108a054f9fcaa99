/*
 * Reads a boolean XML attribute from a TypedArray, giving null when it is absent, or the given
 * default in the OrDefault variant.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.TypedArray;

public class TypedArrayBooleans {

    public static Boolean resolveBooleanOrDefault(final Context context, final TypedArray typedArray, final int attribute, final boolean defaultValue) {
        final Boolean resolvedValue = resolveBoolean(context, typedArray, attribute);
        return resolvedValue != null ? resolvedValue : defaultValue;
    }

    public static Boolean resolveBoolean(final Context context, final TypedArray typedArray, final int attribute) {
        if (!typedArray.hasValue(attribute)) {
            return null;
        }

        // A non-zero resource id means the attribute references a bool resource, resolved through
        // the context's resources; otherwise the literal value is read.
        final int valueId = typedArray.getResourceId(attribute, 0);

        if (valueId != 0) {
            return context.getResources().getBoolean(valueId);
        }

        return typedArray.getBoolean(attribute, false);
    }

}
