/*
 * Tracks live issue reporting requests in two ways: a weak set of request objects and a count of
 * registrations per UUID. registerRequest and unregisterRequest update both under one lock object,
 * and each isRequestActive overload reads only one of them. getInstance hands out a single shared
 * instance, created lazily with double-checked locking.
 */
package com.jalvibex.library.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

final class IssueReportingRequestManager {
    private final Object mSyncObject = new Object();

    /**
     * Backed by a WeakHashMap, so a request drops out of this set once it is no longer strongly
     * reachable. The UUID counts below change only through register and unregister.
     */
    private final Set<IssueReportingRequest> mRequests =
            Collections.newSetFromMap(new WeakHashMap<IssueReportingRequest, Boolean>());
    private final HashMap<String, Integer> mRequestsCounts = new HashMap<>();

    /**
     * It is volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile IssueReportingRequestManager sInstance = null;

    private IssueReportingRequestManager() {

    }

    /**
     * A count that reaches zero removes its key, which turns isRequestActive(String) false; an
     * unknown UUID is ignored. Example: a count of 1 becomes 0 and the entry is deleted.
     */
    private void decrementRequestCount(String requestUUID) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(requestUUID);
            if (count != null) {
                int countValue = count - 1;
                count = countValue;
                if (countValue <= 0) {
                    mRequestsCounts.remove(requestUUID);
                } else {
                    mRequestsCounts.put(requestUUID, count);
                }
            }
        }
    }

    public static IssueReportingRequestManager getInstance() {
        if (sInstance == null) {
            synchronized (IssueReportingRequestManager.class) {
                if (sInstance == null) {
                    sInstance = new IssueReportingRequestManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Every call is counted, so registering the same object twice gives 2 even though the set
     * holds it once.
     */
    private void incrementRequestCount(String requestUUID) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(requestUUID);

            if (count == null) {
                count = 1;
            } else {
                count++;
            }

            mRequestsCounts.put(requestUUID, count);
        }
    }

    public int getActiveInstancesCount(String requestUUID) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(requestUUID);

            if (count != null) {
                return count;
            }
        }

        return 0;
    }

    /**
     * Reads the weak set under mSyncObject, so it does not race with registration on another
     * thread.
     */
    public boolean isRequestActive(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            return mRequests.contains(request);
        }
    }

    public void registerRequest(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            mRequests.add(request);
            // Taking mSyncObject again inside the helper works because Java monitors are
            // reentrant.
            incrementRequestCount(request.UUID);
        }
    }

    public void unregisterRequest(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            mRequests.remove(request);
            decrementRequestCount(request.UUID);
        }
    }

    public boolean isRequestActive(String requestUUID) {
        synchronized (mSyncObject) {
            return mRequestsCounts.containsKey(requestUUID);
        }
    }
}
