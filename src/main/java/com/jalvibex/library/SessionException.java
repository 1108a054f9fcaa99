/*
 * Checked exception carrying an ErrorKind, which is None by default. setErrorKind returns the same
 * instance, so it can be chained onto construction in a throw statement.
 */
package com.jalvibex.library;

import android.os.DeadSystemException;

import java.net.UnknownHostException;

public class SessionException extends Exception {

    public enum ErrorKind {
        None,
        NetworkUnavailable,
        SessionNotInitialized,
        InvalidAppToken,
        ServerTooBusy,
        DeadSystem;

        /**
         * Maps a throwable to a kind: a SessionException yields its own stored kind,
         * UnknownHostException gives NetworkUnavailable and Android's DeadSystemException gives
         * DeadSystem. Anything else, including null, gives None.
         */
        public static ErrorKind fromThrowable(Throwable throwable) {
            if (throwable instanceof SessionException) {
                SessionException ex = (SessionException) throwable;
                return ex.getErrorKind();
            }

            if (throwable instanceof UnknownHostException) {
                return NetworkUnavailable;
            }

            if (isDeadSystemError(throwable)) {
                return DeadSystem;
            }

            return None;
        }

        private static boolean isDeadSystemError(Throwable throwable) {
            return throwable instanceof DeadSystemException;
        }
    }
    private ErrorKind errorKind = ErrorKind.None;

    public SessionException() {
        super();
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public SessionException setErrorKind(ErrorKind errorKind) {
        this.errorKind = errorKind;
        return this;
    }

    public SessionException(String reason) {
        super(reason);
    }
}
