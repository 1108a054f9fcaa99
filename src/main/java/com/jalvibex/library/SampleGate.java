/*
 * Tracks a boolean state and the time of its last recorded change; GateMode picks whether changes
 * to true, to false, or both record the time. isActive holds while the state is true or for
 * durationMs after the last recorded change; isActiveSince asks whether the state is true or a
 * change was recorded at or after a given time. The short methods at the end only delegate.
 */
package com.jalvibex.library;

public class SampleGate {
    public enum GateMode {
        OnTrue,
        OnFalse,
        Both,
    }

    private final Long durationMs;
    private final GateMode mode;

    /**
     * Starts false with since null, so setState(false) before any true does nothing.
     */
    private boolean state;
    private Long since;

    public SampleGate(long durationMs, GateMode mode) {
        this.durationMs = durationMs;
        this.mode = mode;
    }

    public SampleGate(GateMode mode) {
        this.durationMs = null;
        this.mode = mode;
    }

    private void updateTimestamp(boolean state) {
        if (this.mode == GateMode.Both
                || (state && this.mode == GateMode.OnTrue)
                || (!state && this.mode == GateMode.OnFalse)) {
            this.since = System.currentTimeMillis();
        }
    }

    public void setState(boolean state) {
        if (this.state == state) {
            return;
        }

        this.state = state;
        updateTimestamp(state);
    }

    /**
     * Stamps the time as setState would, but leaves state untouched, so each call with a differing
     * value restamps.
     */
    public void applyState(boolean state) {
        if (this.state == state) {
            return;
        }

        updateTimestamp(state);
    }

    /**
     * With the mode-only constructor this is always false. Otherwise, e.g. durationMs 5000, state
     * false and a change recorded at time T, it is true through T+5000 and false after.
     */
    public boolean isActive() {
        if (this.durationMs == null) {
            return false;
        }

        return this.state || (this.since != null && (System.currentTimeMillis() - this.since) <= this.durationMs);
    }

    /**
     * Ignores durationMs: true while state is true or when the last recorded change is at or after
     * timestamp.
     */
    public boolean isActiveSince(long timestamp) {
        if (this.state || (this.since != null && this.since >= timestamp)) {
            return true;
        }

        return false;
    }

    public boolean hasChanged() { return isActive(); }

    public boolean isBlocked() { return isActive(); }

    public void update(boolean state) { setState(state); }

    public void setChanged(boolean state) { applyState(state); }

    public void setDirty(boolean state) { applyState(state); }

    public void pulse(boolean state) { applyState(state); }

    public boolean isOpenAt(long timestamp) { return isActiveSince(timestamp); }
}
