package com.jalvibex.library;

/**
 * Tracks which process owns the resource store by keeping the owner's PID in it. The owner PID
 * can be claimed by the current process, and a stored PID of 0 means there is no owner.
 */
public final class ProcessOwnership {

    private static volatile ProcessOwnership instance;

    public static ProcessOwnership getInstance() {
        if (instance == null) {
            synchronized (ProcessOwnership.class) {
                if (instance == null) {
                    instance = new ProcessOwnership();
                }
            }
        }
        return instance;
    }

    private ProcessOwnership() {
    }

    public void claimOwnership() {
        int pid = android.os.Process.myPid();
        AgentCore.getInstance().getResourceStore().setOwnerPid(pid);
    }

    /**
     * A stored PID of 0 means no owner, so the current process is treated as free to proceed.
     */
    public boolean isOwnedByAnotherProcess() {
        int myPID = android.os.Process.myPid();
        int ownerPID = AgentCore.getInstance().getResourceStore().getOwnerPid();
        if (ownerPID == 0) return false;
        return myPID != ownerPID;
    }
}
