/*
 * Stand-in for the Realm database (io.realm), whose AAR holds native code for devices only.
 * A small working store kept in memory for the life of the process, with only the members this
 * app calls: objects live per configuration name, transactions run one at a time, async
 * transactions run on one background thread, and live results re-run their query after each
 * commit and call their listeners on the Looper of the thread that added them.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    /** The objects of one configuration, per class, and the results that listen to them. */
    static final class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<RealmResults<?>> live = new CopyOnWriteArrayList<>();

        synchronized List<Object> table(Class<?> type) {
            return tables.computeIfAbsent(type, k -> new ArrayList<>());
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async");
        thread.setDaemon(true);
        return thread;
    });
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private volatile boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.name, k -> new Store()));
    }

    public <E> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(this, type);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            transaction.execute(this);
        }
        for (RealmResults<?> results : store.live) {
            results.notifyChanged();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /** Runs the transaction on the background thread, then onSuccess on this thread's Looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        checkOpen();
        Looper looper = Looper.myLooper();
        if (onSuccess != null && looper == null) {
            throw new IllegalStateException("Callback cannot be delivered on current thread.");
        }
        Handler handler = onSuccess == null ? null : new Handler(looper);
        ASYNC.execute(() -> {
            try {
                new Realm(store).executeTransaction(transaction);
            } catch (RuntimeException e) {
                Log.e("Realm", "Async transaction failed", e);
                return;
            }
            if (handler != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    /** After this, the instance can't be read or written; async work it began still finishes. */
    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    /** Stores a copy; an object whose class has a @PrimaryKey replaces the stored one with that key. */
    public void insertOrUpdate(RealmModel object) {
        Field key = primaryKey(object.getClass());
        List<Object> table = store.table(object.getClass());
        Object copy = copy(object, this);
        if (key != null) {
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(read(key, table.get(i)), read(key, object))) {
                    table.set(i, copy);
                    return;
                }
            }
        }
        table.add(copy);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) copy(object, null);
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy: lists are new lists, and the models in them are copied too. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object source, Realm owner) {
        if (!(source instanceof RealmModel)) {
            return source;
        }
        try {
            Object target = source.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(source.getClass())) {
                Object value = field.get(source);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object item : (RealmList<Object>) value) {
                        list.add(copy(item, owner));
                    }
                    value = list;
                }
                field.set(target, value);
            }
            if (target instanceof RealmObject) {
                ((RealmObject) target).realm = owner;
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't copy " + source.getClass(), e);
        }
    }
}
