// Stand-in for a view-transition state type that only appears in signatures.
package shape;

public class ViewTransformState { }
