/*
 * Realm data access for VeoUser that upserts a user asynchronously and looks up the user whose id
 * matches the stored logged-in id.
 */
package com.eltemex.capture.db.factories

import com.eltemex.capture.db.models.VeoUser
import com.eltemex.capture.util.AppPreferences
import io.realm.Realm

class UsersDao(val realm: Realm) {

    fun addUser(user : VeoUser) {
        realm.executeTransactionAsync { realm -> realm.insertOrUpdate(user) }
    }

    fun currentUser(): VeoUser? {
        return realm.where(VeoUser::class.java).equalTo("id", AppPreferences.userLoggedIn).findAll().firstOrNull()
    }
}
