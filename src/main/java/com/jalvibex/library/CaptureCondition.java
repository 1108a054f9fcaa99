/*
 * Defines a check that decides, from view, activity and time inputs, whether recording should
 * happen, and whether the check is disabled.
 */
package com.jalvibex.library;

public interface CaptureCondition {

    boolean shouldRecord(final SecureViewManager viewsManager, ActivityStateProvider stateProvider, boolean hasVisibleActivity, boolean extraFlag, long timestamp);

    boolean isDisabled();
}
