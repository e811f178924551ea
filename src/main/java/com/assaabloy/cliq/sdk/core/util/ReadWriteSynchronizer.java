/*
 * Wraps one ReentrantReadWriteLock so that many readers may hold the read lock at once while a
 * writer holds it alone. Callers either pair beginRead with endRead and beginWrite with endWrite
 * themselves, or pass work to a perform method. A perform method takes the lock, runs the work and
 * releases the lock in a finally block, so an exception thrown by the work still unlocks. The
 * supplier interfaces differ only in return type, which lets a call site return an object, a
 * primitive boolean or nothing.
 */
package com.assaabloy.cliq.sdk.core.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteSynchronizer {
    private final Lock readLock;
    private final Lock writeLock;

    public ReadWriteSynchronizer() {
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    /**
     * Each begin call must be matched by an end call on the same thread. With this lock, a thread
     * that holds only the read lock and then calls beginWrite blocks forever.
     */
    public void beginRead() {
        readLock.lock();
    }

    public void beginWrite() {
        writeLock.lock();
    }

    public void endRead() {
        readLock.unlock();
    }

    public void endWrite() {
        writeLock.unlock();
    }

    ///
    /// API helpers for safe locking and unlocking
    ///

    public interface NullableSupplier<T> {
        T get();
    }

    public <T> T nullablePerformRead(NullableSupplier<T> supplier) {
        beginRead();
        try {
            return supplier.get();
        } finally {
            endRead();
        }
    }

    public <T> T nullablePerformWrite(NullableSupplier<T> supplier) {
        beginWrite();
        try {
            return supplier.get();
        } finally {
            endWrite();
        }
    }

    public interface Supplier<T> {
        T get();
    }

    public void performRead(Runnable op) {
        beginRead();
        try {
            op.run();
        } finally {
            endRead();
        }
    }

    public void performWrite(Runnable op) {
        beginWrite();
        try {
            op.run();
        } finally {
            endWrite();
        }
    }

    public interface BooleanSupplier {
        boolean get();
    }

    public boolean performRead(BooleanSupplier op) {
        beginRead();
        try {
            return op.get();
        } finally {
            endRead();
        }
    }

    public boolean performWrite(BooleanSupplier op) {
        beginWrite();
        try {
            return op.get();
        } finally {
            endWrite();
        }
    }

    public <T> T performRead(Supplier<T> supplier) {
        beginRead();
        try {
            return supplier.get();
        } finally {
            endRead();
        }
    }

    public <T> T performWrite(Supplier<T> supplier) {
        beginWrite();
        try {
            return supplier.get();
        } finally {
            endWrite();
        }
    }
}
