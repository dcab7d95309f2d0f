/*
 * Stores one user in Realm, keyed by id, and maps capitalised JSON keys such as FirstName onto its
 * fields; the no-argument constructor fills sample values.
 */
package com.eltemex.capture.db.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VeoUser(
    @PrimaryKey @SerializedName("Id") var id: Int,
    @SerializedName("FirstName") var firstName: String?,
    @SerializedName("LastName") var lastName: String?,
    @SerializedName("Email") var email: String?,
    @SerializedName("JobTitle") var jobTitle: String?,
    @SerializedName("UserImageId") var userImage: Int?
) : RealmObject() {
    constructor() : this(
        -1,
        "Jane",
        "Sample",
        "jane@mail.example",
        "CEO",
        1
    )

    /**
     * A null part prints as the word null, so firstName Jane with no lastName gives "Jane null".
     */
    fun getWholeName(): String {
        return "$firstName $lastName"
    }
}
