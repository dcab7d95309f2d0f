/*
 * Stand-in for Realm's live results (see Realm.java): a list that, while it has listeners, runs
 * its query again after each committed transaction and, when that changed the results, calls each
 * listener on its own Looper.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final Map<RealmChangeListener<RealmResults<E>>, Handler> listeners = new ConcurrentHashMap<>();
    /**
     * Without a listener, this list keeps the snapshot taken by findAll. The real results on a
     * Looper thread update after every commit whether or not anyone listens.
     */
    volatile List<E> data = new ArrayList<>();
    private volatile String state;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    @Override
    public E get(int index) {
        return data.get(index);
    }

    @Override
    public int size() {
        return data.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Listeners need a thread with a Looper.");
        }
        listeners.put(listener, new Handler(looper));
        if (realm.store.live.stream().noneMatch(results -> results == this)) {
            realm.store.live.add(this);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            realm.store.live.removeIf(results -> results == this);
        }
    }

    void load() {
        new Handler(Looper.myLooper()).post(() -> {
            data = query.run();
            state = describe(data);
            listeners.keySet().forEach(listener -> listener.onChange(this));
        });
    }

    void notifyChanged() {
        String now = describe(query.run());
        if (now.equals(state)) {
            return;
        }
        state = now;
        listeners.forEach((listener, handler) -> handler.post(() -> {
            if (listeners.containsKey(listener)) {
                data = query.run();
                listener.onChange(this);
            }
        }));
    }

    /** The values of the objects' fields, to tell whether a commit changed these results. */
    private static String describe(List<?> objects) {
        StringBuilder text = new StringBuilder();
        for (Object object : objects) {
            for (Field field : Realm.fields(object.getClass())) {
                text.append(Realm.read(field, object)).append('\n');
            }
        }
        return text.toString();
    }
}
