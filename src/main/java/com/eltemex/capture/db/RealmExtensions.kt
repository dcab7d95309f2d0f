/*
 * Kotlin extension helpers for Realm that convert lists, detach managed objects, wrap query
 * results as LiveData and build DAOs around a Realm instance.
 */
package com.eltemex.capture.db

import com.eltemex.capture.db.factories.UsersDao
import com.eltemex.capture.db.factories.VideoDao
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmResults

fun <T: RealmModel> ArrayList<T>.toRealmList(): RealmList<T> {
    val rl = RealmList<T>()
    for (item in this) {
            rl.add(item)
    }
    return rl
}

fun <T: RealmObject>  T.copyFromRealm() : T {
    // Returns a detached copy that stays usable after its Realm closes.
    return this.realm.copyFromRealm(this)
}

fun <T: RealmModel> RealmResults<T>.asLiveData() = RealmLiveData<T>(this)

fun Realm.videoDao() = VideoDao(this)

fun Realm.usersDao() = UsersDao(this)
