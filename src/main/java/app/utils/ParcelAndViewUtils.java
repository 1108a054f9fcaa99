/*
 * Static helpers for unrelated jobs: safe-parcel field writing, copying SharedPreferences values
 * into a Bundle from a JSON spec, clearing offline storage, coroutine continuation wrapping,
 * ranged random ints, theme lookups, instant-app and trace detection, and View alpha and flag
 * access. Every parcel writer brackets its payload with beginHeader, which returns the payload
 * start, and finishHeader, which needs that position to back-fill the length. Lookups that are
 * costly or may fail are cached in static fields shared by all callers, and subclasses supply the
 * abstract record, intent and scale operations.
 */
package app.utils;

import app.ads.AppSettingsHolder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.internal.ads.ao0;
import com.google.android.gms.internal.ads.gg;
import com.google.android.gms.internal.ads.u30;
import com.google.android.gms.internal.ads.uo0;
import com.google.android.gms.internal.ads.xn0;
import com.google.android.gms.internal.ads.zn0;

import logging.ClientLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.InterceptorElement;
import app.context.InterceptorKey;
import app.context.ContextBase;
import app.context.EmptyContext;

import continuation.ContinuationProvider;
import continuation.ResumableBody;

import coroutines.CoroutineBase;
import coroutines.Dispatcher;

import internal.DispatchedContinuation;

import intrinsics.ChainedContinuation;
import intrinsics.ContextContinuation;

import functions.Transformer;
import functions.ContinuationBody;

import runtime.Intrinsics;

import ads.AppInstance;

import platform.VersionHelper;

import kotlin.random.Random;

import app.range.IntRange;

public abstract class ParcelAndViewUtils {

    public static Class classCache = null;
    public static boolean classCacheFetched = false;
    /**
     * Reflective handle to Trace.isTagEnabled, set only by the fallback path of isTraceEnabled;
     * once set, that method skips the direct Trace.isEnabled call.
     */
    public static Method typeface = null;
    public static boolean fieldCacheFetched = false;
    public static Field fieldCache = null;
    public static boolean secondaryFieldCacheFetched = false;
    public static Field secondaryFieldCache = null;
    public static Field tertiaryFieldCache = null;
    public static boolean viewFlagsFieldFetched = false;
    /**
     * Value of Trace.TRACE_TAG_APP, read by reflection together with the method above and passed
     * to it on each call.
     */
    public static long traceTagApp = 0;
    /**
     * Static and shared by the alpha getter and setter: the first NoSuchMethodError from either
     * turns it off, after which both go straight to plain alpha.
     */
    public static boolean transitionAlphaSupported = true;
    /**
     * Handle to the hidden View.mViewFlags field; stays null if the lookup failed, and
     * viewFlagsFieldFetched keeps the lookup from running again.
     */
    public static Field viewFlagsField = null;
    public static boolean tertiaryFieldCacheFetched = false;
    /**
     * Application context for which instantAppState was computed; compared by identity to decide
     * whether the cached answer still applies.
     */
    public static Context appContext = null;
    public static Boolean instantAppState = null;


    public billing.BillingRequest buildResult(activity.ActivityHost host, Parcelable obj) {
        return null;
    }

    /**
     * Null writes nothing at all, not even a header, so the field is absent rather than empty; the
     * other single-value writers below follow the same rule and bracket the value with beginHeader
     * and finishHeader.
     */
    public static void writeString(Parcel parcel, int flags, String value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeString(value);
        finishHeader(parcel, pos);
    }

    public static void writeStringArray(Parcel parcel, int flags, String[] value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeStringArray(value);
        finishHeader(parcel, pos);
    }

    public static void writeStringList(Parcel parcel, int flags, List value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeStringList(value);
        finishHeader(parcel, pos);
    }

    public static void writeByteArray(Parcel parcel, int flags, byte[] value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeByteArray(value);
        finishHeader(parcel, pos);
    }

    public static void writeBundle(Parcel parcel, int flags, Bundle value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeBundle(value);
        finishHeader(parcel, pos);
    }

