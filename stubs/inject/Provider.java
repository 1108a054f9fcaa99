// Stand-in for Play Core's provider of the AppUpdateManager.
package inject;

import integration.UpdateContext;
import services.UpdateManager;

public final class Provider {
    private final UpdateContext context;
    private UpdateManager manager;

    public Provider(UpdateContext context) { this.context = context; }

    public synchronized Object get() {
        if (manager == null) manager = new UpdateManager(context.context);
        return manager;
    }
}
