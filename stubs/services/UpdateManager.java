// Stand-in for Play Core's AppUpdateManager: with no Play Store there is never an update.
package services;

import android.content.Context;

public final class UpdateManager {
    public final Context context;

    public UpdateManager(Context context) { this.context = context; }

    /** getAppUpdateInfo */
    public UpdateTask getUpdateInfo() { return new UpdateTask(new UpdateInfo(UpdateInfo.UPDATE_NOT_AVAILABLE, 0)); }

    /** startUpdateFlowForResult: there is no Play Store to show the update screen, so no flow starts. */
    public boolean startUpdateFlow(UpdateInfo info, androidx.activity.result.d_2 launcher) { return false; }
}
