package com.jalvibex.library.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.graphics.Point;

import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.IntSize;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the SDK knows of the device: the screen and the video frame made from it, memory, disk,
 * battery, network and identity.
 *
 * The video frame is a square whose side is the screen's long side scaled down to the quality's
 * size, so that both orientations fit without re-creating the encoder; the screen image sits in
 * its middle, with the frame offset as padding on the short side.
 */
public final class DeviceInfoProvider {
    private static final long CRITICAL_DISK_BYTES = 50L * 1024 * 1024;
    private static final long LOW_DISK_BYTES = 200L * 1024 * 1024;

    private static DeviceInfoProvider instance;

    private volatile VideoQuality videoQuality = VideoQuality.Default;
    private volatile IntSize fixedFrameSize;
    private volatile Float density;
    private volatile long lastFrameTimestamp;

    /** Battery state as read from the sticky battery intent. */
    public static class ChargingInfo {
        private final String state;

        public ChargingInfo(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    /** Whether Bluetooth is on. */
    public static class BluetoothInfo {
        private final boolean enabled;

        public BluetoothInfo(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return enabled ? "on" : "off";
        }
    }

    /** PowerManager's thermal status levels. */
    public enum ThermalState {
        None, Light, Moderate, Severe, Critical, Emergency, Shutdown;

        public int toIntValue() {
            return ordinal();
        }
    }

    private DeviceInfoProvider() {
    }

    public static synchronized DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider();
        }
        return instance;
    }

    private static Context context() {
        return AppContextHolder.getApplication();
    }

    // ---- screen and video frame ----

    private Display display() {
        Context context = context();
        return context == null ? null : ViewTreeWalker.getDefaultDisplay(context);
    }

    /** The screen's real size in pixels, in the current orientation. */
    public Point getDisplaySize() {
        Point size = new Point();
        Display display = display();
        if (display != null) {
            display.getRealSize(size);
        }
        if (size.x <= 0 || size.y <= 0) {
            Context context = context();
            DisplayMetrics metrics = context == null ? null : context.getResources().getDisplayMetrics();
            size.set(metrics == null ? 1 : Math.max(1, metrics.widthPixels), metrics == null ? 1 : Math.max(1, metrics.heightPixels));
        }
        return size;
    }

    public ViewTreeWalker.ViewFilter getViewFilter() {
        Point size = getDisplaySize();
        return new ViewTreeWalker.ViewFilter(size.x, size.y, size.y);
    }

    public ViewTreeWalker.ViewFilter getScreenFrame() {
        return getViewFilter();
    }

    public int getScreenWidth() {
        return getDisplaySize().x;
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2), from the screen's shape. */
    public int getOrientation() {
        Point size = getDisplaySize();
        return size.x > size.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /** The orientation the frame is laid out in; 2 is landscape, as in getOrientation. */
    public int getRotation() {
        return getOrientation();
    }

    /** The display's rotation in degrees (0, 90, 180 or 270). */
    public int getDisplayRotation() {
        Display display = display();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        return rotation * 90;
    }

    public void setVideoQuality(VideoQuality quality) {
        this.videoQuality = quality == null ? VideoQuality.Default : quality;
    }

    /** A frame size given from outside (a game engine's frames); null to work it out. */
    public void setFrameSize(IntSize size) {
        this.fixedFrameSize = size == null || size.getWidth() <= 0 || size.getHeight() <= 0 ? null : size;
    }

    private int targetLongSide() {
        switch (videoQuality) {
            case Low:
                return 640;
            case Medium:
                return 960;
            case High:
                return 1920;
            default:
                return 1280;
        }
    }

    /** Screen pixels per frame pixel. */
    public float getScaleFactor(CaptureMode mode) {
        Point size = getDisplaySize();
        int longSide = Math.max(size.x, size.y);
        IntSize fixed = fixedFrameSize;
        if (fixed != null && mode != CaptureMode.SingleFrame) {
            return longSide / (float) Math.max(fixed.getWidth(), fixed.getHeight());
        }
        return Math.max(1f, longSide / (float) targetLongSide());
    }

    public float getScaleFactor() {
        return getScaleFactor(CaptureMode.Video);
    }

    /** The size of the frames: a square for video, the scaled screen for a single frame. */
    public IntSize getFrameSize(CaptureMode mode) {
        Point size = getDisplaySize();
        float scale = getScaleFactor(mode);
        if (mode == CaptureMode.SingleFrame) {
            return new IntSize(Math.max(1, Math.round(size.x / scale)), Math.max(1, Math.round(size.y / scale)));
        }
        IntSize fixed = fixedFrameSize;
        if (fixed != null) {
            return fixed;
        }
        int side = align16(Math.round(Math.max(size.x, size.y) / scale));
        return new IntSize(side, side);
    }

    public IntSize getFrameSize() {
        return getFrameSize(CaptureMode.Video);
    }

    /** Padding on each side of the screen image across its short side, in frame pixels. */
    public int getFrameOffset(CaptureMode mode) {
        if (mode == CaptureMode.SingleFrame || fixedFrameSize != null) {
            return 0;
        }
        Point size = getDisplaySize();
        int shortSide = Math.round(Math.min(size.x, size.y) / getScaleFactor(mode));
        return Math.max(0, (getFrameSize(mode).getWidth() - shortSide) / 2);
    }

    /** The padding of a horizontal (landscape) screen, above and below the image. */
    public int getHorizontalPadding() {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? getFrameOffset(CaptureMode.Video) : 0;
    }

    /** The padding of a vertical (portrait) screen, left and right of the image. */
    public int getVerticalPadding() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT ? getFrameOffset(CaptureMode.Video) : 0;
    }

