// Stand-in for the Mobile Ads settings manager: initialisation runs, but there is no ad service and no adapter, so no ad ever loads.
package adsinit;

import android.content.Context;

import adsutil.AdsLog;

public final class AdsSettingsManager {
    private static AdsSettingsManager instance;
    public final Object initLock = new Object();
    public final Object settingsLock = new Object();
    public boolean isInitializing;
    public boolean isInitialized;
    public Object service;

    public static synchronized AdsSettingsManager getInstance() {
        if (instance == null) instance = new AdsSettingsManager();
        return instance;
    }

    public void ensureService(Context context) {
        if (service == null) service = new AdsServiceProxy();
    }

    public void initializeNow(Context context) {
        synchronized (initLock) {
            isInitializing = false;
            isInitialized = true;
        }
        AdsLog.info("Mobile ads initialised without an ad service: no ads will load");
    }
}
