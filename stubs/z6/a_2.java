// Stand-in for Kotlin's KMappedMarker (a read-only Kotlin collection type seen from Java).
package z6;

public interface a_2 extends kotlin.jvm.internal.markers.KMappedMarker { }
