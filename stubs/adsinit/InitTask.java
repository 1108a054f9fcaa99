// Stand-in for the Mobile Ads background initialisation task: initialises on the executor's thread.
package adsinit;

import android.content.Context;

public final class InitTask implements Runnable {
    private final AdsSettingsManager manager;
    private final Context context;

    public InitTask(AdsSettingsManager manager, Context context, int variant) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() { manager.initializeNow(context); }
}
