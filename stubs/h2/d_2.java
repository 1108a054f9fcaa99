// Stand-in for a data-transport backend that decorates an event before it is stored.
package h2;

public interface d_2 extends k2.g_2 {
    j2.h_2 a(j2.h_2 event);
}
