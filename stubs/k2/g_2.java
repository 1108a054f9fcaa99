// Stand-in for the data-transport TransportBackend type.
package k2;

public interface g_2 { }
