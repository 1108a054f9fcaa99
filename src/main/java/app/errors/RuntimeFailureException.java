/*
 * Unchecked error that carries only a message; getCause is overridden to always return null, even
 * after initCause.
 */
package app.errors;

public final class RuntimeFailureException extends RuntimeException {
    
    private static final long serialVersionUID = -1319471492541702697L;
    
    public RuntimeFailureException( String message ) {
        
        super( message );
    }

    @Override
    public Throwable getCause() {
        
        return null;
    }
}
