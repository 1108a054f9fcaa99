/*
 * Capture condition that asks for recording only when at least two activities are tracked and the
 * current activity has a view known to the secure view manager; its other arguments are ignored.
 */
package com.jalvibex.library;

import android.content.Context;

public class ContextConditionRule implements CaptureCondition {

  @Override
  public boolean shouldRecord(final SecureViewManager secureViewManager, final ActivityStateProvider activityStateProvider, final boolean touchPointsDisplayed, final boolean touchesWithoutMediaProjection, final long ts) {
    return (activityStateProvider.getActivityCount() >= 2) &&
      secureViewManager.hasViewInContext((Context) activityStateProvider.getCurrentActivity());
  }

  @Override
  public boolean isDisabled() {
    return true;
  }
}
