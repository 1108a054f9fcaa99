// Stand-in for a Guava AbstractFuture helper type (Group) that only appears in signatures.
package futures;

public class Group { }
