package com.jalvibex.library.data;

/**
 * Why a report carries no video; its string form goes into the bundle manifest.
 */
public enum NoVideoReason {
    RecordingNotStarted,
    Unknown,
    SdkDisabled,
    UnsupportedDevice,
    LaunchedFromService,
    InstantApp,
    LowDiskMemory,
    EncoderFailure,
    MediaProjectionUnsupported,
    UserDisabled;

    /**
     * A stable reason lasts for the whole process and is not replaced by a passing one
     * (service mode, low disk memory, a restart).
     */
    public boolean isStable() {
        switch (this) {
            case SdkDisabled:
            case UnsupportedDevice:
            case InstantApp:
            case EncoderFailure:
            case MediaProjectionUnsupported:
            case UserDisabled:
                return true;
            default:
                return false;
        }
    }

    /**
     * True while recording has simply not started yet.
     */
    public boolean isInitial() {
        return this == RecordingNotStarted;
    }
}
