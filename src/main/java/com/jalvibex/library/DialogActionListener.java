/*
 * Three callbacks, one each for a positive, negative or neutral choice.
 */
package com.jalvibex.library;

public interface DialogActionListener {
    void onPositive();

    void onNegative();

    void onNeutral();
}
