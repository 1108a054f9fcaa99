// Stand-in for Play's in-app review client: the Play Store is absent, so it has no service connector and every review request fails.
package o5;

import android.content.Context;

import a3.PlayCoreLogger;

public final class ReviewClient {
    public static final PlayCoreLogger LOGGER = new PlayCoreLogger("ReviewService");
    public final String packageName;
    public final p5.ServiceConnector connector = null;

    public ReviewClient(Context context) { packageName = context.getPackageName(); }
}
