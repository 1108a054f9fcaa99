/*
 * Checked I/O error that carries only a message; getCause is overridden to always return null,
 * even after initCause.
 */
package app.errors;

import java.io.IOException;

public final class IoFailureException extends IOException {
    
    private static final long serialVersionUID = -2319614911517026938L;

    public IoFailureException( String message ) {
        
        super( message );
    }
    
    @Override
    public Throwable getCause() {
        
        return null;
    }
}
