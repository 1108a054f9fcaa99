/*
 * Samples device state (network, carrier, storage, charging, Bluetooth, RAM, display density, CPU,
 * multi-window mode, thermal state, orientation and battery) either as trace events in the event
 * log or into a snapshot map. stop() schedules pollSystemInfo(false) on a single-thread executor,
 * which logs to the event log, while getTraceEvents() runs pollSystemInfo(true) on the caller's
 * thread and returns the snapshot map. Two wrapping counters throttle the periodic work, and
 * lastNetworkStatus and lastOrientation carry state between passes so network and orientation
 * events are logged mostly on change. A detected native crash stops all further sampling.
 */
package com.jalvibex.library;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.jalvibex.library.data.DisplayOrientation;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ViewTreeWalker;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SystemInfoCollector implements LogCollector2 {
    //region Constants

    private static final String TAG = "o4";

    //endregion

    //region Member variables

    private final HashMap<String, TraceEvent> systemInfoEvents = new HashMap<>();
    /**
     * Guards the CPU sampler and calculator, which both the executor thread and a getTraceEvents
     * caller can update.
     */
    private final Object eventsLock = new Object();
    private Context context;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture pollFuture;
    private final CpuUsageCalculator cpuTracker;
    private final CpuUsageCalculator.CpuSample cpuSampler;
    private final int pid;
    /**
     * tickCount advances on every periodic pass, slowTickCount on every pass that does the full
     * sampling, snapshots included.
     */
    private int tickCount;
    private int slowTickCount;

    //endregion

    //region Constructor and initialization

    public SystemInfoCollector(Context context) {
        // One worker thread serializes the periodic poll and the orientation updates posted by
        // scheduleOrientationUpdate.
        executor = new ScheduledThreadPoolExecutor(1);
        cpuTracker = new CpuUsageCalculator();
        cpuSampler = new CpuUsageCalculator.CpuSample();
        pid = android.os.Process.myPid();
        this.context = context;
    }

    //endregion

    //region StateMonitor implementation

    // The sources' stop() is called on resume and start() on pause (JalvibexInternal), so polling
    // starts in stop() and ends in start().
    @Override
    public void stop() {
        if (pollFuture != null) {
            return;

        }

        // Starts immediately and repeats every 100 ms, or every 1000 ms in service mode; the null
        // check above keeps a second call from scheduling a duplicate task.
        pollFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollSystemInfo(false);
            }
        }, 0, (JalvibexManager.getInstance().isServiceMode() ? 1000 : 100), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs a full pass into the snapshot map, adds the current orientation and returns the map
     * itself. The map is never cleared, so a key written by an earlier snapshot, such as
     * sd_card_free, stays until overwritten.
     */
    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        pollSystemInfo(true);
        putOrientationInfo(systemInfoEvents);

        return systemInfoEvents;
    }

    /**
     * Wraps Integer.MAX_VALUE to 0 instead of overflowing to a negative number, keeping the modulo
     * checks in pollSystemInfo non-negative.
     */
    private static int nextCounter(int counter) {
        return (counter < Integer.MAX_VALUE) ? counter + 1 : 0;
    }

    //endregion

    //region Monitor related

    private boolean ndkCrashHandled;

    /**
     * Once a native crash signal is seen with NDK crash reporting enabled and the trigger flag
     * set, the agent is stopped and ndkCrashHandled stays true, so every later poll returns at
     * once.
     */
    private boolean handleNdkCrash() {
        AgentCore jalvibex = JalvibexManager.getInstance();
        if (!ndkCrashHandled && jalvibex.getSettings().isNdkCrashReportingEnabled() &&
                jalvibex.isTriggerFlagSet() && NativeCrashHandler.hasReceivedSignal()) {
            Logger.info(TAG, "Ndk crash detected");

            int oldPriority = Thread.currentThread().getPriority();

            //raise the thread to the maximum priority of its group while stopping
            Thread.currentThread().setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());

            //stop jalvibex
            JalvibexInternalAdapter.stop(true);

            // The native handler is told the Java side is done only after the agent has stopped.
            NativeCrashHandler.notifyJavaCodeFinished();

            //set thread back to old priority
            Thread.currentThread().setPriority(oldPriority);

            ndkCrashHandled = true;
        }

        return ndkCrashHandled;
    }

    /**
     * Volatile because both the worker thread and getTraceEvents callers write it.
     */
    private volatile DeviceOrientation lastOrientation;

    /**
     * The rotation is read on the calling thread; the update then runs on the worker thread with
     * the frame size the caller gave.
     */
    public void scheduleOrientationUpdate(final int width, final int height) {
        final int orientation = DeviceInfoProvider.getInstance().getDisplayRotation();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                updateOrientation(width, height, orientation);
            }
        });
    }

    private void updateOrientation(int width, int height, int orientation) {
        AgentCore jalvibex = JalvibexManager.getInstance();
        DisplayOrientation displayOrientation = DisplayOrientation.get(DeviceInfoProvider.getInstance().getDisplaySize());
        DisplayOrientation frameOrientation = DisplayOrientation.get(width, height);
        // A frame is accepted only if it agrees with the rotation: at 90 or 270 degrees its
        // orientation must differ from the display size's, and at 0 or 180 it must match. For
        // example, rotation 90 with a portrait display size and a 1920x1080 frame passes, while
        // the same rotation with a portrait frame is dropped.
        if ((displayOrientation != frameOrientation && orientation % 180 != 0)
                ||
                (displayOrientation == frameOrientation && orientation % 180 == 0)) {
            final DeviceOrientation newOrientation = DeviceOrientation.fromRotation(width, height, orientation);
            // A trace event is logged only when the orientation changes, and a change event from
            // old to new is added only when an earlier orientation exists.
            if (lastOrientation != newOrientation) {
                TraceEvent event = new TraceEvent()
                        .withValue(newOrientation.getValue());

                jalvibex.getEventLog().addSystemTrace("orientation", event);
                if (lastOrientation != null) {
                    GeneralEvent orientationChange = LifecycleEvent.UIApplicationStatusBarOrientationUserInfoKey.toChangeEvent
                            (lastOrientation, newOrientation, event.timestamp);

                    jalvibex.getEventLog().addSystemGeneralEvent(orientationChange, false);
                }
                lastOrientation = newOrientation;
            }
        }
    }

    private void putOrientationInfo(HashMap<String, TraceEvent> evs) {
        AgentCore jalvibex = JalvibexManager.getInstance();
        int orientation = DeviceInfoProvider.getInstance().getDisplayRotation();
        ViewTreeWalker.ViewFilter frame = DeviceInfoProvider.getInstance().getScreenFrame();
        final DeviceOrientation newOrientation = DeviceOrientation.fromRotation(frame.width, frame.height, orientation);
        TraceEvent event = new TraceEvent()
                .withValue(newOrientation.getValue());

        evs.put("orientation", event);

        // Clearing lastOrientation makes the next periodic pass log the orientation afresh without
        // a change event.
        lastOrientation = null;
    }

    @Override
    public void start() {
        // cancel(false) lets a pass that is already running finish; clearing the future lets
        // stop() schedule again.
        if (pollFuture == null) {
            return;
        }

        pollFuture.cancel(false);
        pollFuture = null;
    }

    //endregion

    //region Private API

    private void pollSystemInfo(boolean wentToBackground) {
        try {
            if (handleNdkCrash()) {
                return;
            }

            long currentTimestamp = System.currentTimeMillis();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            DeviceInfoProvider info = DeviceInfoProvider.getInstance();
            AppContextHolder.getApplication();

            // Snapshots skip tick counting and orientation. Periodic passes check orientation on
            // every tick but, outside service mode, do the rest only on every 10th tick, about
            // once a second at the 100 ms period.
            if (!wentToBackground) {
                tickCount = nextCounter(tickCount);

                int rotation = info.getDisplayRotation();
                updateOrientation(metrics.widthPixels, metrics.heightPixels, rotation);

                if (tickCount % 10 != 0 && !JalvibexManager.getInstance().isServiceMode()) {
                    return;
                }
            }

            slowTickCount = nextCounter(slowTickCount);
            boolean serviceMode = JalvibexManager.getInstance().isServiceMode();

            // && binds tighter than ||, so cached info refreshes every 60th full pass in service
            // mode (about a minute at 1 s) and every 20th otherwise (about 20 s).
            if (serviceMode && slowTickCount % 60 == 0 || !serviceMode && slowTickCount % 20 == 0) {
                info.refreshCachedInfo();
            }

            NetworkStatus status = info.getNetworkStatus();

            // Outside snapshots and every 30th full pass, a network event is logged only when the
            // status differs from the previous pass, and carriers are skipped; snapshots and every
            // 30th pass log both.
            if ((slowTickCount % 30 != 0) && !wentToBackground) {
                if (status != lastNetworkStatus) {
                    pollNetworkInfo(info, wentToBackground, false);
                }
            } else {
                pollNetworkInfo(info, wentToBackground, true);
            }
            lastNetworkStatus = status;

            boolean sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            boolean sdCardRemovable = Environment.isExternalStorageRemovable();

            // Wear devices skip SD card, charging and Bluetooth, and SD card values are logged
            // only for a mounted, removable card.
            if (!DeviceClass.isWearDevice()) {
                if (sdCardMounted && sdCardRemovable) {
                    TraceEvent event = new TraceEvent(currentTimestamp);
                    event.value = info.getSdCardFree();
                    addEvent("sd_card_free", event, wentToBackground);

                    event = new TraceEvent(currentTimestamp);
                    event.value = info.getSdCardTotal();
                    addEvent("sd_card_total", event, wentToBackground);
                }

                DeviceInfoProvider.ChargingInfo s = info.getChargingInfo();
                TraceEvent event = new TraceEvent(currentTimestamp);
                event.value = s.getState();
                addEvent("charging", event, wentToBackground);

                DeviceInfoProvider.BluetoothInfo bluetooth = info.getBluetoothInfo();
                if (bluetooth != null) {
                    event = new TraceEvent(currentTimestamp);
                    event.value = bluetooth.toString();
                    addEvent("bluetooth", event, wentToBackground);
                }

            }

            TraceEvent event = new TraceEvent(currentTimestamp);
            event.value = info.getDiskFree();
            addEvent("disk_mem_free", event, wentToBackground);

            event = new TraceEvent(currentTimestamp);
            event.value = info.getDiskTotal();
            addEvent("disk_mem_total", event, wentToBackground);

            ActivityManager.MemoryInfo memoInfo = info.getMemoryInfo();

            if (memoInfo != null) {
                // Converts bytes to whole megabytes: 4294967296 bytes gives 4096. A total under 1
                // MB rounds to 0 and skips both RAM events.
                int mbTotal = (int) (memoInfo.totalMem / 1024 / 1024);
                if (mbTotal != 0) {
                    event = new TraceEvent(currentTimestamp);
                    event.value = mbTotal;
                    addEvent("ram_mem_total", event, wentToBackground);

                    event = new TraceEvent(currentTimestamp);
                    event.value = (int) (memoInfo.availMem / 1024 / 1024);
                    addEvent("ram_mem_system_free", event, wentToBackground);
                }
            }

            event = new TraceEvent(currentTimestamp);
            event.value = metrics.scaledDensity;
            addEvent("scaled_density", event, wentToBackground);

            float cpuUsage, appCpuUsage;
            CpuUsageCalculator.CpuUsage adjusted = null;
            synchronized (eventsLock) {
                // The sampler is updated on every full pass, but usage is computed only once it
                // has process stats; negative results are skipped below.
                cpuSampler.update(cpuTracker.readProcStat(), cpuTracker.readProcessStat(pid));

                if (cpuSampler.hasProcessStats()) {
                    adjusted = new CpuUsageCalculator.CpuUsage();
                    cpuTracker.computeUsage(cpuSampler, adjusted);
                }
            }

            if (adjusted != null) {
                if (adjusted.systemUsage >= 0) {
                    cpuUsage = adjusted.systemUsage;
                    event = new TraceEvent(currentTimestamp);
                    event.value = cpuUsage;
                    addEvent("cpu", event, wentToBackground);
                }

                if (adjusted.appUsage >= 0) {
                    appCpuUsage = adjusted.appUsage;
                    event = new TraceEvent(currentTimestamp);
                    event.value = appCpuUsage;
                    addEvent("app_cpu", event, wentToBackground);
                }
            }

            int versionCode = android.os.Build.VERSION.SDK_INT;
            event = new TraceEvent(currentTimestamp);
            event.value = JalvibexManager.getInstance().getCrashMonitor().getMultiWindowMode().toString();
            addEvent("multi_window_mode", event, wentToBackground);

            // Thermal state is read only on API 29 (Q) and later.
            if (versionCode >= android.os.Build.VERSION_CODES.Q) {
                event = new TraceEvent(currentTimestamp);
                event.value = DeviceInfoProvider.getInstance().getThermalState().toIntValue();
                addEvent("thermal_state", event, wentToBackground);
            }

            // Battery level is recorded only in snapshots.
            if (wentToBackground) {
                event = new TraceEvent(currentTimestamp);
                event.value = info.getBatteryLevel();
                addEvent("battery", event, wentToBackground);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "pollSystemInfo() failed", e);
        }
    }

    private NetworkStatus lastNetworkStatus;

    /**
     * When unsecured data is not allowed, the fetched objects are redacted before being attached
     * to events. The listener value is the network type's string form.
     */
    private void pollNetworkInfo(DeviceInfoProvider info, boolean wentToBackground, boolean logCarrier) {
        long currentTimestamp = System.currentTimeMillis();
        TraceEvent event = new TraceEvent(currentTimestamp);
        boolean includeUnsecuredData = JalvibexManager.getInstance().getSettings().isUnsecuredDataAllowed();

        final GeneralNetworkInfo general = info.getGeneralNetworkInfo();
        if (!includeUnsecuredData) {
            NetworkRedactor.redactGeneral(general);
        }

        event.value = general;
        event.valueForListener = general.Type.toString();
        addEvent("network", event, wentToBackground);

        if (!logCarrier) {
            return;
        }

        event = new TraceEvent(currentTimestamp);
        List<CellularNetworkInfo> carriers = info.getCellularNetworkInfos();
        // An empty list becomes null, so having no carriers is reported as a placeholder entry
        // with status Mobile and "no_sim". One carrier is stored as a single object, several as
        // the list.
        carriers = CollectionUtils.nullIfEmpty(carriers);

        if (!includeUnsecuredData && null != carriers) {
            for (CellularNetworkInfo cellularData : carriers) {
                NetworkRedactor.redactCellular(cellularData);
            }
        }

        Object data = null;
        if (null != carriers) {
            if (carriers.size() == 1) {
                data = carriers.get(0);
            } else {
                data = carriers;
            }
        }

        event.value = data;
        if (null == event.value) {
            event.value = new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
        }
        addEvent("carrier", event, wentToBackground);
    }

    /**
     * True toSnapshot writes to the snapshot map, false writes to the event log.
     */
    private void addEvent(String name, TraceEvent rawApiEvent, boolean toSnapshot) {
        if (toSnapshot) {
            systemInfoEvents.put(name, rawApiEvent);
        } else {
            JalvibexManager.getInstance().getEventLog().addSystemTrace(name, rawApiEvent);
        }
    }

    //endregion
}