    /**
     * parcelableFlags goes to the value's own writeToParcel, while flags only becomes the low half
     * of the field header.
     */
    public static void writeParcelable(Parcel parcel, int flags, Parcelable value, int parcelableFlags) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        value.writeToParcel(parcel, parcelableFlags);
        finishHeader(parcel, pos);
    }

    public static void writeStrongBinder(Parcel parcel, int flags, IBinder value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        parcel.writeStrongBinder(value);
        finishHeader(parcel, pos);
    }

    /**
     * Layout after the header: the element count, then per element an int that is 0 for null or
     * the element's byte length, followed by its bytes.
     */
    public static void writeParcelableArray(Parcel parcel, int flags, Parcelable[] value, int parcelableFlags) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        int length = value.length;
        parcel.writeInt(length);

        for (int i = 0; i < length; ++i) {

            Parcelable t = value[i];
            if (t == null) {
                parcel.writeInt(0);
            } else {
                // Position of the per-element int; the 1 written there is a placeholder,
                // overwritten with pos3 - pos2 once the element is written. Example: marker at
                // 200, element from 204 to 228, so 24 lands at 200 and writing resumes at 228.
                int size = parcel.dataPosition();
                parcel.writeInt(1);
                int pos2 = parcel.dataPosition();
                t.writeToParcel(parcel, parcelableFlags);
                int pos3 = parcel.dataPosition();
                parcel.setDataPosition(size);
                parcel.writeInt(pos3 - pos2);
                parcel.setDataPosition(pos3);
            }
        }

        finishHeader(parcel, pos);
    }

    /**
     * Same layout as writeParcelableArray, but each element is written with flags 0, and a
     * non-Parcelable entry throws ClassCastException at the cast.
     */
    public static void writeParcelableList(Parcel parcel, int flags, List value) {
        if (value == null) {
            return;
        }

        int pos = beginHeader(parcel, flags);
        int size = value.size();
        parcel.writeInt(size);

        for (int i = 0; i < size; ++i) {
            Parcelable t = (Parcelable) value.get(i);

            if (t == null) {
                parcel.writeInt(0);
            } else {
                int size2 = parcel.dataPosition();
                parcel.writeInt(1);
                int pos2 = parcel.dataPosition();
                t.writeToParcel(parcel, 0);
                int pos3 = parcel.dataPosition();
                parcel.setDataPosition(size2);
                parcel.writeInt(pos3 - pos2);
                parcel.setDataPosition(pos3);
            }
        }

        finishHeader(parcel, pos);
    }

    /**
     * No header and no length: value fills the high 16 bits and flags the low ones. Example: value
     * 3 and flags 5 give 0x00030005; a flags value above 0xFFFF would overlap value's bits.
     */
    public static void writeCombinedInt(Parcel parcel, int flags, int value) {
        parcel.writeInt(value << 16 | flags);
    }

    /**
     * pos must be the value beginHeader returned, since the length slot sits 4 bytes before it.
     * Example: header at 100, slot at 104, pos 108, payload ends at 120, so 12 is written at 104
     * and the position goes back to 120.
     */
    public static void finishHeader(Parcel parcel, int pos) {
        int currentPos = parcel.dataPosition();
        parcel.setDataPosition(pos - 4);
        parcel.writeInt(currentPos - pos);

        parcel.setDataPosition(currentPos);
    }

    // Writes the field header with a zero length placeholder that finishHeader fills in later.
    public static int beginHeader(Parcel parcel, int flags) {
        // The high 16 bits are forced to all ones, so only the low 16 bits of flags survive in the
        // header.
        parcel.writeInt(flags | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Each entry maps a bundle key ("bk") to a preference key ("sk"), optionally prefixed by the preferences file name and '/'.
    public static Bundle readPreferencesBundle(Context context, String prefsJson) {
        JSONArray jsonArray = null;
        // Empty or malformed JSON yields Bundle.EMPTY rather than a fresh bundle; a parse error is
        // logged, not thrown.
        if (!TextUtils.isEmpty(prefsJson)) {
            try {
                jsonArray = new JSONArray(prefsJson);
            } catch (JSONException ex) {
                ClientLogger.error("JSON parsing error", ex);
            }
        }

        if (jsonArray == null) {
            return Bundle.EMPTY;
        }

        Bundle bundle = new Bundle();

        for (int i = 0; i < jsonArray.length(); ++i) {
            Object value = null;
            JSONObject obj = jsonArray.optJSONObject(i);
            String bk = obj.optString("bk");
            String sk = obj.optString("sk");
            int typeId = obj.optInt("type", -1);

            // Maps the JSON type to an internal code: 0 string, 1 number, 2 boolean. Anything
            // else, including a missing type (-1), leaves 0 and the entry is skipped below.
            int dataType = 0;
            switch (typeId) {
                case 0:
                    dataType = 1;
                    break;
                case 1:
                    dataType = 2;
                    break;
                case 2:
                    dataType = 3;
                    break;
                default:
                    break;
            }

            if (TextUtils.isEmpty(bk) || TextUtils.isEmpty(sk) || dataType == 0) {
                continue;
            }

            // One part reads that key from the default preferences; two parts read file parts[0]
            // with key parts[1], as in "user/theme". Zero or more than two parts give no value, so
            // nothing is put.
            List parts = u30.s(new uo0('/')).A(sk);
            if (parts.size() > 2 || parts.isEmpty()) {
                value = null;
            } else {
                SharedPreferences prefs = parts.size() == 1 ?
                        PreferenceManager.getDefaultSharedPreferences(context) :
                        context.getSharedPreferences((String) parts.get(0), 0);

                String prefKey = parts.size() == 1 ? (String) parts.get(0) : (String) parts.get(1);

                // Reading through getAll keeps the stored object with its real type, which the
                // checks below need to pick the matching put method.
                Map<String, ?> allPrefs = prefs.getAll();
                value = allPrefs.get(prefKey);
            }

            if (value != null) {
                // The stored type must fit the requested one or the entry is dropped: the number
                // type accepts Integer, Long or Float, so a stored String "5" is not converted.
                switch (dataType) {
                    case 1:
                        if (value instanceof String) {
                            bundle.putString(bk, (String) value);
                        }
                        break;
                    case 2:
                        if (value instanceof Integer) {
                            bundle.putInt(bk, ((Integer) value).intValue());
                        } else if (value instanceof Long) {
                            bundle.putLong(bk, ((Long) value).longValue());
                        } else if (value instanceof Float) {
                            bundle.putFloat(bk, ((Float) value).floatValue());
                        }
                        break;
                    case 3:
                        if (value instanceof Boolean) {
                            bundle.putBoolean(bk, ((Boolean) value).booleanValue());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return bundle;
    }

    public static void clearOfflineStorage(Context context) {
        AppSettingsHolder settings = AppSettingsHolder.instance;
        // The database is deleted only when flag gg.B5 is on and a context was given; the steps
        // below run either way.
        if ((Boolean) settings.flags.a(gg.B5) && context != null) {
            context.deleteDatabase("OfflineUpload.db");
        }

        try {
            xn0 offlineStorage = zn0.f(context);
            ao0 upsertor = ao0.f(context);
            // d(false) and then d(true) run in separate blocks locked on zn0.class, so other code
            // synchronized on that class cannot overlap either call but may run between them.
            synchronized (zn0.class) {
                offlineStorage.d(false);
            }
            synchronized (zn0.class) {
                offlineStorage.d(true);
            }
            upsertor.g();

            if ((Boolean) settings.flags.a(gg.J2)) {
                upsertor.f.e("paidv2_publisher_option");
            }

            if ((Boolean) settings.flags.a(gg.K2)) {
                upsertor.f.e("paidv2_user_option");
            }
        } catch (IOException ex) {
            // An IOException from any step is reported rather than thrown, and the steps after the
            // failing one are skipped.
            AppInstance.instance.exceptionReporter.h("clearStorageOnIdlessMode", ex);
        }
    }

    /**
     * True for every byte except UTF-8 continuation bytes 0x80 to 0xBF, which are -128 to -65 as
     * signed bytes. Example: 0x80 (-128) gives false, while 0xC3 (-61) and 'A' (65) give true.
     */
    public static boolean isUtf8LeadByte(byte b) {
        return b > -65;
    }

    /**
     * A non-null transformer decides the text for any value; otherwise null is appended as "null",
     * a Character as a single char, and anything else through String.valueOf.
     */
    public static void appendValue(StringBuilder sb, Object value, Transformer transformer) throws IOException {
        if (transformer != null) {
            sb.append((CharSequence) transformer.invoke(value));
        } else {
            boolean cond = value == null || value instanceof CharSequence;

            if (cond) {
                sb.append((CharSequence) value);
            } else if (value instanceof Character) {
                char c = (Character) value;
                sb.append((char) c);
            } else {
                String str = String.valueOf(value);
                sb.append((CharSequence) str);
            }

        }
    }

    /**
     * A ResumableBody builds its own continuation from completion; otherwise completion's context
     * picks the wrapper, with the EmptyContext singleton matched by identity and sent to
     * ContextContinuation, and any other context handed to ChainedContinuation.
     */
    public static Continuation interceptContinuation(CoroutineBase continuationThis, CoroutineBase completion, ContinuationBody src) {

        if (src instanceof ResumableBody) {
            return ((ResumableBody) src).create(completion);
        }

        EmptyContext grandSrc = EmptyContext.INSTANCE;
        ContextBase pointerSource = completion.context;
        if (pointerSource == grandSrc) {
            return new ContextContinuation(completion, continuationThis, src);
        }

        return new ChainedContinuation(completion, pointerSource, src, continuationThis);
    }

    /**
     * Only ContinuationProvider instances are wrapped; any other continuation is returned as it
     * is.
     */
    public static Continuation getIntercepted(Continuation cont) {
        Intrinsics.checkNotNullParameter("<this>", cont);

        ContinuationProvider cont2 = cont instanceof ContinuationProvider ? (ContinuationProvider) cont : null;
        if (cont2 != null) {

            // The result is computed once and stored in intercepted, so repeated calls return the
            // same object; with no InterceptorKey element in the context the provider stores and
            // returns itself.
            if(cont2.intercepted == null) {
                ContextBase pointerSource = cont2.context;
                Intrinsics.checkNotNull(pointerSource);
                InterceptorElement interceptorEl = (InterceptorElement) pointerSource.get(InterceptorKey.INSTANCE);

                if(interceptorEl != null) {
                    DispatchedContinuation interceptor = new DispatchedContinuation((Dispatcher) interceptorEl, cont2);
                    cont = interceptor;
                } else {
                    cont = cont2;
                }

                cont2.intercepted = cont;
            } else {
                cont = (Continuation) cont2.intercepted;
            }

        }

        return cont;
    }

    public static final int nextIntInRange(Random random, IntRange range) {
        Intrinsics.checkNotNullParameter("<this>", random);
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        }
        int first = range.first;
        int last = range.last;
        int result;
        // Random.nextInt(from, until) excludes until, so the end is shifted by one. Example: 1..6
        // calls nextInt(1, 7). When last is Integer.MAX_VALUE the start moves down instead:
        // 5..MAX_VALUE calls nextInt(4, MAX_VALUE) and adds 1. The full int range cannot shift
        // either way and uses nextInt().
        if (last < Integer.MAX_VALUE) {
            last++;
            result = random.nextInt(first, last);
        } else if (first > Integer.MIN_VALUE) {
            first--;
            result = random.nextInt(first, last) + 1;
        } else {
            result = random.nextInt();
        }
        return result;
    }

    public static TypedValue resolveThemeValue(Context context, int resId) {
        TypedValue tv = new TypedValue();
        // resolveRefs true follows attribute references to the final value; null means the theme
        // does not set the attribute.
        boolean resolved = context.getTheme().resolveAttribute(resId, tv, true);
        return resolved ? tv : null;
    }

    /**
     * theme is an attribute id looked up in the context's theme; the returned data is the raw
     * resolved value, and an unset attribute throws with message and the attribute's resource
     * name.
     */
    public static int getRequiredThemeValue(int theme, Context context, String message) {
        TypedValue tv = resolveThemeValue(context, theme);

        if (tv == null) {
            throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", message, context.getResources().getResourceName(theme)));
        }

        return tv.data;
    }

    public static boolean isIndicLanguage(String identifier) {
        String[] SCRIPTS_OF_LANGUAGES_IN_INDIA = { "bn", "gu", "hi", "kn", "ml", "mr", "my", "ne", "pa", "ta", "te"};
        return collections.ArrayUtils.contains(SCRIPTS_OF_LANGUAGES_IN_INDIA, identifier);
    }

    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cached answer is reused only while the application context is the same object it was
        // computed for; a different one recomputes and replaces the cache.
        if(appContext != null && instantAppState != null && appContext == applicationContext) {
            return instantAppState.booleanValue();
        } else {
            instantAppState = null;
            // Newer platforms answer through PackageManager.isInstantApp; older ones infer it from
            // whether the instant-apps runtime class can be loaded by the given context's class
            // loader.
            if(VersionHelper.isAtLeastO()) {
                instantAppState = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantAppState = Boolean.valueOf(true);
                } catch (ClassNotFoundException e) {
                    instantAppState = Boolean.valueOf(false);
                }
            }

            appContext = applicationContext;
            return instantAppState.booleanValue();
        }
    }

    public static boolean isTraceEnabled() {
        try {
            // The direct Trace.isEnabled call is tried only while no reflective method is cached;
            // a NoSuchMethodError or NoClassDefFoundError from it drops to the reflective path.
            if (typeface == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError ex) {
            // falls back to the reflective lookup below
        } catch (NoClassDefFoundError ex) {
            // falls back to the reflective lookup below
        }

        try {
            boolean enabled;

            if (typeface == null) {
                Field field = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = field.getLong(null);

                Class[] paramTypes = new Class[] { Long.TYPE };
                Method method = Trace.class.getMethod("isTagEnabled", paramTypes);

                typeface = method;
            }

            enabled = (boolean) typeface.invoke(null, traceTagApp);
            return enabled;
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is unwrapped and rethrown, unchanged if it
            // is a RuntimeException; lookup failures are only logged and the method returns false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }

        return false;
    }

    public float getTransitionAlpha(View view) {
        if(transitionAlphaSupported) {
            try {
                return view.getTransitionAlpha();
            } catch (NoSuchMethodError e) {
                transitionAlphaSupported = false;
            }
        }

        return view.getAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        if(transitionAlphaSupported) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (NoSuchMethodError e) {
                transitionAlphaSupported = false;
            }
        }

        view.setAlpha(alpha);
    }

    public abstract void applyScale(shape.ViewTransformState state, float scaleX, float scaleY);

    public void setViewFlags(View view, int flags) {
        if(!viewFlagsFieldFetched) {
            try {
                viewFlagsField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ");
            }

            viewFlagsFieldFetched = true;
        }

        // If the field could not be found this method does nothing, and an IllegalAccessException
        // is ignored as well.
        if(viewFlagsField != null) {
            try {
                int current = viewFlagsField.getInt(view);
                // -13 is ~12, so the bits worth 4 and 8 are cleared before flags is ORed in.
                // Example: current 28 and flags 4 give 28 & ~12 = 16, then 16 | 4 = 20.
                viewFlagsField.setInt(view, current & -13 | flags);
            } catch (IllegalAccessException e) {
                ;
            }
        }

    }

    public abstract void swapItems(futures.Record first, futures.Record second);

    public abstract void sendTrace(futures.Record record, Thread thread);

    public abstract boolean checkSame(futures.Group group, Object expected, Object update);

    public abstract boolean checkPair(futures.Group group, futures.Record expected, futures.Record update);

    public abstract boolean checkCompatible(futures.Group group, futures.Entry expected, futures.Entry update);

    public abstract Object parseResult(int resultCode, Intent data);

    public abstract Intent toIntent(Parcelable input);
}
