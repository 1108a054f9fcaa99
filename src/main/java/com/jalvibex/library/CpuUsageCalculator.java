/*
 * Estimates system-wide and per-process CPU usage percentages from two snapshots of Linux /proc
 * stat lines. A caller stores each new /proc/stat and /proc/<pid>/stat line pair in a CpuSample,
 * which moves the current values to the previous slots, and then passes the sample to
 * computeUsage. System usage compares busy ticks against busy-plus-idle ticks between the two
 * snapshots. App usage divides the process's tick growth by the total tick growth, or by an
 * estimate from wall-clock time, processor count and ticks per millisecond when there are no
 * system lines. The calculations report failure as -1.
 */
package com.jalvibex.library;

import android.os.Build;

import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public final class CpuUsageCalculator {
    private final static String TAG = "e0";
    private final int processorCount = countProcessors();
    /**
     * Clock ticks per millisecond, used only by the wall-clock estimate in computeCpuTimeDelta.
     */
    private final float ticksPerMs;

    public static class CpuSample {
        public String previousSystemStat;
        public String currentSystemStat;
        public String previousProcessStat;
        public String currentProcessStat;
        public long previousTimestamp;
        public long currentTimestamp;

        /**
         * Shifts current into previous before storing, so two update calls are needed before both
         * halves are filled and a usage can be computed.
         */
        public void update(String systemStat, String processStat) {
            previousProcessStat = currentProcessStat;
            currentProcessStat = processStat;
            previousSystemStat = currentSystemStat;
            currentSystemStat = systemStat;
            previousTimestamp = currentTimestamp;
            currentTimestamp = System.currentTimeMillis();
        }

        public boolean hasProcessStats() {
            return !StringUtils.isNullOrEmpty(previousProcessStat) &&
                    !StringUtils.isNullOrEmpty(currentProcessStat);
        }
    }

    public static class CpuUsage {
        public float systemUsage;
        public float appUsage;
    }

    public CpuUsageCalculator() {
        Long tmpTicksPerSec = null;

        // The native tick rate is asked for only when the native library is loaded; otherwise the
        // value stays null and the fallback below applies.
        if (NativeLibLoader.nativeLoaded) {
            tmpTicksPerSec = VideoUtilities.getTicksPerSecond();
        }

        if (tmpTicksPerSec == null) {
            DebugLogger.logWarning(TAG, "Failed to get ticks per second from native library.");

            // fall back to 100 ticks per second
            tmpTicksPerSec = 100L;
        }

        // With 100 ticks per second this gives 0.1 ticks per ms.
        ticksPerMs = tmpTicksPerSec / 1000F;
    }

    public float calculateCpuUsage(String previousTick, String currentTick) {
        String[] snapshot = splitStatLine(previousTick);
        long idle1 = parseIdleTime(snapshot);
        long cpu1 = sumCpuTime(snapshot);

        snapshot = splitStatLine(currentTick);

        long idle2 = parseIdleTime(snapshot);
        long cpu2 = sumCpuTime(snapshot);

        // Any -1 from a parse failure skips the calculation. Example: previous idle 800 and busy
        // 200, current idle 850 and busy 250, give total 1100 - 1000 = 100 and busy 50, so the
        // result is 50%.
        if (idle1 >= 0 && cpu1 >= 0 && idle2 >= 0 && cpu2 >= 0) {

            long total2 = idle2 + cpu2;
            long total1 = idle1 + cpu1;
            long total = total2 - total1;

            // The totals must grow and busy time must not shrink; otherwise -1 is returned rather
            // than a negative or divide-by-zero result.
            if (total2 > total1 && cpu2 >= cpu1) {
                long cpu = cpu2 - cpu1;

                return ((float) cpu / total) * 100f;
            }
        }

        return -1;
    }

    public String readProcStat() {
        // skip reading /proc/stat on API 26+
        if (Build.VERSION.SDK_INT >= 26) {
            return null;
        }

        String proStat = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            // Only the first line is read, which is the aggregate cpu line across all cores.
            proStat = reader.readLine();
        } catch (IOException ex) {
            DebugLogger.logError(TAG, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return proStat;
    }

    public long sumCpuTime(String[] cpuStat) {
        long sum = 0;
        // Index 0 is the cpu label, so summing starts at 1; one unparseable field makes the whole
        // sum -1.
        for(int i=1; i< cpuStat.length; i++) {
            if (i != 4) { // skip idle
                try {
                    sum += Long.parseLong(cpuStat[i]);
                }
                catch (NumberFormatException ex) {
                    DebugLogger.logError(TAG, "", ex);
                    return -1;
                }
            }
        }

        return sum;
    }

    public String readProcessStat(int pid) {
        String processStat = null;

        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            processStat = reader.readLine();
        } catch (IOException ex) {
            DebugLogger.logError(TAG, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return processStat;
    }

    public long parseIdleTime(String[] cpuStat) {
        try {
            // Index 4 is the fourth number after the label, the idle count that sumCpuTime leaves
            // out.
            return Long.parseLong(cpuStat[4]);
        }
        catch (NumberFormatException ex) {
            DebugLogger.logError(TAG, "", ex);
            return -1;
        }
    }

    public float calculateProcessCpuUsage(String previousSnapshot, String currentSnapshot, long timeDelta) {
        long utime1 = sumProcessTimes(splitStatLine(previousSnapshot));
        long utime2 = sumProcessTimes(splitStatLine(currentSnapshot));

        if (utime1 < 0 || utime2 < utime1 || timeDelta <= 0)
            return -1;

        // Example: 40 ticks of process growth over a delta of 800 ticks gives 40 * 100 / 800 = 5%.
        return (utime2 - utime1) * 100.0F / timeDelta;
    }

    public long sumProcessTimes(String[] processStat) {
        // Indices 13 and 14 of the split line are the process's user and system tick counts.
        long utime = Long.parseLong(processStat[13]);
        long stime = Long.parseLong(processStat[14]);

        return utime + stime;
    }

    public String[] splitStatLine(String line) {
        // Whitespace runs are collapsed first, so the double space after the cpu label in
        // /proc/stat does not yield an empty token that would shift every index by one.
        line = line.replaceAll("\\s{2,}", " "); // collapse runs of whitespace
        return line.split("\\s");
    }

    public void computeUsage(CpuSample sample, CpuUsage outUsage) {
        // When either system line is missing, systemUsage keeps whatever value it had before.
        if (sample.currentSystemStat != null && sample.previousSystemStat != null) {
            outUsage.systemUsage = calculateCpuUsage(sample.previousSystemStat, sample.currentSystemStat);
        }

        long timeDelta = computeCpuTimeDelta(sample);

        outUsage.appUsage = calculateProcessCpuUsage(
                sample.previousProcessStat,
                sample.currentProcessStat,
                timeDelta);
    }


    private long computeCpuTimeDelta(CpuSample sample) {
        long timeDelta;

        // The preferred denominator is the growth in total system ticks, the same units as the
        // process tick counts.
        if (sample.previousSystemStat != null && sample.currentSystemStat != null) {
            String[] stats = splitStatLine(sample.previousSystemStat);
            long previousUsed = sumCpuTime(stats);
            long previousIdle = parseIdleTime(stats);

            stats = splitStatLine(sample.currentSystemStat);
            long currentUsed = sumCpuTime(stats);
            long currentIdle = parseIdleTime(stats);

            long timeDeltaCurrent = currentIdle + currentUsed;
            long timeDeltaPervious =  previousIdle + previousUsed;
            timeDelta = timeDeltaCurrent - timeDeltaPervious;
        }
        else {
            // Wall-clock fallback: with 8 processors, 0.1 ticks per ms and 1000 ms elapsed, the
            // estimate is 8 * 0.1 * 1000 = 800 ticks.
            timeDelta = Math.round(processorCount * ticksPerMs * (sample.currentTimestamp - sample.previousTimestamp));
        }

        return timeDelta;
    }

    private int countProcessors() {
        Runtime runtime = Runtime.getRuntime();

        return runtime.availableProcessors();
    }
}
