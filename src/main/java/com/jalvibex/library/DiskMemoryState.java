/*
 * Caches the manager's paused flag and disk level on refresh; canStore allows storing only with a
 * normal level and capture not paused.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.DiskMemoryLevel;

public class DiskMemoryState {
    public DiskMemoryLevel diskLevel;
    public boolean limited;

    public void refresh(AgentCore manager) {
        this.limited = manager.isCapturePaused();
        this.diskLevel = manager.getDiskMemoryLevel();
    }
    public boolean canStore() {
        return DiskMemoryLevel.isNormal(diskLevel) && !this.limited;
    }
}
