/*
 * Unchecked argument error that carries only a message, as a final IllegalArgumentException.
 */
package app.errors;

public final class ArgumentException extends IllegalArgumentException {
    
    private static final long serialVersionUID = -643024246596031671L;
    
    public ArgumentException( String message ) {
        
        super( message );
    }
}
