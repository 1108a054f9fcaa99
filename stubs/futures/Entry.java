// Stand-in for a Guava AbstractFuture helper type (Entry) that only appears in signatures.
package futures;

public class Entry { }
