// Stand-in for Kotlin's CallableReference (a bound function reference), whose fields the real class keeps private.
package runtime;

import reflect.CallableDescriptor;

public abstract class BoundCallable {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final boolean isTopLevel;
    public CallableDescriptor reflected;

    protected BoundCallable(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public Object getOwner() { return owner; }
}
