/*
 * Read-only queries on tracked activities: the current one, how many are started, sensitivity,
 * multi-window mode, and whether particular screens are started.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.MultiWindowMode;

import java.util.List;
import java.util.Map;

public interface ActivityStateProvider {

    Activity getCurrentActivity();

    int getActivityCount();

    boolean isSensitiveScreenVisible();

    boolean isMultiWindow();

    MultiWindowMode getMultiWindowMode();

    boolean hasSendBundleActivity();

    boolean hasSensitiveActivity();

    <T extends Activity> boolean isActivityStarted(Class<T> c);

    void fillActivityStartTimes(List<Map.Entry<String, Long>> output);
}
