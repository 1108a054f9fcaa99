package com.jalvibex.library.kill;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexInternal;

import java.util.Arrays;

/**
 * Reports that the application process was terminated.
 */
public final class JalvibexProcessExitException extends Exception {
    public JalvibexProcessExitException() {
        super("Application process was terminated either by user or by the system");
    }

    // Leading Jalvibex and JalvibexInternal frames are cut from the reported stack trace.
    @Override
    public StackTraceElement[] getStackTrace() {
        // Leading frames are removed only while they belong to those two classes; the first other
        // frame stops the cut.
        StackTraceElement[] stackTrace = super.getStackTrace();

        if (stackTrace.length == 0) {
            return stackTrace;
        }

        String jalvibexClassName = Jalvibex.class.getName();
        String jalvibexInternalClassName = JalvibexInternal.class.getName();

        int indexToCut = 0;
        for (StackTraceElement e : stackTrace) {
            String elementClassName = e.getClassName();

            if (elementClassName.equals(jalvibexClassName) || elementClassName.equals(jalvibexInternalClassName)) {
                indexToCut++;
            } else {
                break;
            }
        }

        // The array from super is returned as is when nothing is cut, so no copy is made.
        if (indexToCut == 0) {
            return stackTrace;
        }

        // Example: with frames Jalvibex, JalvibexInternal, App.run, indexToCut is 2 and only App.run
        // remains.
        return Arrays.copyOfRange(stackTrace, indexToCut, stackTrace.length);
    }
}
