/* Stand-in for Realm's list (see Realm.java): a plain list, copied deeply with its owner. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
