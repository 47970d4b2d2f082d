package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm: an in-memory object store with the members this app calls. The objects
 * handed to {@link #insert(RealmObject)} are kept per class and shared by every instance in the
 * process; queries return the stored objects themselves, so setters change the stored entries.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    // Stored objects by class, read and written only while holding the map's lock.
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    // Held by the thread with an open write transaction, so one transaction runs at a time.
    private static final ReentrantLock writeLock = new ReentrantLock();

    private boolean closed;

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * True when the store holds no objects of any class.
     */
    public boolean isEmpty() {
        synchronized (store) {
            for (List<RealmObject> objects : store.values()) {
                if (!objects.isEmpty()) return false;
            }
            return true;
        }
    }

    /**
     * True once this instance has been closed. Closing one instance leaves the store as it is.
     */
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    /**
     * Adds the object to the store of its class.
     */
    public void insert(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass(), objects);
            }
            objects.add(object);
        }
    }

    /**
     * Runs the transaction now on the calling thread.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance, then onSuccess on the
     * main thread.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = new Realm();
                realm.executeTransaction(transaction);
                realm.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess.onSuccess();
                    }
                });
            }
        }).start();
    }

    /**
     * A query over the objects of the class stored at the time of the call.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        synchronized (store) {
            List<RealmObject> stored = store.get(clazz);
            if (stored != null) {
                for (RealmObject object : stored) {
                    objects.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(objects);
    }

    static void remove(Collection<? extends RealmObject> objects) {
        synchronized (store) {
            for (RealmObject object : objects) {
                List<RealmObject> stored = store.get(object.getClass());
                if (stored != null) {
                    stored.remove(object);
                }
            }
        }
    }
}
