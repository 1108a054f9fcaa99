// Stand-in for Kotlin's KCallable marker as the callback classes use it.
package reflect;

public interface CallableDescriptor { }
