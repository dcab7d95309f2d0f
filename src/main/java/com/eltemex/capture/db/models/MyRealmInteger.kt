package com.eltemex.capture.db.models

import io.realm.RealmObject

open class MyRealmInteger(var value: Int) : RealmObject() {

    /**
     * Realm needs a no-arg constructor; objects built this way start with value 0.
     */
    constructor() : this(0)

    // Equal to a plain Int with the same value as well as to another MyRealmInteger
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Int -> value == other
            is MyRealmInteger -> value == other.value
            else -> false
        }
    }

}
