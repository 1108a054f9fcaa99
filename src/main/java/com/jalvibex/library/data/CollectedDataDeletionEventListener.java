/*
 * Notified when collected data is deleted, flagging whether session-related data was included.
 */
package com.jalvibex.library.data;

public interface CollectedDataDeletionEventListener {
    void onDataDeleted(boolean isSessionRelatedDataDeleted);
}