    private static int align16(int value) {
        return Math.max(16, (value + 15) / 16 * 16);
    }

    /** Called for every frame that reaches the encoder. */
    public void onFrameReceived() {
        lastFrameTimestamp = System.currentTimeMillis();
    }

    // ---- density ----

    public float getDensity() {
        Context context = context();
        return context == null ? 1f : context.getResources().getDisplayMetrics().density;
    }

    public Float getScreenDensity() {
        if (density == null) {
            updateDensity();
        }
        return density;
    }

    public float getScreenScale() {
        return getDensity();
    }

    public int getScreenDensityDpi() {
        Context context = context();
        return context == null ? DisplayMetrics.DENSITY_DEFAULT : context.getResources().getDisplayMetrics().densityDpi;
    }

    public boolean hasDensityChanged() {
        return density != null && density != getDensity();
    }

    public void updateDensity() {
        density = getDensity();
    }

    public static String getDensityDpiName(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_TV) return "tvdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    // ---- disk and memory ----

    private static long free(File dir) {
        try {
            return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long total(File dir) {
        try {
            return dir == null ? 0 : new StatFs(dir.getPath()).getTotalBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private static File dataDir() {
        Context context = context();
        return context == null ? Environment.getDataDirectory() : context.getFilesDir();
    }

    private static File sdCardDir() {
        Context context = context();
        return context == null ? null : context.getExternalFilesDir(null);
    }

    public long getDiskFree() {
        return free(dataDir());
    }

    public long getDiskTotal() {
        return total(dataDir());
    }

    public long getSdCardFree() {
        return free(sdCardDir());
    }

    public long getSdCardTotal() {
        return total(sdCardDir());
    }

    /** Critical under 50 MB free, Low under 200 MB; Normal when it can't be told. */
    public DiskMemoryLevel getDiskMemoryLevel() {
        File dir = dataDir();
        if (dir == null || total(dir) == 0) {
            return DiskMemoryLevel.Normal;
        }
        long free = free(dir);
        return free < CRITICAL_DISK_BYTES ? DiskMemoryLevel.Critical : free < LOW_DISK_BYTES ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        Context context = context();
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info;
    }

    /** Total system memory in MB; 0 when unknown. */
    public int getMemTotal() {
        ActivityManager.MemoryInfo info = getMemoryInfo();
        return info == null ? 0 : (int) (info.totalMem / 1024 / 1024);
    }

    public int getMemFree() {
        ActivityManager.MemoryInfo info = getMemoryInfo();
        return info == null ? 0 : (int) (info.availMem / 1024 / 1024);
    }

    /** The memory this app may use, in MB. */
    public int getAppMemTotal() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    }

    public static boolean isLowEndDevice() {
        Context context = context();
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    /** Drops what is cached, so the next reads measure again. */
    public void refresh() {
        density = null;
    }

    public void refreshCachedInfo() {
        refresh();
    }

    // ---- battery and thermal ----

    private static Intent batteryIntent() {
        Context context = context();
        return context == null ? null : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Battery level from 0 to 1; null when unknown. */
    public Float getBatteryLevel() {
        Intent intent = batteryIntent();
        if (intent == null) {
            return null;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? null : level / (float) scale;
    }

    public Boolean isCharging() {
        Intent intent = batteryIntent();
        if (intent == null) {
            return null;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public ChargingInfo getChargingInfo() {
        Boolean charging = isCharging();
        return new ChargingInfo(charging == null ? "unknown" : charging ? "charging" : "unplugged");
    }

    public BluetoothInfo getBluetoothInfo() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : new BluetoothInfo(adapter.isEnabled());
        } catch (Exception e) {
            return null;
        }
    }

    public ThermalState getThermalState() {
        Context context = context();
        PowerManager manager = context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ThermalState.None;
        }
        int status = manager.getCurrentThermalStatus();
        ThermalState[] states = ThermalState.values();
        return status >= 0 && status < states.length ? states[status] : ThermalState.None;
    }

    // ---- network ----

    public NetworkStatus getNetworkStatus() {
        Context context = context();
        try {
            ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) {
                return NetworkStatus.NotReachable;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return NetworkStatus.Wifi;
            }
            return NetworkStatus.Mobile;
        } catch (Exception e) {
            return NetworkStatus.NotReachable;
        }
    }

    public String getNetworkType() {
        return getNetworkStatus().toString();
    }

    public GeneralNetworkInfo getGeneralNetworkInfo() {
        return new GeneralNetworkInfo(getNetworkStatus());
    }

    private static TelephonyManager telephony() {
        Context context = context();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getCarrierName() {
        try {
            TelephonyManager manager = telephony();
            return manager == null ? null : manager.getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SIM's operator, when there is a SIM. */
    public List<CellularNetworkInfo> getCellularNetworkInfos() {
        List<CellularNetworkInfo> result = new ArrayList<>();
        try {
            TelephonyManager manager = telephony();
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                CellularNetworkInfo info = new CellularNetworkInfo(NetworkStatus.Mobile, manager.getNetworkOperatorName());
                String operator = manager.getNetworkOperator();
                if (operator != null && operator.length() > 3) {
                    info.MobileCountryCode = operator.substring(0, 3);
                    info.MobileNetworkCode = operator.substring(3);
                }
                result.add(info);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // ---- app and identity ----

    private static PackageInfo packageInfo() {
        Context context = context();
        try {
            return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public long getAppBuildNumber() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.getLongVersionCode();
    }

    public String getDeviceName() {
        Context context = context();
        try {
            String name = context == null ? null : Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return name != null ? name : Build.MODEL;
        } catch (Exception e) {
            return Build.MODEL;
        }
    }

    /** No GL context is made to ask the renderer, so the GPU stays unknown. */
    public String getGpuName() {
        return null;
    }

    public boolean isJailbroken() {
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public DeviceIdentity getDeviceIdentity() {
        return new DeviceIdentity(Build.MANUFACTURER, Build.MODEL, getAndroidId());
    }

    public static String getAndroidId() {
        Context context = context();
        try {
            return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new random seed; the install id made from it is stored once per install. */
    public static String getInstallIdSeed() {
        return UUID.randomUUID().toString();
    }

    /** The hardware's description, which stays the same across installs. */
    public static String getHardwareIdSeed() {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE + "|" + getAndroidId();
    }

    public static List<String> getSupportedAbis() {
        return new ArrayList<>(Arrays.asList(Build.SUPPORTED_ABIS));
    }

    public static List<String> getChosenLocales() {
        List<String> result = new ArrayList<>();
        LocaleList locales = LocaleList.getDefault();
        for (int i = 0; i < locales.size(); i++) {
            result.add(locales.get(i).toString());
        }
        return result;
    }

    /** The app restrictions a device manager set, as strings; null when there are none. */
    public static Map<String, String> getMdmConfig() {
        Context context = context();
        try {
            RestrictionsManager manager = context == null ? null : (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle bundle = manager == null ? null : manager.getApplicationRestrictions();
            if (bundle == null || bundle.isEmpty()) {
                return null;
            }
            Map<String, String> result = new HashMap<>();
            for (String key : bundle.keySet()) {
                result.put(key, String.valueOf(bundle.get(key)));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
