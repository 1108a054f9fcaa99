// Stand-in for the data-transport TransportContext: its backend name (a).
package j2;

public final class i_2 {
    public final String a;

    public i_2(String backendName) { a = backendName; }
}
