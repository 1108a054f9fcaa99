package com.jalvibex.library;

import com.jalvibex.library.data.DiskMemoryLevel;

/**
 * The SDK state a captured frame is taken under: the disk level and whether capture is paused, so
 * that a frame is drawn only when it may be kept.
 */
public class FrameContext {
    public DiskMemoryLevel diskMemoryLevel;
    public boolean skipRequested;

    public void update(AgentCore agent) {
        diskMemoryLevel = agent.getDiskMemoryLevel();
        skipRequested = agent.isCapturePaused();
    }

    public void bind(AgentCore agent) {
        update(agent);
    }

    public void bindAgent(AgentCore agent) {
        update(agent);
    }

    /** With view drawing off, a frame carries only its timestamp. */
    public boolean isViewDrawingEnabled() {
        return !skipRequested && DiskMemoryLevel.isNormal(diskMemoryLevel);
    }

    public boolean isActivityMode() {
        return isViewDrawingEnabled();
    }

    public boolean isReady() {
        return isViewDrawingEnabled();
    }
}
