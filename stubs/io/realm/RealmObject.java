/* Stand-in for Realm's object base class (see Realm.java): a stored object knows its Realm. */
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;

    public Realm getRealm() {
        return realm;
    }
}
