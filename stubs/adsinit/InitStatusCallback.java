// Stand-in for the Mobile Ads initialisation-status listener: records that initialisation finished.
package adsinit;

public final class InitStatusCallback {
    public final AdsSettingsManager manager;
    public final int variant;

    public InitStatusCallback(AdsSettingsManager manager, int variant) {
        this.manager = manager;
        this.variant = variant;
    }

    public void onInitializationFinished() {
        synchronized (manager.initLock) {
            manager.isInitializing = false;
            manager.isInitialized = true;
        }
    }
}
