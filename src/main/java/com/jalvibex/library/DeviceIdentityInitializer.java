/*
 * Creates and maintains the stored device, install and hardware ids plus a snapshot of the device
 * identity in the resource store. A missing device id is the signal that identity must be
 * generated. ensureIdentity then creates all three ids and saves the current snapshot, and
 * resetIdentity clears the ids before calling it. hasIdentityChanged compares the stored snapshot
 * with the provider's current identity.
 */
package com.jalvibex.library;

import android.os.Build;

import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.UUID;

class DeviceIdentityInitializer {

    public static boolean isIdentityMissing(ResourceStore resourceStore) {
        return resourceStore.getDeviceId() == null;
    }

    public static void ensureIdentity(AgentCore core) {
        if (!isIdentityMissing(core.getResourceStore())) {
            return;
        }

        generateIdentity(core);
        storeCurrentIdentity(core);
    }

    public static void resetIdentity(AgentCore core) {
        core.getResourceStore().setDeviceId((String)null);
        core.getResourceStore().setInstallId((String)null);
        core.getResourceStore().setHardwareId((String)null);

        ensureIdentity(core);
    }

    public static boolean hasIdentityChanged(AgentCore core) {
        if (isIdentityMissing(core.getResourceStore())) {
            return false;
        }

        DeviceIdentity storedIdentity = core.getResourceStore().getDeviceIdentity();

        // With ids present but no snapshot, the current identity becomes the baseline, so this
        // first check reports no change.
        if (storedIdentity == null) {
            storeCurrentIdentity(core);
            return false;
        }

        return !ObjectUtils.equals(DeviceInfoProvider.getInstance().getDeviceIdentity(), storedIdentity);
    }

    private static void storeCurrentIdentity(AgentCore core) {
        final DeviceInfoProvider instance = DeviceInfoProvider.getInstance();
        DeviceIdentity deviceIdentity = instance.getDeviceIdentity();
        core.getResourceStore().setDeviceIdentity(deviceIdentity);
    }

    private static void generateIdentity(AgentCore core) {
        AppContextHolder.getApplication();
        String androidId = DeviceInfoProvider.getAndroidId();
        // The Android id is usable only if non-empty and not one of two fixed rejected values; a
        // blank Build.MODEL also rules it out.
        boolean canUseAndroidId = !StringUtils.isNullOrEmpty(androidId) &&
                !"9774d56d682e549c".equals(androidId) &&
                !"0000000000000000".equals(androidId);

        String deviceSeed = Build.MODEL;

        if (StringUtils.isNullOrEmpty(deviceSeed)) {
            canUseAndroidId = false;
        }

        // Example: model "Pixel" with Android id "abc123" gives seed "Pixel_abc123"; otherwise a
        // random UUID string is the seed.
        String seed = canUseAndroidId ? deviceSeed + "_" + androidId : UUID.randomUUID().toString();
        core.getResourceStore().setDeviceId(StringUtils.uuidFromString(seed));
        String installId = DeviceInfoProvider.getInstallIdSeed();
        core.getResourceStore().setInstallId(StringUtils.uuidFromString(installId));

        String hardwareId = DeviceInfoProvider.getHardwareIdSeed();
        core.getResourceStore().setHardwareId(StringUtils.uuidFromString(hardwareId));
    }
}
