/*
 * Stand-in for Realm's query (see Realm.java). Conditions compare a field by its name and are
 * joined by and; or() joins the condition before it with the one after it.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> type;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private boolean orNext;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return condition(field, value, false);
    }

    public RealmQuery<E> or() {
        orNext = true;
        return this;
    }

    private RealmQuery<E> condition(String name, Object value, boolean equal) {
        // Only a field declared on the class or its superclasses is found, so a dotted path to a
        // field of a linked object throws here, whereas the real RealmQuery accepts such link
        // paths.
        Field field = Realm.fields(type).stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No field " + name + " in " + type));
        Predicate<Object> test = object -> Objects.equals(Realm.read(field, object), value) == equal;
        if (orNext && !groups.isEmpty()) {
            groups.get(groups.size() - 1).add(test);
        } else {
            List<Predicate<Object>> group = new ArrayList<>();
            group.add(test);
            groups.add(group);
        }
        orNext = false;
        return this;
    }

    /** The stored objects themselves that match, so a transaction may change them. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Object object : realm.store.table(type)) {
                if (groups.stream().allMatch(group -> group.stream().anyMatch(test -> test.test(object)))) {
                    found.add((E) object);
                }
            }
        }
        return found;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, this);
        results.data = run();
        return results;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Loads on this thread's Looper, then calls the listeners once. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(realm, this);
        results.load();
        return results;
    }
}
