// Stand-in for the data-transport DefaultScheduler: its logger (f), backend registry (c) and guard (e).
package o2;

import java.util.logging.Logger;

public final class b_2 {
    public static final Logger f = Logger.getLogger("DefaultScheduler");
    public final Registry c;
    public final Object e;

    public b_2(Registry registry, Object guard) { c = registry; e = guard; }

    /** The backend registry: the backend for a name, or null. */
    public interface Registry {
        k2.g_2 a(String name);
    }
}
