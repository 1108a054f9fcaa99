// Stand-in for Play Core's AppUpdateInfo: what an update check found.
package services;

public final class UpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public final int updateAvailability;
    public final int availableVersionCode;

    public UpdateInfo(int updateAvailability, int availableVersionCode) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
    }
}
