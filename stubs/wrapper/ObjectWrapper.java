// Stand-in for Play services' ObjectWrapper: wraps one object for a remote call.
package wrapper;

public final class ObjectWrapper implements IObjectWrapper {
    public final Object wrapped;

    public ObjectWrapper(Object wrapped) { this.wrapped = wrapped; }
}
