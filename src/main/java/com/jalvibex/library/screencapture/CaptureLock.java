package com.jalvibex.library.screencapture;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Global lock held while a captured frame is processed.
 */
final class CaptureLock {
    /**
     * Single process-wide lock; every acquireLock must be paired with releaseLock on the same
     * thread, because ReentrantLock counts holds per thread.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static ReentrantLock getLock() {
        return lock;
    }

    public static void acquireLock() {
        lock.lock();
    }

    public static void releaseLock() {
        lock.unlock();
    }
}
