/*
 * Serializes work on a file both among threads of this JVM, through a ReentrantLock, and among
 * processes, through an exclusive FileChannel lock. acquire and tryAcquire map the file to its
 * canonical form and fetch the single cached instance for it, so all callers locking the same path
 * in the JVM share one memory lock while that instance stays reachable. acquire waits for both
 * locks, while tryAcquire gives up at once and returns null. Each success must be paired with
 * release, which drops the file lock, closes the file and unlocks the memory lock.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;

public class SharedFileLock {

    private static final ReferenceQueue<SharedFileLock> referenceQueue = new ReferenceQueue<SharedFileLock>();
    /**
     * Values are weak, so an instance nobody references can be collected; the reference queue then
     * tells purgeCollected which entries to drop.
     */
    private static final Map<File, WeakReference<SharedFileLock>> lockCache = new HashMap<File, WeakReference<SharedFileLock>>();

    private final File file;
    private final Lock memoryLock;

    /**
     * Set only while the file lock is held; closing this file's channel also releases its lock.
     */
    private RandomAccessFile accessFile;
    private FileLock fileLock;

    @NotNull
    public static SharedFileLock acquire(@NotNull File toLock) throws TranslatorException {
        // Canonical paths let different spellings of one file share an instance; if
        // canonicalization fails, the absolute path is used.
        File key = canonicalFile(toLock);

        AppLogger.getLogger().info("Obtaining file lock on '%s'.", key);
        SharedFileLock lock = obtain(key);

        try {
            lock.lock2();
        } catch (TranslatorException te) {
            // lock2 has already released everything it took, so the exception is only logged and
            // passed on.
            AppLogger.getLogger().info(te);
            throw te;
        }

        AppLogger.getLogger().info("Obtained file lock on '%s'", key);
        return lock;
    }

    @Nullable
    public static SharedFileLock tryAcquire(@NotNull File toLock) {
        File key = canonicalFile(toLock);

        AppLogger.getLogger().info("Trying to obtain file lock on '%s'.", key);
        SharedFileLock lock = obtain(key);

        // Null means another thread in this JVM holds the memory lock, another process holds the
        // file lock, or opening the file failed.
        if (lock.tryLock2()) {
            AppLogger.getLogger().info("Succeeded attempt to obtain file lock on '%s'", key);
            return lock;
        } else {
            AppLogger.getLogger().info("Failed attempt to obtain file lock on '%s'", key);
            return null;
        }

    }

    private static File canonicalFile(@NotNull File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException ce) {
            return file.getAbsoluteFile();
        }
    }

    @NotNull
    private static SharedFileLock obtain(File key) {
        SharedFileLock lock = null;

        // Lookup and insert happen under one monitor, so two threads cannot create separate
        // instances for the same live key.
        synchronized (lockCache) {
            purgeCollected();
            WeakReference<SharedFileLock> ref = lockCache.get(key);
            if (ref != null) {
                // get() can return null for an instance that was collected but not yet enqueued; a
                // fresh instance then replaces the entry.
                lock = ref.get();
            }

            if (lock == null) {
                lock = new SharedFileLock(key);
                lockCache.put(key, new WeakReference<SharedFileLock>(lock, referenceQueue));
            }
        }
        return lock;
    }

    private static void purgeCollected() {
        Reference<? extends SharedFileLock> ref;
        while ((ref = referenceQueue.poll()) != null) {
            Iterator<Map.Entry<File, WeakReference<SharedFileLock>>> cacheIterator = lockCache.entrySet().iterator();
            while (cacheIterator.hasNext()) {
                // Matches by reference identity, so an entry already replaced by a newer instance
                // for the same key is left in place.
                if (cacheIterator.next().getValue() == ref) {
                    cacheIterator.remove();
                }
            }
        }
    }

    private SharedFileLock(@NotNull File file) {
        this.file = file;
        // Reentrant, so a thread that already holds the lock can acquire it again without
        // blocking.
        this.memoryLock =  new ReentrantLock (); 
    }

    @NotNull
    public File getFile() {
        return file;
    }

    private void createFileIfAbsent() throws IOException {
        // Returns false when the file exists; a missing parent directory makes it throw, which the
        // lock methods turn into a failed attempt.
        boolean created = file.createNewFile();

        if (created) {
            AppLogger.getLogger().info("Created new file '%s'", file);
        }
    }

    private void lock2() throws TranslatorException {
        try {
            // Taking the memory lock first means only one thread of this JVM requests the file
            // lock at a time; FileChannel throws OverlappingFileLockException if the same JVM asks
            // for an overlapping lock twice.
            memoryLock.lock();
            
            // A lock whose channel was closed is invalid; it is discarded and a fresh one is
            // taken.
            if (fileLock != null &&! fileLock.isValid()) {
                closeAccessFile();
                fileLock = null;
            }

            // Skipped when this thread already holds a valid file lock from an earlier acquire,
            // since the memory lock is reentrant.
            if (fileLock == null) {
                createFileIfAbsent();
                accessFile = new RandomAccessFile(file, "rw");
                // Blocks until any other process holding the lock releases it.
                fileLock = accessFile.getChannel().lock();

                if (fileLock == null) {
                    throw TranslatorException.create("Null lock on file '%s'", file);
                }
            }
        } catch (Throwable th) {
            // Any failure undoes the partial state and releases the memory hold taken above, so a
            // failed acquire leaves nothing locked.
            closeAccessFile();
            fileLock = null;
            unlockMemory();
            throw TranslatorException.wrap(th, "Failed to lock file '%s'.", file);
        }
    }

    private boolean tryLock2() {
        try {
            if (!memoryLock.tryLock())
                return false;
            
            // A valid file lock that is already held, as in a nested call from the owning thread,
            // succeeds at once.
            if (fileLock != null && fileLock.isValid()) {
                return true;
            }
            
            if (fileLock != null &&! fileLock.isValid()) {
                closeAccessFile();
                fileLock = null;
            }
            
            if (fileLock == null) {
                createFileIfAbsent();
                accessFile = new RandomAccessFile(file, "rw");
                // tryLock returns null instead of waiting when another process holds the lock.
                fileLock = accessFile.getChannel().tryLock();
            }

            if (fileLock != null) {
                return true;
            } else {
                // The file handle and the memory hold are released, so a failed attempt leaves
                // nothing locked.
                closeAccessFile();
                unlockMemory ();
                return false;
            }
        } catch (Throwable th) {
            closeAccessFile();
            fileLock = null;
            unlockMemory();
            AppLogger.getLogger().info(th, "Failed attempt to lock file '%s'.", file);
            return false;
        }
    }

    /**
     * Must run on the thread that acquired the lock, since unlocking a ReentrantLock from another
     * thread fails and is only logged. Cleanup runs in all cases, and the result is false only
     * when releasing the OS lock threw. Each call drops the file lock outright but lowers the
     * memory hold count by one.
     */
    public boolean release() {
        boolean released = true;
        AppLogger.getLogger().info("Trying to release file lock on '%s'.", file);
        try {
            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
                AppLogger.getLogger().info("Released file lock on '%s'", file);
            } else {
                AppLogger.getLogger().info("Can not release invalid file lock on '%s'", file);
            }
        } catch (Throwable th) {
            released = false;
            AppLogger.getLogger().info(th, "Can not release invalid file lock on '%s'", file);
        } finally {
            closeAccessFile();
            fileLock = null;
            unlockMemory();
        }

        return released;
    }

    private void closeAccessFile() {
        if (accessFile != null) {
            try {
                accessFile.close();
                AppLogger.getLogger().info("Closed random access file '%s'", file);
            } catch (Throwable th) {
                AppLogger.getLogger().info(th, "Failed to close random access file '%s'", file);
            }
            accessFile = null;
        }
    }

    private void unlockMemory() {
        if (memoryLock != null) {
            try {
                memoryLock.unlock();
            } catch (Throwable e) {
                AppLogger.getLogger().info(e, "Failed to unlock memory lock %s", memoryLock);
            }
        }
    }

    @Override
    public String toString() {
        return "Lock [file=" + file + "; memory=" + memoryLock + "; fs=" + fileLock + ']';
    }
}
