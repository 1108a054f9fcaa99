/*
 * Receives the outcome of ConfirmationDialog after the dialog has dismissed itself.
 */
package com.jalvibex.library;

public interface ConfirmationListener {
    void onConfirm();

    void onCancel();
}
