// Stand-in for Play Core's app-update context wrapper.
package integration;

import android.content.Context;

public final class UpdateContext {
    public final Context context;

    public UpdateContext(Context context) { this.context = context; }
}
