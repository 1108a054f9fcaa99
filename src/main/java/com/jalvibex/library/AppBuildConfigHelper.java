/*
 * Reads the host app's generated BuildConfig constants by reflection once and caches them in
 * static fields. Each public getter first calls the loader. Under a class-level lock, the loader
 * builds "<package>.BuildConfig" from the application context's package name and fills the debug
 * flag, build type and flavor. After the first attempt, whether it worked or not, later calls just
 * return the cached values. Those values stay null if the class or a field could not be read.
 */
package com.jalvibex.library;

import android.content.Context;

public class AppBuildConfigHelper {

    private static final String logTag = "h";

    private static volatile boolean initialized = false;

    private static volatile Boolean debugFlag = null;
    private static volatile String buildType = null;
    private static volatile String flavor = null;

    private AppBuildConfigHelper() {
    }

    public static Boolean isDebug(Context context) {
        loadBuildConfig(context);
        return debugFlag;
    }

    public static String getBuildType(Context context) {
        loadBuildConfig(context);
        return buildType;
    }

    public static String getFlavor(Context context) {
        loadBuildConfig(context);
        return flavor;
    }

    private static void loadBuildConfig(Context context) {
        synchronized (AppBuildConfigHelper.class) {
            if (!initialized) {
                String buildConfigPackageName = context.getApplicationContext().getPackageName();
                String buildConfigClassName = buildConfigPackageName + ".BuildConfig";

                try {
                    final Class<?> buildConfigClazz = Class.forName(buildConfigClassName);
                    debugFlag = (Boolean) buildConfigClazz.getField("DEBUG").get(buildConfigClazz);
                    buildType = (String) buildConfigClazz.getField("BUILD_TYPE").get(buildConfigClazz);
                    flavor = (String) buildConfigClazz.getField("FLAVOR").get(buildConfigClazz);
                } catch (ClassNotFoundException e) {
                    // ignore: the app has no BuildConfig class
                } catch (Exception e) {
                    DebugLogger.error(logTag, "AppBuildConfigHelper.debug() method failed", e);
                }
                // Set even after a failure, so a missing or unreadable class is not looked up
                // again on every getter call.
                initialized = true;
            }
        }
    }
}
