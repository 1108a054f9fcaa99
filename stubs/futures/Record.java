// Stand-in for a Guava AbstractFuture helper type (Record) that only appears in signatures.
package futures;

public class Record { }
