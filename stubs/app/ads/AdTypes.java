// Stand-ins for the ad SDK types that the app.ads files name; no ad is ever made.
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.qm;

import wrapper.ObjectWrapper;

interface AdListener {}
interface AdListenerWrapper {}
interface AdSize {}
interface AppEventListener {}
interface AdEventCallback {}
interface AdAvailabilityListener {}
interface AdRequest {}
interface AdLoadListener {}
interface AdImpressionListener {}
interface AdClickListener {}
interface VideoController {}
interface PaidEventInfoProvider {}
interface FullScreenContentCallback {}
interface AdErrorCallback {}

final class PlaceholderAd {}

interface AdManagerCreator {
    Object newAdManager(ObjectWrapper context, AdSize adSize, String adUnitId, qm options, int version);
}

abstract class AdFactoryTask {
    static final AdManagerCreator creator = (context, adSize, adUnitId, options, version) -> null;

    public abstract Object createPlaceholder();

    public abstract Object createFromFactory();

    public abstract Object createRemote();
}

final class AdFactory {
    Object loaderFactory = new AdLoaderFactory();

    static void recordUnavailable(Context context, String format) {
    }
}

final class AdLoaderFactory {
    Object createAdManager(Context context, AdSize adSize, String adUnitId, qm options, int version) {
        return null;
    }
}
